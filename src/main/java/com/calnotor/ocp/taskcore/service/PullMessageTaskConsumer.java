/*
 * Runs the consuming side of one topic: on first use it registers a consumer for the topic and
 * builds a ConsumerNode from the registration key, its status and the topic's MessageConfig. Each
 * consumer call pulls a batch through IMessageHandle and takes each message through lock,
 * duplicate check, handler execution and a callback. The callback hands the final status to the
 * message handler and then unlocks. In BATCH mode it keeps pulling until a pull comes back empty;
 * otherwise one pass is made per call.
 */
package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.taskcore.consumer.ConsumerExecType;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.ConsumerReg;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.consumer.IConsumerRegService;
import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageConfig;
import com.calnotor.ocp.taskcore.message.MessageStatus;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 消息消费者执行定义
 */
public class PullMessageTaskConsumer implements TaskConsumerService {

    private static Logger logger = Logger.getLogger(PullMessageTaskConsumer.class);

    // 消费者注册
    private ConsumerReg consumerreg;

    // 消费者配置信息
    private ConsumerNode nodeconfig;

    // 消费者注册服务
    private IConsumerRegService consumerRegService;

    // 消息处理器
    private IConsumerHandle consumerHandler;

    // 消息消息处理
    private IMessageHandle messagehandle;

    // 消息重复处理
    private IMessageDupHandle messagedup;

    // 是否完成初始化
    private boolean ib_init = false;

    // 是否可以执行
    private boolean canrun = true;

    //消息
    private String topic;

    /**
     * 消费调度定义
     *
     * @param consumerRegService 消费者注册服务
     * @param consumerHandler    消息处理方式
     * @param messagehandle      消息自身维护操作
     * @param messagedup         消息重复处理
     * @param canrun             是否可以执行
     * @param topic              消息
     */
    public PullMessageTaskConsumer(IConsumerRegService consumerRegService,
                                   IConsumerHandle consumerHandler,
                                   IMessageHandle messagehandle,
                                   IMessageDupHandle messagedup,
                                   boolean canrun,
                                   String topic) {
        // Only stores the collaborators; registration and config lookup wait until init runs, on
        // the first consumer call.
        this.consumerRegService = consumerRegService;
        this.consumerHandler = consumerHandler;
        this.messagehandle = messagehandle;
        this.messagedup = messagedup;
        this.canrun = canrun;
        this.topic = topic;
    }

    @Override
    public boolean isCanrun() {
        return canrun;
    }

    @Override
    public void setCanrun(boolean canrun) {
        this.canrun = canrun;
    }

    @Override
    public IConsumerHandle getConsumerHandler() {
        return consumerHandler;
    }

    @Override
    public IMessageHandle getMessagehandle() {
        return messagehandle;
    }

