/*
 * Keeps task messages in a storage table and moves each one through its life: produce inserts it
 * as NEW, pullNewMessage claims due messages for one consumer node by marking them ING with that
 * node's key, and consumeCallbackMessage settles them. Success or duplicate goes to the success
 * table; a failure returns to NEW with a growing delay until retries run out, then goes to the
 * error table.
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

public class DBMessageHandle implements IMessageHandle{
	
	private static Logger logger = Logger.getLogger(DBMessageHandle.class);
	
	public static final String StorageOperation = "StorageOperation_task";
	
	public static final String message_tablename = "task_message";
	
	public static final String message_success_tablename = "task_message_success";
	
	public static final String message_error_tablename = "task_message_error";
	
	public FStorageOperations getStorageOperations() {
		return SpringBeanFactory.getBean(StorageOperation,FStorageOperations.class); 
	}

	
	//每次重试的延迟秒数，超过10次后按最后一项延迟
	public final static int[] delaydate = new int[]{2,4,8,16,32,64,128,256,600,1200};
	
	/**
	 * Runs in its own new transaction, so the insert commits apart from any caller's transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "tasktransactionManager")
	public void produce(Message msg) {
		msg.setId(UniqueID.getUniqueID());
		msg.setCreatedate(new Date());
		msg.setStatus(MessageStatus.NEW.name());
		// Adds the topic as a prefix, e.g. topic order and key 42 give order-42.
		msg.setKeyvalue(msg.getTopic()+"-"+msg.getKeyvalue());
		getStorageOperations().insert(msg, message_tablename);
	}


	@Override
	public List<Message> pullNewMessage(ConsumerNode node) {
		//首先获取非完成状态，但是已经加锁的消息,说明已经加锁还未执行，或者执行错误
		Date now = new Date();
		// Unsettled messages this node already claimed come first, up to page size, so earlier
		// work is redone before new work is taken.
		Criteria criteria_get = Criteria.where("topic").is(node.getMessageConfig().getTopic())
				.and("status").is(MessageStatus.ING.name())
				.and("execnode").is(node.getNodekey());
		
		Query query_get = new Query(criteria_get);
		query_get.limit(node.getMessageConfig().getPagesize());
		List<Message> rtn = getStorageOperations().select(query_get, Message.class,message_tablename);
		if(rtn.size() > 0) {
			return rtn; 
		}else {
			//锁定延迟时间已到的新消息
			Criteria criteria = Criteria.where("topic").is(node.getMessageConfig().getTopic())
					.and("status").is(MessageStatus.NEW.name())
					.and("delaydate").lte(now); 
			  
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("status", MessageStatus.ING.name());
			update.set("execdate", now);
			update.set("execnode", node.getNodekey());
			query.limit(100);
			getStorageOperations().update(query, update, message_tablename);
			// The re-select reuses query_get, so only this node's ING messages come back, capped
			// at page size.
			rtn = getStorageOperations().select(query_get, Message.class, message_tablename);
			return rtn;
		}
	}

	/**
	 * Always 1 because pulling already claimed the message, so the consumer processes every pulled
	 * message.
	 */
	@Override
	public int lockMessage(ConsumerNode node, Message msg) {
		//实际上在获取消息时已加锁
		return 1;
	}
	

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "tasktransactionManager")
	public void consumeCallbackMessage(ConsumerNode node, Message msg) {
		
		// The compare ignores case, and a DUP message is archived the same way as a success.
		if(msg.getStatus().equalsIgnoreCase(MessageStatus.SUCCESS.name()) || 
				msg.getStatus().equalsIgnoreCase(MessageStatus.DUP.name())) {
			//成功处理 1、插入成功表 ;2、删除当前消息
			getStorageOperations().insert(msg, message_success_tablename);
			
			Criteria criteria = Criteria.where("id").is(msg.getId());
			Query query = new Query(criteria);
			getStorageOperations().delete(query, message_tablename);
			
		}else {
			
			// With a maximum of 3, counts 0, 1 and 2 are retried after 2, 4 and 8 seconds; at 3
			// the message moves to the error table.
			if(msg.getRetryCount() < node.getMessageConfig().getMaxdelaytime() ) {
				Criteria criteria = Criteria.where("id").is(msg.getId());
				Query query = new Query(criteria);
				
				//处理错误 1、状态 2、执行次数 3、原因 4、延迟时间
				msg.setRetryCount(msg.getRetryCount() + 1);
				
				Update upt = new Update();
				// NEW with a future delaydate keeps pullNewMessage from taking the message until
				// the delay passes.
				upt.set("status", MessageStatus.NEW.name());
				upt.set("retryCount", msg.getRetryCount());
				upt.set("msg", msg.getMsg());
				
				int delaysec = 10;
				// The count is now at least 1: retry 1 uses index 0, retry 9 gets 600 s, and retry
				// 10 onward gets 1200 s.
				if(msg.getRetryCount() >= 10) {
					delaysec = delaydate[9];
				}else {
					delaysec = delaydate[msg.getRetryCount() - 1];
				}
				Date delay = DateUtils.addSeconds(new Date(), delaysec);
				upt.set("delaydate", delay);
				
				getStorageOperations().update(query, upt, message_tablename);
			}else {
				//错误表
				getStorageOperations().insert(msg, message_error_tablename);
				Criteria criteria = Criteria.where("id").is(msg.getId());
				Query query = new Query(criteria);
				getStorageOperations().delete(query, message_tablename);
			}
		}
			
	}
}
