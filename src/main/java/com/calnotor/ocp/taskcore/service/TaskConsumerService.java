package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.consumer.IConsumerRegService;
import com.calnotor.ocp.taskcore.message.IMessageHandle;

/**
 * 消息消费者执行
 */
public interface TaskConsumerService {

    // 获取是否可以执行
    boolean isCanrun();

    // 设置是否可以执行
    void setCanrun(boolean canrun);

    // 获取消息处理器
    IConsumerHandle getConsumerHandler();

    // 获取消息消息处理
    IMessageHandle getMessagehandle();

    // 获取消息重复处理
    IMessageDupHandle getMessagedup();

    // 获取消息主题
    String getTopic();

    // 设置消息处理器
    void setConsumerHandler(IConsumerHandle consumerHandler);

    // 设置消息消息处理
    void setMessagehandle(IMessageHandle messagehandle);

    // 设置消息重复处理
    void setMessagedup(IMessageDupHandle messagedup);

    // 获取消费者注册服务
    IConsumerRegService getConsumerRegService();

    // 设置消费者注册服务
    void setConsumerRegService(IConsumerRegService consumerRegService);

    // 设置消息主题
    void setTopic(String topic);

    /**
     * 消息执行初处化操作
     */
    public void init();

    /**
     * 消息执行
     */
    public void consumer();
}
