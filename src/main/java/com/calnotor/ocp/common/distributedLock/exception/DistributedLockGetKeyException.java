/*
 * Lock exception subtype whose constructor hands code, message and extra arguments unchanged to
 * its parent.
 */
package com.calnotor.ocp.common.distributedLock.exception;

/**
 * 获取Key失败抛出异常
 */
public class DistributedLockGetKeyException extends DistributedLockException{

    public DistributedLockGetKeyException(String errcode, String errmsg, Object... args) {
        super(errcode, errmsg, args);
    }
}
