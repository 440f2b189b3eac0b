/*
 * Describes one message channel's settings: topic, event, data mapping, cron, retry and delay
 * limits, status, page size, execution mode and a reporting topic. Setters store values unchanged,
 * and only getPagesize alters what it returns.
 */
package com.calnotor.ocp.taskcore.message;

/**
 * 消息定义
 */
public class MessageConfig {

    // 消息渠道
    private String topic;

    // 消息事件
    private String event;

    // 消息数据映射
    private String datamap;

    // cron表达式
    private String cron;

    // 最大重试次数
    private int maxdelaytime;

    // 消息延迟时间(秒)
    private int delaysecs;

    // 消息渠道状态
    private String topicstatus;

    //消息分页大小
    private int pagesize;

    //执行方式
    private String exectype;

    //上报的topic
    private String astopic;

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    /**
     * The cron text is stored as given and is not parsed or checked here.
     */
    public String getCron() {
        return cron;
    }

    /**
     * Plain int with no lower or upper bound enforced, so zero or negative values pass through
     * unchanged.
     */
    public int getMaxdelaytime() {
        return maxdelaytime;
    }

    public int getDelaysecs() {
        return delaysecs;
    }

    public String getDatamap() {
        return datamap;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public void setMaxdelaytime(int maxdelaytime) {
        this.maxdelaytime = maxdelaytime;
    }

    public void setDelaysecs(int delaysecs) {
        this.delaysecs = delaysecs;
    }

    public void setDatamap(String datamap) {
        this.datamap = datamap;
    }

    public String getTopicstatus() {
        return topicstatus;
    }

    public void setTopicstatus(String topicstatus) {
        this.topicstatus = topicstatus;
    }

    // 未设置时默认50
    public int getPagesize() {
        // Zero and negatives both fall back, so a stored -3 or 0 reads as 50, while a stored 20
        // reads as 20.
        if (pagesize <= 0) {
            return 50;
        }
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    /**
     * Execution mode is kept as free text and is not tied to any enum here.
     */
    public String getExectype() {
        return exectype;
    }

    public void setExectype(String exectype) {
        this.exectype = exectype;
    }

    public String getAstopic() {
        return astopic;
    }

    public void setAstopic(String astopic) {
        this.astopic = astopic;
    }
}
