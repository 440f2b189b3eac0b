package com.calnotor.ocp.taskcore.consumer;

/**
 * 执行方式,DEFAULT:只拉取处理一次,BATCH:循环拉取处理,直到没有消息
 */
public enum ConsumerExecType {
    /**
     * MessageConfig keeps the execution type as a String, not as this enum.
     */
    BATCH, // 批量
    DEFAULT // 默认
}
