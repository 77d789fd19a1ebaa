/*
 * Keeps a JMeter property in step with one Redis string key from a background thread, so samplers
 * in the same JVM can read the latest value. The owner builds it with a shared Jedis connection,
 * calls start, and later calls stop_thread. Each pass reads the key, writes the property,
 * optionally logs the property's current value, then sleeps sleepMilliSeconds.
 */
package com.torvilia.performance;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;

import redis.clients.jedis.Jedis;

class DealInterfaceInfos extends Thread {
    /**
     * Volatile so that a write made by stop_thread on the caller's thread is seen by this loop on
     * its next check.
     */
    private volatile boolean is_need_to_stop = false;
    private Jedis jedis;
    private String interfaceInfoRedisKey;
    private String interfaceInfoVarName;
    private int sleepMilliSeconds;
    private Logger log;
    private boolean is_print_log;

    public DealInterfaceInfos(Jedis jedis, String interfaceInfoRedisKey, String interfaceInfoVarName, int sleepMilliSeconds, Logger log, boolean is_print_log) {
        this.jedis = jedis;
        this.interfaceInfoRedisKey = interfaceInfoRedisKey;
        this.interfaceInfoVarName = interfaceInfoVarName;
        this.sleepMilliSeconds = sleepMilliSeconds;
        this.log = log;
        this.is_print_log = is_print_log;
    }

    @Override
    public void run() {
        while (!is_need_to_stop) {
            // The whole value is read on each pass, and the property is overwritten rather than
            // merged; a missing key leaves the property as it was.
            String interfaceInfo = jedis.get(interfaceInfoRedisKey);

            if (interfaceInfo != null) {
                JMeterUtils.setProperty(interfaceInfoVarName, interfaceInfo);
            }

            if (is_print_log) {
                log.info("当前redis内容为->" + JMeterUtils.getProperty(interfaceInfoVarName));
            }

            try {
                // stop_thread takes effect only after this sleep ends, so stopping can lag by up
                // to sleepMilliSeconds; an interrupt only cuts the sleep short and the loop
                // carries on.
                Thread.sleep(sleepMilliSeconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop_thread() {
        this.is_need_to_stop = true;
    }
}
