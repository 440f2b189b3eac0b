/*
 * Lock exception subtype; its constructor passes code, message and extra arguments unchanged to
 * the parent.
 */
package com.calnotor.ocp.common.distributedLock.exception;

/**
 * 分布式锁获取异常时抛出
 */
public class DistributedLockIsExistException extends DistributedLockException {

    public DistributedLockIsExistException(String errcode, String errmsg, Object... args) {
        super(errcode, errmsg, args);
    }
}
