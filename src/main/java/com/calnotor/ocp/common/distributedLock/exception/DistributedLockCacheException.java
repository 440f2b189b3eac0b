/*
 * Lock exception subtype; its constructor forwards code, message and arguments unchanged to the
 * parent.
 */
package com.calnotor.ocp.common.distributedLock.exception;

/**
 * 获取缓存锁失败抛出异常
 */
public class DistributedLockCacheException extends DistributedLockException{

    public DistributedLockCacheException(String errcode, String errmsg, Object... args) {
        super(errcode, errmsg, args);
    }
}
