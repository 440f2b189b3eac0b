/*
 * Serializable Redis message holding a topic, optional string headers, a text body and a creation
 * timestamp; subclasses reuse msg as their main payload.
 */
package com.calnotor.ocp.common.cache.message;

import java.io.Serializable;
import java.util.Map;

public class RedisMessage implements Serializable {

    String topic;

    long tmdd;

    Map<String, String> head;

    String msg;

    /**
     * Leaves head null, so callers of getHead must allow for a missing map.
     */
    public RedisMessage(String topic, String msg) {
        this.topic = topic;
        this.msg = msg;
        // Epoch milliseconds taken at construction, so the field records when this instance was
        // built.
        this.tmdd = System.currentTimeMillis();
    }

    public RedisMessage(String topic, Map<String, String> head, String msg) {
        this.topic = topic;
        this.msg = msg;
        this.head = head;
        this.tmdd = System.currentTimeMillis();
    }

    public String getTopic() {
        return topic;
    }

    public long getTmdd() {
        return tmdd;
    }

    public Map<String, String> getHead() {
        return head;
    }

    public String getMsg() {
        return msg;
    }
}
