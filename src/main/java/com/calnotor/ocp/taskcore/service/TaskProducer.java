/*
 * Builds a task message from checked arguments and hands it to a message handler looked up by bean
 * name, either directly or through EventTransService. Which route is taken depends on a shared
 * static switch. The full produce overload is the core path, and the shorter overloads supply the
 * current time and zero retries. The bean name and the switch are static, so every caller shares
 * them.
 */
package com.calnotor.ocp.taskcore.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.transmanager.EventTransService;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class TaskProducer {
	
	private static Logger logger = Logger.getLogger(TaskProducer.class);
	
	/**
	 * Any value other than "N" (case-insensitive) sends messages to EventTransService instead of
	 * the handler.
	 */
	private static String opentrans = "N";
	
	private static String messageHandleobj = "MessageHandle";
	
	public static String getMessageHandleobj() {
		return messageHandleobj;
	}

	public static void setMessageHandleobj(String messageHandleobj) {
		TaskProducer.messageHandleobj = messageHandleobj;
	}

	/**
	 * The handler is looked up on every call, so a name set through setMessageHandleobj applies to
	 * the next message.
	 */
	public static IMessageHandle getMessagehandle() {
		return SpringBeanFactory.getBean(messageHandleobj,IMessageHandle.class); 
	}

	/**
	 * topic, keyvalue and event must each be 1 to 60 characters, or IllegalArgumentException is
	 * thrown. A null delay becomes the current time, and a negative retry count becomes 0.
	 */
	public static void produce(long ent_id,String topic,String event,String keyvalue,String data,Date delayTime,int retryCount) {
		
		if(StringUtils.isEmpty(topic) || topic.length() > 60) {
			throw new IllegalArgumentException("消息标题长度不合法");
		}
		
		if(StringUtils.isEmpty(keyvalue) || keyvalue.length() > 60) {
			throw new IllegalArgumentException("业务主键长度不合法");
		}
		
		if(StringUtils.isEmpty(event) || event.length() > 60) {
			throw new IllegalArgumentException("来源事件长度不合法");
		}
		
		if(delayTime == null) delayTime = new Date();
		if(retryCount < 0) retryCount = 0;
		
		Message msg = new Message();
		msg.setEnt_id(ent_id);
		msg.setTopic(topic);
		msg.setEvent(event);
		msg.setKeyvalue(keyvalue);
		msg.setData(data);
		msg.setDelaydate(delayTime);
		msg.setRetryCount(retryCount);
		
		
		
		if("N".equalsIgnoreCase(opentrans)) {
			getMessagehandle().produce(msg);
		}else {
			EventTransService.addMsg(msg);
		}
		
	}
	
	public static void asyncproduce(Message msg) {
		// Failures in the background task are only logged, so the caller sees no exception.
		CompletableFuture.runAsync(() -> getMessagehandle().produce(msg)).exceptionally(e -> { logger.error("asyncproduce", e); return null; });
	}
	
	public static void produce(long ent_id,String topic,String event,String keyvalue,JSONObject data) {
		// data must not be null, since toJSONString is called on it.
		produce(ent_id,topic,event,keyvalue,data.toJSONString(),new Date(),0);
	}
	
	public static void produce(long ent_id,String topic,String event,String keyvalue,String data) {
		produce(ent_id,topic,event,keyvalue,data,new Date(),0);
	}
	
	public static void broadcast(long ent_id,String topic,String event,String keyvalue,JSONObject data) {
		
	}

	public static String getOpentrans() {
		return opentrans;
	}

	public static void setOpentrans(String opentrans) {
		TaskProducer.opentrans = opentrans;
	}

	
}
