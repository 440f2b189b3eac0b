package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.taskcore.message.Message;

/**
 * 消息重复处理模块(可不处理)
 */
public interface IMessageDupHandle {

    /**
     * 消息处理前,消息重复检查
     * @param msg       消息
     * @return          处理结果 ,小于1: 重复,不消费
     *
     */
    int checkMessageDup(Message msg);
    /**
     * 消息处理成功后回调
     * @param msg       消息
     *
     */
    void onSuccess(Message msg);
    /**
     * 消息处理失败后回调
     * @param msg
     *
     */
    void onFail(Message msg);
    
}
