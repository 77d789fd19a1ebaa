/*
 * Copies every field of one Redis hash into a JMeter property named after that field, refreshing
 * on a background thread every sleepMilliSeconds until stop_thread is called. Fields removed from
 * the hash are not cleared, so their properties keep the last value written to them.
 */
package com.torvilia.performance;

import java.util.Iterator;
import java.util.Map;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;

import redis.clients.jedis.Jedis;

class DealInterfaceInfos2 extends Thread {
    /**
     * Volatile so that the change made by stop_thread on another thread is seen here.
     */
    private volatile boolean is_need_to_stop = false;//循环是否停止
    private Jedis jedis;
    private String interfaceInfoRedisKey;
    private int sleepMilliSeconds;
    private Logger log;
    private boolean is_print_log;

    public DealInterfaceInfos2(Jedis jedis, String interfaceInfoRedisKey, int sleepMilliSeconds, Logger log, boolean is_print_log) {
        this.jedis = jedis;
        this.interfaceInfoRedisKey = interfaceInfoRedisKey;
        this.sleepMilliSeconds = sleepMilliSeconds;
        this.log = log;
        this.is_print_log = is_print_log;
    }

    //每隔sleepMilliSeconds毫秒取一次接口信息存到变量
    @Override
    public void run() {
        while(!is_need_to_stop) {
            // A key that does not exist in Redis gives an empty map, so that pass writes and logs
            // nothing.
            Map<String, String> interfaceInfos = jedis.hgetAll(interfaceInfoRedisKey);

            Iterator<Map.Entry<String, String>> iterator = interfaceInfos.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();

                String key = entry.getKey();
                String value = entry.getValue();

                // The field name becomes the property name with no prefix: a field login with
                // value 0 sets property login to 0 and replaces any existing property of that
                // name.
                JMeterUtils.setProperty(key, value);
                if (is_print_log) {
                    log.info("当前redis键" + interfaceInfoRedisKey + "中的字段" + key + "的值为：" + value);
                }
            }

            try {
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
