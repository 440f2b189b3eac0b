package com.calnotor.ocp.taskcore.consumer;

import com.calnotor.ocp.taskcore.message.Message;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 消息处理主体(用于业务实现消息主体处理)
 */
public interface IConsumerHandle {

    /**
     * 消息处理(用于业务实现消息主体处理)
     *
     * @param node
     * @param msg
     * @return
     * @throws Exception
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    int consume(ConsumerNode node, Message msg) throws Exception;

}
