package com.torvilia.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Drives both samplers as JMeter does, against the Redis on 127.0.0.1:6379.
 */
public class InterfaceInfoSamplersTest {
    /**
     * Used only to seed, change and delete keys and ACL users. The tests need a Redis running at
     * this address.
     */
    private static final Jedis redis = new Jedis("127.0.0.1", 6379);

    @BeforeClass
    public static void loadJMeterProperties() throws IOException {
        // A fresh temporary file gives JMeterUtils a property table without a JMeter installation.
        JMeterUtils.loadJMeterProperties(File.createTempFile("jmeter", ".properties").getPath());
    }

    /**
     * The 100 ms sleepMilliSeconds keeps each sampler interval short enough for the 300 ms waits
     * below.
     */
    private static JavaSamplerContext context(String redisKey, String varName, String username, String password) {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "true");
        params.addArgument("redisHost", "127.0.0.1");
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", username);
        params.addArgument("redisPassword", password);
        params.addArgument("interfaceInfoRedisKey", redisKey);
        params.addArgument("interfaceInfoVarName", varName);
        params.addArgument("sleepMilliSeconds", "100");
        return new JavaSamplerContext(params);
    }

    //最多等5秒，直到属性变为期望的值
    private static void awaitProperty(String name, String value) throws InterruptedException {
        // When the 50 rounds run out, the final assertion reports the actual value.
        for (int i = 0; i < 50 && !value.equals(JMeterUtils.getProperty(name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, JMeterUtils.getProperty(name));
    }

    @Test
    public void stringFollowsRedisUntilTeardown() throws InterruptedException {
        redis.set("test:string", "login,search");
        JavaSamplerContext context = context("test:string", "test_string", "", "");
        GetInterfaceInfoTest sampler = new GetInterfaceInfoTest();
        sampler.setupTest(context);
        sampler.runTest(context);
        // A second loop of the thread group must leave the property still following Redis.
        sampler.runTest(context);//线程组的第二次循环
        awaitProperty("test_string", "login,search");

        //键不存在时属性保持原值，键回来后继续跟随
        redis.del("test:string");
        // A deleted key must leave the last value in place.
        Thread.sleep(300);
        assertEquals("login,search", JMeterUtils.getProperty("test_string"));
        redis.set("test:string", "login");
        awaitProperty("test_string", "login");

        // Later Redis changes must not reach the property.
        sampler.teardownTest(context);
        Thread.sleep(300);
        redis.set("test:string", "search");
        Thread.sleep(300);
        assertEquals("login", JMeterUtils.getProperty("test_string"));
    }

    @Test
    public void hashFieldsBecomePropertiesAndStayWhenTheHashIsGone() throws InterruptedException {
        // Removes fields left by an earlier run, so the hash holds only these two fields.
        redis.del("test:hash");
        redis.hset("test:hash", "test_login", "0");
        redis.hset("test:hash", "test_search", "-1");
        // An empty variable name is passed because each property is named after its hash field.
        JavaSamplerContext context = context("test:hash", "", "", "");
        GetInterfaceInfoTest2 sampler = new GetInterfaceInfoTest2();
        sampler.setupTest(context);
        sampler.runTest(context);
        sampler.runTest(context);//线程组的第二次循环
        awaitProperty("test_login", "0");
        awaitProperty("test_search", "-1");

        redis.del("test:hash");
        Thread.sleep(300);
        assertEquals("0", JMeterUtils.getProperty("test_login"));
        sampler.teardownTest(context);
        Thread.sleep(300);
        redis.hset("test:hash", "test_login", "-1");
        Thread.sleep(300);
        assertEquals("0", JMeterUtils.getProperty("test_login"));
    }

    @Test
    public void authIsSentOnlyWithUsernameAndPassword() {
        // Creates a user whose password is "right" and who can use all keys and commands. The
        // finally block deletes the user even if an assertion fails.
        redis.aclSetUser("test_user", "on", ">right", "~*", "+@all");
        try {
            for (JavaSamplerClient sampler : new JavaSamplerClient[] {new GetInterfaceInfoTest(), new GetInterfaceInfoTest2()}) {
                //setupTest在连接前或认证时失败，JMeter仍会调用teardownTest，它不能抛出异常
                sampler.teardownTest(null);
                sampler.setupTest(context("test:auth", "test_auth", "test_user", "right"));
                try {
                    sampler.setupTest(context("test:auth", "test_auth", "test_user", "wrong"));
                    fail("a wrong password was accepted");
                } catch (JedisDataException expected) {
                }
                // After a rejected password, teardown must again accept a null context.
                sampler.teardownTest(null);
                // With an empty username the wrong password must not be sent, so this setup has to
                // succeed.
                sampler.setupTest(context("test:auth", "test_auth", "", "wrong"));
            }
        } finally {
            redis.aclDelUser("test_user");
        }
    }

    @Test
    public void mainsCopyRedisIntoProperties() throws Exception {
        // main takes its Redis host from a system property rather than from sampler parameters.
        System.setProperty("redisHost", "127.0.0.1");
        redis.set("interfaceInfo", "main_string");
        redis.hset("", "test_main_field", "main_value");
        //每个main之前都和JMeter之外一样，没有加载任何属性
        Field appProperties = JMeterUtils.class.getDeclaredField("appProperties");
        appProperties.setAccessible(true);
        appProperties.set(null, null);
        GetInterfaceInfoTest.main(new String[0]);
        awaitProperty("var_interfaceInfo", "main_string");
        // Cleared again so the second main cannot reuse the properties the first one loaded.
        appProperties.set(null, null);
        GetInterfaceInfoTest2.main(new String[0]);
        awaitProperty("test_main_field", "main_value");
    }
}
