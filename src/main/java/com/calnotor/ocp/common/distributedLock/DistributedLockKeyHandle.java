package com.calnotor.ocp.common.distributedLock;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 分布式锁获取上锁维度的key
 */
public interface DistributedLockKeyHandle {
    /**
     * 获取分布式锁的key
     * @param point 执行位置
     * @param around 标注
     */
    public String getKey(ProceedingJoinPoint point, DLock around);
}
