package com.calnotor.ocp.common.distributedLock;

/**
 * A successful tryLock should be matched by one unlock of the same key, while forceUnlock removes
 * the key whoever holds it.
 */
public interface DistributedLockHandle {

    /**
     * 分布式锁
     *
     * @param key 锁定键
     * @param lockExpire 加锁成功时的key过期时间，如果锁定期间没有解锁，就会自动过期删除
     * @param waitMillSeconds 加锁失败时的重试时间
     * @return 是否加锁成功
     */
	boolean tryLock(String key, int lockExpire, int waitMillSeconds);
	
	
	/**
	 * 解锁
	 * @param key,
	 * @param waitTimeOut 释放锁的超时时间,锁过期认为不需要解锁
	 * @return
	 */
	boolean unlock(String key,int waitTimeOut);
	
	/**
	 * 解锁
	 * @param key, 
	 * @return
	 */
	boolean unlock(String key);
	
	/**
	 * 强制解锁
	 * @param key
	 * @return
	 */
	boolean forceUnlock(String key); 
}
