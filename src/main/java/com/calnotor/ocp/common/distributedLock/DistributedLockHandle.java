package com.calnotor.ocp.common.distributedLock;

/**
 * 分布式锁处理接口
 */
public interface DistributedLockHandle {

    /**
     * 尝试加锁
     * @param key           键
     * @param lockExpire    超时时间(秒)
     * @param waitMillSeconds  获取锁的最大等待时间(毫秒)
     * @return          返回所信息
     */
    DLockInfo tryLock(String key,int lockExpire,int waitMillSeconds);

    /**
     * 解锁方法
     * @param key           键
     * @param lockExpire    超时时间(秒)
     */
    void unlock(String key,int lockExpire);

    /**
     * 解锁方法
     * @param key           键
     */
    void unlock(String key);

    /**
     * 解锁方法
     * @param info           锁信息
     */
    void unlock(DLockInfo info);

    /**
     * 延期方法
     * @param info 锁信息
     */
    void renewal(DLockInfo info);
}
