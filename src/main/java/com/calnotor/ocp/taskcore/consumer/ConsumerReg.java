/*
 * Carries one registration record (key, topic, status and last connection time), the type
 * IConsumerRegService.reg returns for a topic; all fields are unchecked and stay null until set.
 */
package com.calnotor.ocp.taskcore.consumer;

import java.util.Date;

/**
 * 注册对象定义
 */
public class ConsumerReg {

    // 注册主键
    private String consumerkey;

    // 注册的TOPIC
    private String topic;

    // 注册节点状态
    private String status;

    // 注册节点最后连接时间
    private Date lastdate;

    public String getConsumerkey() {
        return consumerkey;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this record.
     */
    public Date getLastdate() {
        return lastdate;
    }

    public void setConsumerkey(String consumerkey) {
        this.consumerkey = consumerkey;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastdate(Date lastdate) {
        this.lastdate = lastdate;
    }

}
