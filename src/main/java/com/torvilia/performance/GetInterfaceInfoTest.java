/*
 * JMeter Java sampler that starts a DealInterfaceInfos poller, so that the property named by
 * interfaceInfoVarName tracks a Redis string key for the whole test. setupTest reads the
 * parameters and opens the Jedis connection. The first runTest starts the poller on that same
 * connection, and teardownTest stops the poller and closes the connection. runTest itself does no
 * sampling and returns no result; the property is read elsewhere in the plan, such as by an If
 * Controller, as the description parameter says.
 */
package com.torvilia.performance;

import java.io.File;
import java.io.IOException;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class GetInterfaceInfoTest implements JavaSamplerClient {
    /**
     * Runs setup and the first test call outside JMeter. teardownTest is never called, so the
     * non-daemon poller thread keeps the JVM alive and polling until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("redisHost", System.getProperty("redisHost", "192.168.56.101"));
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        params.addArgument("interfaceInfoRedisKey", "interfaceInfo");
        params.addArgument("interfaceInfoVarName", "var_interfaceInfo");
        params.addArgument("sleepMilliSeconds", "2000");

        JavaSamplerContext javaSamplerContext = new JavaSamplerContext(params);

        GetInterfaceInfoTest getInterfaceInfoTest = new GetInterfaceInfoTest();
        // Outside JMeter nothing loads its properties, which the poller writes to; an empty file will do.
        JMeterUtils.loadJMeterProperties(File.createTempFile("jmeter", ".properties").getPath());
        getInterfaceInfoTest.setupTest(javaSamplerContext);
        getInterfaceInfoTest.runTest(javaSamplerContext);
    }

    /**
     * Logs under the JavaSamplerClient interface's name, not under this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(JavaSamplerClient.class);
    private boolean is_print_log;
    private Jedis jedis;
    private String redisHost;
    private int redisPort;
    private String redisUsername;
    private String redisPassword;
    private String interfaceInfoRedisKey;
    private String interfaceInfoVarName;
    private int sleepMilliSeconds;
    /**
     * Null until the first runTest; that null check keeps the poller to one per sampler instance.
     */
    private DealInterfaceInfos dealInterfaceInfos;

    public GetInterfaceInfoTest() {
    }

    @Override
    public void setupTest(JavaSamplerContext javaSamplerContext) {
        // Boolean.parseBoolean already ignores case, so only true, in any letter case, turns
        // logging on; any other text gives false.
        this.is_print_log = Boolean.parseBoolean(javaSamplerContext.getParameter("is_print_log").trim().toLowerCase());
        this.redisHost = javaSamplerContext.getParameter("redisHost").trim();
        this.redisPort = javaSamplerContext.getIntParameter("redisPort");
        this.redisUsername = javaSamplerContext.getParameter("redisUsername").trim();
        this.redisPassword = javaSamplerContext.getParameter("redisPassword").trim();
        this.interfaceInfoRedisKey = javaSamplerContext.getParameter("interfaceInfoRedisKey").trim();
        this.interfaceInfoVarName = javaSamplerContext.getParameter("interfaceInfoVarName").trim();
        this.sleepMilliSeconds = javaSamplerContext.getIntParameter("sleepMilliSeconds");

        jedis = new Jedis(redisHost, redisPort);
        // AUTH is sent only when both the username and the password are non-empty; with the
        // username empty and the password set, nothing is sent.
        if (redisUsername != null && !redisUsername.equals("") && redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisUsername, redisPassword);
        }
    }

    @Override
    public SampleResult runTest(JavaSamplerContext javaSamplerContext) {
        // Only the first call starts the poller, which shares this connection; later loops leave it
        // running until teardownTest stops it.
        if (dealInterfaceInfos == null) {
            dealInterfaceInfos = new DealInterfaceInfos(jedis, interfaceInfoRedisKey, interfaceInfoVarName, sleepMilliSeconds, log, is_print_log);
            dealInterfaceInfos.start();
        }
        return null;
    }

    @Override
    public void teardownTest(JavaSamplerContext javaSamplerContext) {
        // JMeter calls this even when setupTest or runTest failed; throwing here would leave other
        // samplers' pollers running.
        if (dealInterfaceInfos != null) {
            dealInterfaceInfos.stop_thread();//停止存储接口信息的循环线程
        }
        if (jedis != null) {
            jedis.close();//关闭redis连接
        }
    }

    @Override
    public Arguments getDefaultParameters() {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("redisHost", "127.0.0.1");
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        // The defaults for the key, the variable name and the interval are descriptive text, not
        // usable values, so each must be replaced in the plan. setupTest never reads description.
        params.addArgument("interfaceInfoRedisKey", "redis中存储所有是否被执行的接口信息，类型为string");
        params.addArgument("interfaceInfoVarName", "redis读取接口信息后存储的变量名");
        params.addArgument("sleepMilliSeconds", "多久取一次数据,建议5秒以上");
        params.addArgument("description", "使用if controller组件，redis存储接口名可以用逗号隔开");
        return params;
    }
}
