/*
 * Holds one consumer's registration key, status and the MessageConfig it consumes as plain mutable
 * fields with no validation, and each field stays null until its setter is called.
 */
package com.calnotor.ocp.taskcore.consumer;

import com.calnotor.ocp.taskcore.message.MessageConfig;

/**
 * 消费者注册信息
 */
public class ConsumerNode {

    // 主键
    private String nodekey;

    /**
     * Free-form status text; nothing here restricts which values it may take.
     */
    private String nodestatus;

    // 消费者对应的消息配置
    private MessageConfig messageConfig;

    public String getNodekey() {
        return nodekey;
    }

    public String getNodestatus() {
        return nodestatus;
    }

    public MessageConfig getMessageConfig() {
        return messageConfig;
    }

    public void setNodekey(String nodekey) {
        this.nodekey = nodekey;
    }

    public void setNodestatus(String nodestatus) {
        this.nodestatus = nodestatus;
    }

    public void setMessageConfig(MessageConfig messageConfig) {
        this.messageConfig = messageConfig;
    }

}
