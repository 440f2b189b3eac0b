package com.calnotor.ocp.taskcore.message;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.annotation.Transient;

/**
 * 消息(task_message / task_message_success / task_message_error 的行, RocketMQ 的消息体)
 */
public class Message {

    // 本进程内已锁定的消息(按消息ID)
    private static final Set<Long> locked = ConcurrentHashMap.newKeySet();

    // 主键
    private long id;

    // 企业ID
    private long ent_id;

    // 消息主题
    private String topic;

    // 来源事件
    private String event;

    // 业务主键(生产时为 topic-业务主键)
    private String keyvalue;

    // 消息数据(JSON串)
    private String data;

    // 状态 MessageStatus
    private String status;

    // 执行结果/错误原因
    private String msg;

    // 重试次数
    private int retryCount;

    // 创建时间
    private Date createdate;

    // 延迟到此时间后才执行
    private Date delaydate;

    // 拉取执行时间
    private Date execdate;

    // 拉取执行的消费节点
    private String execnode;

    // 本对象是否持有锁(不入库)
    @Transient
    private transient boolean lockheld;

    /**
     * 进程内锁定消息, 同一消息同时只有一个持有者
     *
     * @return 是否锁定成功
     */
    public synchronized boolean tryLock() {
        if (lockheld) {
            return true;
        }
        lockheld = locked.add(id);
        return lockheld;
    }

    /**
     * 释放锁, 未锁定时不做处理
     */
    public synchronized void unLock() {
        if (lockheld) {
            locked.remove(id);
            lockheld = false;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Date getDelaydate() {
        return delaydate;
    }

    public void setDelaydate(Date delaydate) {
        this.delaydate = delaydate;
    }

    public Date getExecdate() {
        return execdate;
    }

    public void setExecdate(Date execdate) {
        this.execdate = execdate;
    }

    public String getExecnode() {
        return execnode;
    }

    public void setExecnode(String execnode) {
        this.execnode = execnode;
    }
}
