/*
 * Publishes task messages to RocketMQ and records their outcomes in database tables. produce sends
 * each message synchronously. If the send fails, it saves first attempts through insdb into the
 * pending table so they can be resent by hand. consumeCallbackMessage files processed messages
 * into a success or an error table according to their status. RocketMQ pushes messages to
 * consumers, so the pull and lock operations are no-ops that only log a warning.
 */
package com.calnotor.ocp.taskcore.rocketmq;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageStatus;
import com.calnotor.omd.storage.FStorageOperations;

import jakarta.annotation.Resource;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class RocketMqMessageHandle implements IMessageHandle {

	private static Logger logger= Logger.getLogger(RocketMqMessageHandle.class);
	
	/**
	 * Spring bean name used to look up the storage operations on every call, not an injected
	 * field.
	 */
	public static final String StorageOperation="StorageOperation_task"  ;
	public static final String message_tablename="task_message";
	public static final String message_success_tablename="task_message_success";       
    public static final String message_error_tablename="task_message_error";          
    
    @Resource
    private RocketMQTemplate rocketMQTemplate; 
	
    public FStorageOperations getStorageOperations() {
    	return SpringBeanFactory.getBean(StorageOperation,FStorageOperations.class);
    }

	@Transactional(propagation =Propagation.REQUIRES_NEW, value = "tasktransactionManager")
	@Override
	public int produce(Message msg) {
        // The incoming status must be read before it is reset to NEW below, because it decides
        // whether a failed send gets written to the database.
        boolean ibRetry=false;
        if(MessageStatus.RETRY.name().equals(msg.getStatus())) {
        	ibRetry=true;
        }
        msg.setId(UniqueID.getUniqueID());
        msg.setCreatedate(new Date());
		msg.setStatus(MessageStatus.NEW.name());
        // Prefixes the key with the topic, so topic "order" and key "42" become "order-42"; this
        // key is used for the KEYS header and for logging.
        msg.setKeyvalue(msg.getTopic()+"-"+msg.getKeyvalue());
         
        //发送同步消息并打印日志 
		long stime=System.currentTimeMillis();
        try {
        	ServiceLogs.logSendMqStart(msg.getTopic(), msg.getKeyvalue(),"");
        	// The destination "topic:event" uses the template's topic:tag form, so the event acts
        	// as the tag.
        	SendResult sr=rocketMQTemplate.syncSend(msg.getTopic()+":"+msg.getEvent(),
                    MessageBuilder.withPayload(msg).setHeader("KEYS", msg.getKeyvalue()).build());	
        	//提交成功,打印日志
    		ServiceLogs.logSendMqSuccess(msg.getTopic(), msg.getKeyvalue(),sr.toString(),"",stime);
			// Returns 0 for a successful send and -1 for a failed one.
			return 0;
        }catch(Exception e) {
			ServiceLogs.logSendMqError(msg.getTopic(), msg.getKeyvalue(),"1.1","发送失败，后续保存到数据库-->"+e.getMessage(),"",stime);
			msg.setMsg(e.getMessage());
		
			// Retried messages are not inserted again.
			if(!ibRetry)insdb(msg,stime);
			return -1;
        }
	}
	
	 @Transactional(propagation =Propagation.REQUIRES_NEW, value = "tasktransactionManager")
	 public void insdb(Message msg,long stime) {
		//提交日志,待人工重新发送
		try {
			this.getStorageOperations().insert(msg,message_tablename);
        }catch(Exception e) {
			msg.setMsg(e.getMessage());
			// Clears the payload after a failed insert.
			msg.setData("");
			ServiceLogs.logSendMqError(msg.getTopic(), msg.getKeyvalue(),"1.2","保存数据库失败,请手工发送",msg.getMsg(),stime);
        }
	}

	@Override
	public List<Message> pullNewMessage(ConsumerNode node) {
		logger.warn("rocketmq 不支持 pullNewMessage");
		// Returns null instead of a list, so callers must handle a null result.
		return null;
	}

	@Override
	public int lockMessage(ConsumerNode node,Message msg) {
		logger.warn("rocketmq 不支持 lockMessage");
		// Returns 0 without locking anything.
		return 0;
	}

	@Override
	@Transactional(propagation =Propagation.REQUIRES_NEW, value = "tasktransactionManager")
	public void consumeCallbackMessage(ConsumerNode node,Message msg) {
		if(msg==null)return;
		try {
			//按处理状态保存到成功表或失败表
			msg.setData("");
			// A status of FAIL, in any letter case, goes to the error table; every other status
			// goes to the success table.
			if(!msg.getStatus().equalsIgnoreCase(MessageStatus.FAIL.name())) {
				this.getStorageOperations().insert(msg,message_success_tablename);
			}else {
				this.getStorageOperations().insert(msg,message_error_tablename);
			}
		}catch(Exception e) {
			msg.setMsg(e.getMessage());
			ServiceLogs.logConsumeMqError(msg.getTopic(), msg.getKeyvalue(),"2.1","消息回调,保存到数据库失败:"+e.getMessage(),
					  												msg.getExecdate().getTime());
		}
	}
}
