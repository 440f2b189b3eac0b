package com.calnotor.ocp.taskcore.consumer;

/**
 * 消费者注册服务(如果在集中模式下,可保持单例,无需实现,分布式模式下,必须实现，指定后续消息消费)
 */
public interface IConsumerRegService {

    /**
     * 获取消费者注册地址(如果在集中模式下,可保持单例,无需实现,分布式模式下,必须实现，指定后续消息消费)
     *
     * @param topic 消息主题,用于分布式模式下
     * @return
     */
    ConsumerReg reg(String topic);

}
