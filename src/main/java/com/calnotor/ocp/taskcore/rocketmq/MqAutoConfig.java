/*
 * Registers RocketMQ-backed message beans only when rocketmq.name-server and
 * rocketmq.producer.group are set and the name server is neither empty nor none; a static block
 * first fixes the client name property.
 */
package com.calnotor.ocp.taskcore.rocketmq;

import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.service.IMessageDupHandle;
import com.calnotor.ocp.taskcore.service.MessageDupService;

import org.apache.rocketmq.common.UtilAll;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqAutoConfig {

	static {
	    // Process id plus load time in milliseconds gives each JVM a distinct client name; it is
	    // set once, when the class loads.
	    System.setProperty("rocketmq.client.name",String.valueOf(UtilAll.getPid()) + "@" + System.currentTimeMillis());
	}

	@Bean(name="MessageHandle")
	@ConditionalOnProperty(prefix="rocketmq", value={"name-server","producer.group"})
	@ConditionalOnExpression("!'${rocketmq.name-server}'.equals('none') && !'${rocketmq.name-server}'.equals('')")
	public IMessageHandle MessageHandle() {
		return new RocketMqMessageHandle();
	}
	
	@Bean(name="MessageDupService")
	@ConditionalOnProperty(prefix="rocketmq", value={"name-server","producer.group"})
	@ConditionalOnExpression("!'${rocketmq.name-server}'.equals('none') && !'${rocketmq.name-server}'.equals('')")
	@ConditionalOnMissingBean(name={"MessageDupService"})
	public IMessageDupHandle MessageDupHandle() {
		return new MessageDupService();
	}
}