    @Override
    public IMessageDupHandle getMessagedup() {
        return messagedup;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public void setConsumerHandler(IConsumerHandle consumerHandler) {
        this.consumerHandler = consumerHandler;
    }

    @Override
    public void setMessagehandle(IMessageHandle messagehandle) {
        this.messagehandle = messagehandle;
    }

    @Override
    public void setMessagedup(IMessageDupHandle messagedup) {
        this.messagedup = messagedup;
    }

    @Override
    public IConsumerRegService getConsumerRegService() {
        return consumerRegService;
    }

    @Override
    public void setConsumerRegService(IConsumerRegService consumerRegService) {
        this.consumerRegService = consumerRegService;
    }

    @Override
    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public void init() {
        // 注册消费者(根据TOPIC注册REG到消费服务端)
        this.consumerreg = consumerRegService.reg(topic);
        // A failed registration leaves ib_init false, so the next consumer call retries the whole
        // init.
        if (consumerreg == null || StringUtils.isEmpty(consumerreg.getConsumerkey())) {
            logger.error(topic + ">>>>>>>PullMessageTaskConsumer:注册失败");
            return;
        }
        // 初始化消费者配置信息
        this.nodeconfig = new ConsumerNode();
        this.nodeconfig.setNodekey(this.consumerreg.getConsumerkey());
        this.nodeconfig.setNodestatus(this.consumerreg.getStatus());
        MessageConfig mc = TaskUtils.getMessageConfigbyTopic(this.topic);
        // Without a config for the topic, init stops before marking itself done, even though the
        // node already holds the registration key, and the next call registers again.
        if (mc == null) {
            logger.error(topic + ">>>>>>>PullMessageTaskConsumer:获取消息配置失败");
            return;
        }
        this.nodeconfig.setMessageConfig(mc);
        // 消息数据配置
        ib_init = true;
    }

    @Override
    public void consumer() {
        // The canrun flag is checked before init, so a disabled consumer never registers.
        if (!isCanrun()) {
            return;
        }
        // 初始化
        if (!ib_init) {
            // Init runs lazily here, and consumer stops for this call if it still has not
            // succeeded.
            this.init();
            if (!ib_init) {
                logger.error(topic + ">>>>>>>PullMessageTaskConsumer:消费者初始化失败,不能执行!");
                return;
            }
        }
        //如果批量执行，循环直到拉取的数据为0
        String execType = this.nodeconfig.getMessageConfig().getExectype();
        boolean loop = true;
        do {
            // 获取消息集合
            List<Message> messageList = this.getMessage();
            // An empty or null pull ends the whole call, which is also how the batch loop stops.
            if (messageList == null || messageList.size() <= 0) {
                return;
            }
            // 遍历消息,执行消息
            for (Message msg : messageList) {
                // 锁定
                if (this.lockMessage(msg) < 1) {
                    // A lock result below 1 skips the message without a callback, so its stored
                    // state is left as it is.
                    continue;
                }
                // 消息重复检查,不重复则进行消息消费,否则直接转消息历史表,标识状态为重复
                if (this.messagedup.checkMessageDup(msg) < 1) {
                    // 消息重复处理
                    msg.setStatus(MessageStatus.DUP.name());
                    // checkMessageDup below 1 means duplicate: the handler is not run, and the DUP
                    // status sends the message through the callback as already handled.
                    msg.setMsg("消息重复,不执行");
                    this.consumeCallbackMessage(msg);
                    continue;
                }
                // 消息执行结果
                try {
                    // Any exception from the handler, or from onSuccess, lands in the catch and
                    // marks the message FAIL, and the finally block passes it to the callback in
                    // both cases.
                    this.doConsumer(msg);
                    // 消息执行成功
                    msg.setStatus(MessageStatus.SUCCESS.name());
                    this.messagedup.onSuccess(msg);

                } catch (Exception e) {
                    // 消息执行错误日志记录
                    logger.error("", e);
                    // 执行失败处理
                    msg.setStatus(MessageStatus.FAIL.name());
                    // 失败原因记录
                    String msgstr = e.getMessage();
                    if (!StringUtils.isEmpty(msgstr)) {
                        // 太长的话,进行截取
                        if (msgstr.length() > 1900) {
                            // Long error texts are cut to their first 1900 characters, so a
                            // 2500-character exception message keeps only characters 0 to 1899.
                            msgstr = msgstr.substring(0, 1900);
                        }
                        msg.setMsg(msgstr);
                    } else {
                        // Exceptions with a null or empty message still record a reason.
                        msg.setMsg("Unknown Exception");
                    }
                    this.messagedup.onFail(msg);

                } finally {
                    // 消息历史内容插入,原消息删除
                    this.consumeCallbackMessage(msg);
                }
            }
            //如果不是批量，不用继续循环
            if (StringUtils.isEmpty(execType) || !execType.equals(ConsumerExecType.BATCH.name())) {
                // Non-batch modes handle at most one pulled batch per call.
                loop = false;
            }
        }
        while (loop);
    }

    /**
     * 消息执行
     *
     * @param msg   消息
     * @throws Exception
     */
    public void doConsumer(Message msg)
            throws Exception {
        // The handler receives this consumer's node, so it sees the node key and the topic's
        // MessageConfig along with the message.
        consumerHandler.consume(this.nodeconfig, msg);
    }

    // 获取消息数据 (是否需要统一共有?)
    private List<Message> getMessage() {
        // Pulls for this consumer's node; with DBMessageHandle, messages this node already holds
        // as ING come back before new ones.
        return messagehandle.pullNewMessage(this.nodeconfig);
    }

    // 消息锁定(是否需要统一共有?)
    private int lockMessage(Message msg) {
        return messagehandle.lockMessage(this.nodeconfig, msg);
    }

    // 消息解锁(是否需要统一共有?)
    private void unLockMessage(Message msg) {
        messagehandle.unLockMessage(this.nodeconfig, msg);
    }

    // 消息执行后回调操作
    public void consumeCallbackMessage(Message msg) {
        // Callback errors are only logged so that one message cannot stop the loop; with
        // DBMessageHandle, a failed callback leaves the message as ING on this node, so it is
        // pulled again.
        try {
            this.messagehandle.consumeCallbackMessage(this.nodeconfig, msg);

        } catch (Exception e) {
            logger.error("[" + msg.getKeyvalue() + "]调用consumeCallbackMessage发生错误:", e);
        }
        // Unlock runs after the callback whether or not the callback threw, so every message that
        // passed the lock check is also unlocked.
        this.unLockMessage(msg);
    }

}
