/*
 * Stores task messages in MongoDB through a storage bean, moving each message from the work
 * collection to a success or error collection once it is handled. produce inserts a message as
 * NEW. pullNewMessage first returns messages this node already holds as ING; otherwise it flips
 * NEW messages whose delay has passed to ING for this node and reads them back.
 * consumeCallbackMessage then either archives the message or puts it back to NEW with a growing
 * delay, so the status field drives the whole cycle.
 */
package com.calnotor.ocp.taskcore.message;

import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * mongodb消息处理类
 */
public class DBMessageHandle implements IMessageHandle {

    private static Logger logger = Logger.getLogger(DBMessageHandle.class);

    // 存储引擎
    public static final String StorageOperation = "StorageOperation_task";

    // 消息表
    public static final String message_tablename = "task_message";

    // 消息表
    public static final String message_success_tablename = "task_message_success";

    // 消息表
    public static final String message_error_tablename = "task_message_error";

    /**
     * 获取存储引擎
     *
     * @return
     */
    public FStorageOperations getStorageOperations() {
        // The storage bean is looked up from the Spring context on every call rather than cached,
        // so each operation uses whatever bean is registered under that name at call time.
        return SpringBeanFactory.getBean(StorageOperation, FStorageOperations.class);
    }

    // 重试时间
    public static final int[] delaydate = {2, 4, 8, 16, 32, 64, 128, 256, 600, 1200};

    /**
     * 生产
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, value = "tasktransactionManager")
    public int produce(Message msg) {
        // Every produced message gets a fresh id and creation time and starts as NEW, overwriting
        // any values the caller set; the REQUIRES_NEW transaction commits the insert apart from
        // any caller transaction.
        msg.setId(UniqueID.getUniqueID());
        msg.setCreatedate(new Date());
        msg.setStatus(MessageStatus.NEW.name());
        // The key is stored as topic-key, so key "42" on topic "order" becomes "order-42".
        msg.setKeyvalue(msg.getTopic() + "-" + msg.getKeyvalue());
        this.getStorageOperations().insert(msg, message_tablename);
        return msg_produce_rtncode.SUCCESS;
    }

    /**
     * 消费
     */
    @Override
    public List<Message> pullNewMessage(ConsumerNode node) {
        Date now = new Date();
        //判断消息正在执行的部分
        Criteria criteria_get = Criteria.where("topic").is(node.getMessageConfig().getTopic()).and("status").is(MessageStatus.ING.name()).and("execnode").is(node.getNodekey());
        // Matches messages of this topic that this node has already claimed as ING, capped at the
        // configured page size; it is reused below to read back the newly claimed batch.
        Query query_get = new Query(criteria_get);
        query_get.limit(node.getMessageConfig().getPagesize());
        List<Message> rtn = this.getStorageOperations().select(query_get, Message.class, message_tablename);
        // Unfinished messages held by this node are returned before any new ones are claimed, so
        // work left as ING by an earlier pass is picked up again.
        if (rtn.size() > 0) {
            return rtn;
        }
        //拉取新的
        Criteria criteria = Criteria.where("topic").is(node.getMessageConfig().getTopic())
                .and("status").is(MessageStatus.NEW.name())
                .and("delaydate").lte(now);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("status", MessageStatus.ING.name());
        update.set("execdate", now);
        update.set("execnode", node.getNodekey());
        // The claim is limited to 100 documents, separate from the page size used when reading, so
        // claimed messages beyond the page size are returned by later calls through the first
        // query.
        query.limit(100);
        this.getStorageOperations().update(query, update, message_tablename);
        //拉取新消息后再查一次
        rtn = this.getStorageOperations().select(query_get, Message.class, message_tablename);
        return rtn;
    }

    /**
     * 锁定
     *
     * @param msg
     * @return
     */
    @Override
    public int lockMessage(ConsumerNode node, Message msg) {
        // Always returns 1, so the consumer's lock check never skips a message with this handler.
        return 1;
    }

    /**
     * 设置回调
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, value = "tasktransactionManager")
    public void consumeCallbackMessage(ConsumerNode node, Message msg) {
        // SUCCESS and DUP are both archived to the success collection and removed from the work
        // collection; any other status counts as a failure.
        if (msg.getStatus().equalsIgnoreCase(MessageStatus.SUCCESS.name()) || msg.getStatus().equalsIgnoreCase(MessageStatus.DUP.name())) {
            this.getStorageOperations().insert(msg, message_success_tablename);
            Criteria criteria = Criteria.where("id").is(msg.getId());
            Query query = new Query(criteria);
            this.getStorageOperations().delete(query, message_tablename);
        } else {
            // 重试处理
            if (msg.getRetryCount() < node.getMessageConfig().getMaxdelaytime()) {
                Criteria criteria = Criteria.where("id").is(msg.getId());
                Query query = new Query(criteria);
                //下次处理要大于当前时间
                msg.setRetryCount(msg.getRetryCount() + 1);
                Update upt = new Update();
                upt.set("status", MessageStatus.NEW.name());
                upt.set("retryCount", msg.getRetryCount());
                upt.set("msg", msg.getMsg());
                int delaysec = 10;
                // The delay comes from the table by retry number, capped at the last entry: the
                // first failure (retryCount 1) waits 2 seconds, the fourth waits 16, and the tenth
                // or later waits 1200.
                if (msg.getRetryCount() >= 10) {
                    delaysec = delaydate[9];
                } else {
                    delaysec = delaydate[msg.getRetryCount() - 1];
                }
                Date delay = DateUtils.addSeconds(new Date(), delaysec);
                upt.set("delaydate", delay);
                this.getStorageOperations().update(query, upt, message_tablename);
            } else {
                // Once retries reach the configured maximum, the message is copied to the error
                // collection and deleted, so it is never pulled again.
                this.getStorageOperations().insert(msg, message_error_tablename);
                //删除消息
                Criteria criteria = Criteria.where("id").is(msg.getId());
                Query query = new Query(criteria);
                this.getStorageOperations().delete(query, message_tablename);
            }
        }
    }
}
