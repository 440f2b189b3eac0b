package com.calnotor.ocp.taskcore.message;

/**
 * 消息状态
 */
public enum MessageStatus {
    /**
     * Declaration order fixes ordinals; appending keeps existing ones, reordering changes them.
     */
    NEW, // 新消息
    ING, // 准备要消费的数据
    SUCCESS, // 消费成功
    DUP, // 重复消息
    FAIL,//消费失败
    NORUN // 不执行
    ,
    RETRY // 重试
}
