/*
 * Duplicate filter: a check below 1 means duplicate; del runs after the handler throws.
 */
package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.taskcore.message.Message;

public interface IMessageDupHandle {
	int checkMessageDup(Message msg);
	void delMessageDup(Message msg);
}
