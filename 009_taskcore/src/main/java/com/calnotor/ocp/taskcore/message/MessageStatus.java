/*
 * Stored as names; the DB handler archives SUCCESS and DUP alike.
 */
package com.calnotor.ocp.taskcore.message;

//NEW 新记录、ING处理中、SUCCESS处理成功、DUP重复消息、FAIL错误、NORUN未执行的消息
public enum MessageStatus {
	NEW,ING,SUCCESS,DUP,FAIL,NORUN
}
