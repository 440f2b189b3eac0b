/*
 * Message store the pull consumer relies on: store, fetch a node's batch, lock one, record the
 * outcome.
 */
package com.calnotor.ocp.taskcore.message;

import com.calnotor.ocp.taskcore.consumer.ConsumerNode;

import java.util.List;

public interface IMessageHandle {
	void produce(Message msg);
	List<Message> pullNewMessage(ConsumerNode node);
	int lockMessage(ConsumerNode node,Message msg);
	void consumeCallbackMessage(ConsumerNode node,Message msg);
}
