package com.calnotor.ocp.taskcore.consumer;

import com.calnotor.ocp.taskcore.message.Message;

/**
 * 消费者消息重复判断
 */
public interface IConsumerDupHandle {

    /**
     * 判断消息是否重复消费
     *
     * @param node 消费者节点
     * @param msg  消息内容
     */
    void isDup(ConsumerNode node, Message msg);

}
