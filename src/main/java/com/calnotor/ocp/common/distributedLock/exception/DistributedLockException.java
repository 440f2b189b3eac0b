/*
 * Base type for the distributed lock exceptions, built on ServiceException.
 */
package com.calnotor.ocp.common.distributedLock.exception;

import com.calnotor.ocp.common.exception.ServiceException;

public class DistributedLockException extends ServiceException {

    /**
     * Forwards code, message and extra arguments unchanged to ServiceException.
     */
    public DistributedLockException(String errcode, String errmsg, Object... args) {
        super(errcode, errmsg, args);
    }
}
