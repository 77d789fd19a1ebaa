/*
 * JMeter Java sampler that starts a DealInterfaceInfos2 poller, which copies every field of a
 * Redis hash into a JMeter property named after that field for the whole test. setupTest reads the
 * parameters and opens the Jedis connection. The first runTest starts the poller on that
 * connection, and teardownTest stops the poller and closes the connection. Unlike
 * GetInterfaceInfoTest it takes no variable-name parameter, because field names become property
 * names. Per the description parameter, a Switch Controller reads these properties, with 0 meaning
 * run and -1 meaning skip.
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

public class GetInterfaceInfoTest2 implements JavaSamplerClient {
    /**
     * Runs setup and the first test call outside JMeter with no teardown, so the non-daemon poller
     * thread keeps the process running.
     */
    public static void main(String[] args) throws IOException {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("redisHost", System.getProperty("redisHost", "192.168.56.101"));
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        params.addArgument("interfaceInfoRedisKey", "");
        params.addArgument("sleepMilliSeconds", "2000");

        JavaSamplerContext javaSamplerContext = new JavaSamplerContext(params);

        GetInterfaceInfoTest2 getInterfaceInfoTest2 = new GetInterfaceInfoTest2();
        // Outside JMeter nothing loads its properties, which the poller writes to; an empty file will do.
        JMeterUtils.loadJMeterProperties(File.createTempFile("jmeter", ".properties").getPath());
        getInterfaceInfoTest2.setupTest(javaSamplerContext);
        getInterfaceInfoTest2.runTest(javaSamplerContext);
    }

    private static final Logger log = LoggerFactory.getLogger(JavaSamplerClient.class);
    private boolean is_print_log;
    private Jedis jedis;
    private String redisHost;
    private int redisPort;
    private String redisUsername;
    private String redisPassword;
    private String interfaceInfoRedisKey;
    private int sleepMilliSeconds;

    /**
     * Null until the first runTest, which uses that null check to start only one poller per
     * sampler instance.
     */
    private DealInterfaceInfos2 dealInterfaceInfos2;

    public GetInterfaceInfoTest2() {
    }

    @Override
    public void setupTest(JavaSamplerContext javaSamplerContext) {
        // Only true, in any letter case, enables per-field logging.
        this.is_print_log = Boolean.parseBoolean(javaSamplerContext.getParameter("is_print_log").trim().toLowerCase());
        this.redisHost = javaSamplerContext.getParameter("redisHost").trim();
        this.redisPort = javaSamplerContext.getIntParameter("redisPort");
        this.redisUsername = javaSamplerContext.getParameter("redisUsername").trim();
        this.redisPassword = javaSamplerContext.getParameter("redisPassword").trim();
        this.interfaceInfoRedisKey = javaSamplerContext.getParameter("interfaceInfoRedisKey").trim();
        this.sleepMilliSeconds = javaSamplerContext.getIntParameter("sleepMilliSeconds");

        jedis = new Jedis(redisHost, redisPort);
        // Both credentials must be non-empty for AUTH to be sent; a password alone is not sent.
        if (redisUsername != null && !redisUsername.equals("") && redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisUsername, redisPassword);
        }
    }

    @Override
    public SampleResult runTest(JavaSamplerContext javaSamplerContext) {
        // The poller is started on the first call only; later calls leave it running until
        // teardownTest stops it.
        if (dealInterfaceInfos2 == null) {
            dealInterfaceInfos2 = new DealInterfaceInfos2(jedis, interfaceInfoRedisKey, sleepMilliSeconds, log, is_print_log);
            dealInterfaceInfos2.start();
        }
        return null;
    }

    @Override
    public void teardownTest(JavaSamplerContext javaSamplerContext) {
        // JMeter calls this even when setupTest or runTest failed; throwing here would leave other
        // samplers' pollers running.
        if (dealInterfaceInfos2 != null) {
            dealInterfaceInfos2.stop_thread();//停止存储接口信息的循环线程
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
        // The defaults for the key and the interval are descriptive text that must be replaced,
        // and sleepMilliSeconds has to be a number for setupTest to read it. description is for
        // whoever builds the plan and is never read.
        params.addArgument("interfaceInfoRedisKey", "redis中存储所有是否被执行的接口信息，类型为hash");
        params.addArgument("sleepMilliSeconds", "多久取一次数据,建议5秒以上");
        params.addArgument("description", "使用switch controller组件，且组件下只一个请求子组件，redis存储接口名为field名，为0代表执行，为-1代表不执行");
        return params;
    }
}
