package com.calnotor.ocp.taskcore.message;

import com.calnotor.ocp.taskcore.consumer.ConsumerNode;

import java.util.List;

/**
 * 消息产生/消费基类处理(如果不兼容需实现接口)
 */
public interface IMessageHandle {

    /**
     * Codes for produce only; lockMessage uses 1 and -1 instead.
     */
    public interface msg_produce_rtncode {

        // 生产好成功
        int SUCCESS = 0;

        // 生产错误
        int COMM_ERR = -1;

    }

    /**
     * 消息生产
     *
     * @param msg 消息内容
     * @return 0: 生产成功,-1:生产错误
     */
    int produce(Message msg);

    /**
     * 获取准备要消费的消息集合
     *
     * @param node  消费者节点
     * @return
     */
    List<Message> pullNewMessage(ConsumerNode node);

    /**
     * 消息端锁定
     *
     * @param msg
     * @return
     */
    default int lockMessage(ConsumerNode node, Message msg) {
        // Returns 1 when tryLock succeeds and -1 otherwise, so 0 never comes back.
        if (msg.tryLock()) {
            return 1;
        }
        return -1;
    }

    /**
     * 消息单端释放
     *
     * @param msg
     */
    default void unLockMessage(ConsumerNode node, Message msg) {
        // Both defaults act on the Message's own lock only, so node is unused.
        msg.unLock();
    }

    /**
     * 消息消费完后,回调通讯接口
     *
     * @param msg 消息内容
     */
    void consumeCallbackMessage(ConsumerNode node, Message msg);

}
