package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.message.DBMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageStatus;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 消息重复判断: 同一企业(ent_id)同一业务主键(keyvalue)已消费成功,或正在消费中,视为重复
 */
public class MessageDupService implements IMessageDupHandle {

    // 本进程内正在消费的企业:业务主键
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public FStorageOperations getStorageOperations() {
        return SpringBeanFactory.getBean(DBMessageHandle.StorageOperation, FStorageOperations.class);
    }

    private static String runningKey(Message msg) {
        return msg.getEnt_id() + ":" + msg.getKeyvalue();
    }

    @Override
    public int checkMessageDup(Message msg) {
        if (!running.add(runningKey(msg))) {
            return 0;
        }
        Query query = new Query(Criteria.where("keyvalue").is(msg.getKeyvalue()).and("ent_id").is(msg.getEnt_id()).and("status").is(MessageStatus.SUCCESS.name()));
        query.limit(1);
        List<Message> done = this.getStorageOperations().select(query, Message.class, DBMessageHandle.message_success_tablename);
        if (done != null && done.size() > 0) {
            running.remove(runningKey(msg));
            return 0;
        }
        return 1;
    }

    @Override
    public void onSuccess(Message msg) {
        running.remove(runningKey(msg));
    }

    @Override
    public void onFail(Message msg) {
        running.remove(runningKey(msg));
    }
}
