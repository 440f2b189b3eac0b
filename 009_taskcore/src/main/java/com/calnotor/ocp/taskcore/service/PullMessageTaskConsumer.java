/*
 * Runs one pull-based consumer for a topic: it registers lazily, pulls messages through the
 * message handler, filters out duplicates, passes each message to the consumer handler and writes
 * the outcome back through the message handler's callback. init must succeed before any pulling,
 * and consumer retries it on each call until it does. A BATCH exec type keeps pulling until a pull
 * comes back empty; any other type does one round.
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

public class PullMessageTaskConsumer implements TaskConsumerService{
	
	private static Logger logger = Logger.getLogger(PullMessageTaskConsumer.class);
	
	private ConsumerReg consumerreg;
	
	/**
	 * Built by init with the registered consumer key; every message handler call passes it.
	 */
	private ConsumerNode nodeconfig;
	
	private IConsumerRegService consumerRegService;
	
	private IConsumerHandle consumerHandler;
	
	private IMessageHandle messagehandle;
	
	private IMessageDupHandle messagedup;
	
	/**
	 * Set only when registration and message config both succeed; until then consumer() reruns
	 * init on each call.
	 */
	private boolean ib_init = false;
	
	/**
	 * When false, consumer() returns without doing anything.
	 */
	private boolean canrun = true;
	
	private String topic;
	
	public PullMessageTaskConsumer(IConsumerRegService consumerRegService,IConsumerHandle consumerHandler,IMessageHandle messagehandle,
			IMessageDupHandle messagedup,boolean canrun,String topic) {
		this.consumerRegService = consumerRegService;
		this.consumerHandler = consumerHandler;
		this.messagehandle = messagehandle;
		this.messagedup = messagedup;
		this.canrun = canrun;
		this.topic = topic;
	}
	
	
	/**
	 * @return the canrun
	 */
	public boolean isCanrun() {
		return canrun;
	}

	/**
	 * @param canrun the canrun to set
	 */
	public void setCanrun(boolean canrun) {
		this.canrun = canrun;
	}

	/**
	 * @return the consumerHandler
	 */
	public IConsumerHandle getConsumerHandler() {
		return consumerHandler;
	}

	/**
	 * @return the messagehandle
	 */
	public IMessageHandle getMessagehandle() {
		return messagehandle;
	}

	/**
	 * @return the messagedup
	 */
	public IMessageDupHandle getMessagedup() {
		return messagedup;
	}

	/**
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * @param consumerHandler the consumerHandler to set
	 */
	public void setConsumerHandler(IConsumerHandle consumerHandler) {
		this.consumerHandler = consumerHandler;
	}

	/**
	 * @param messagehandle the messagehandle to set
	 */
	public void setMessagehandle(IMessageHandle messagehandle) {
		this.messagehandle = messagehandle;
	}

	/**
	 * @param messagedup the messagedup to set
	 */
	public void setMessagedup(IMessageDupHandle messagedup) {
		this.messagedup = messagedup;
	}

	/**
	 * @return the consumerRegService
	 */
	public IConsumerRegService getConsumerRegService() {
		return consumerRegService;
	}

	/**
	 * @param consumerRegService the consumerRegService to set
	 */
	public void setConsumerRegService(IConsumerRegService consumerRegService) {
		this.consumerRegService = consumerRegService;
	}

	/**
	 * @param topic the topic to set
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Override
	public void init() {
		this.consumerreg = consumerRegService.reg(topic);
		// Registration counts only with a non-empty consumer key; otherwise ib_init stays false
		// and the next consumer() call registers again.
		if(consumerreg != null && !StringUtils.isEmpty(consumerreg.getConsumerkey())) {
			this.nodeconfig = new ConsumerNode();
			this.nodeconfig.setNodekey(consumerreg.getConsumerkey());
			this.nodeconfig.setNodestatus(consumerreg.getStatus());
			MessageConfig mc = TaskUtils.getMessageConfigbyTopic(topic);
			// Without a config for the topic the node is left half-built and ib_init stays false.
			if(mc == null) {
				logger.error(topic +">>>>>>>PullMessageTaskConsumer:获取消息配置失败");
				return;
			}
			nodeconfig.setMessageConfig(mc);
			ib_init = true;
		}else {
			logger.error(topic +">>>>>>>PullMessageTaskConsumer:注册失败");
		}
	}

	@Override
	public void consumer() {
		if(!this.isCanrun())
			return;
		if(!ib_init) {
			this.init();
			if(!ib_init) {
				logger.error(topic + ">>>>>>>PullMessageTaskConsumer:消费者初始化失败,不能执行!");
				return;
			}
		}
		String execType = this.nodeconfig.getMessageConfig().getExectype();
		boolean c = true;
		while(c) {
			List<Message> messageList = getMessage();
			// A null or empty pull ends the run.
			if(messageList != null && messageList.size() > 0) {
				//c = true; 批量方式还是要从数据表获取消息，如果获取消息完成则不再获取，但是每次获取只获取规定的大小，一次要执行完成，如果有异常则需要处理
			}else {
				c = false;
				return;
			}
			for(Message msg : messageList) {
				//加锁成功
				if(this.lockMessage(msg) < 1) {
					continue;
				}
				
				//检查消息重复
				if(messagedup.checkMessageDup(msg) < 1) {
					msg.setStatus(MessageStatus.DUP.name());
					msg.setMsg("消息重复,不执行");
					consumeCallbackMessage(msg);
					continue;
				}
				
				try {
					// The handler gets the node config and the message; any exception it throws
					// marks the message FAIL.
					this.doConsumer(msg);
					msg.setStatus(MessageStatus.SUCCESS.name());
				} catch (Exception e) {
					logger.error("",e);
					msg.setStatus(MessageStatus.FAIL.name());
					String msgstr = e.getMessage();
					if(!StringUtils.isEmpty(msgstr)) {
						// Exception text is cut to its first 1900 characters, e.g. 2500 characters
						// keep 1900; empty text becomes Unknown Exception.
						if(msgstr.length() > 1900) {
							msgstr = msgstr.substring(0,1900);
						}
						msg.setMsg(msgstr);
					}else {
						msg.setMsg("Unknown Exception");	
					}
					//删除重复消息记录
					messagedup.delMessageDup(msg);
				}finally {
					// Runs after both success and failure, so every message that reached the
					// handler has its status written back.
					consumeCallbackMessage(msg);//回写处理结果
				}
			}
			//非批量方式只执行一轮
			if(StringUtils.isEmpty(execType)) {
				c = false;
				return;
			}else {
				// Only BATCH pulls again; any other type, like an empty one, stops after this
				// round.
				if(!execType.equals(ConsumerExecType.BATCH.name())) {
					c = false;
					return;
				}
			}
		}
	}

	public void doConsumer(Message msg) throws Exception {
		this.consumerHandler.consume(nodeconfig,msg);
	}
	
	private List<Message> getMessage(){
		return this.messagehandle.pullNewMessage(nodeconfig);
	}
	
	private int lockMessage(Message msg) {
		return this.messagehandle.lockMessage(nodeconfig, msg);
	}
	
	public void consumeCallbackMessage(Message msg) {
		this.messagehandle.consumeCallbackMessage(nodeconfig, msg);
	}
}
