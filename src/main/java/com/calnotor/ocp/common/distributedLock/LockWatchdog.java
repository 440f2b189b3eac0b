/*
 * Adds or removes lock info tracked by a renewal watchdog.
 */
package com.calnotor.ocp.common.distributedLock;

/**
 * 分布式锁看门狗
 * <p>
 * 用于自动续期
 */
public interface LockWatchdog {

    void add(DLockInfo info);

    void remove(DLockInfo info);
}
