/*
 * Provides a reentrant distributed lock on a cache, with the atomic put, get, renew and delete
 * left to subclasses. tryLock first checks a per-thread map of held keys. If the key is absent, it
 * builds a DLockInfo and asks the subclass to store it; on success it records the lock in the
 * thread map and registers it with a LockWatchdog bean for renewal. unlock undoes this once
 * leave() reports the outermost release: it deletes the cache entry only if that entry still holds
 * this lock's id, then always clears the thread map entry and the watchdog registration.
 */
package com.calnotor.ocp.common.distributedLock;

import cn.hutool.extra.spring.SpringUtil;

import com.calnotor.common.utils.ServiceLogs;

import java.util.HashMap;

/**
 * 分布式锁抽象处理类
 * <p>
 * 自带机制防死锁,锁的超时时长需要大于业务超时时间,否则会发生并发
 */
public abstract class AbstractDistributedLockHandle implements DistributedLockHandle {

    //线程变量
    private final ThreadLocal<HashMap<String, DLockInfo>> LocalTrans = new ThreadLocal<>();

    /**
     * 后台续锁守护进程
     */
    LockWatchdog dog;

    /**
     * 生成唯一ID
     *
     * @param key        键
     * @param lockExpire 过期时间（秒）
     * @return 锁信息
     */
    protected DLockInfo newTransId(String key, int lockExpire) {
        // The caller passes seconds and DLockInfo receives milliseconds, so a lockExpire of 30
        // becomes 30000.
        return new DLockInfo(key, lockExpire * 1000);
    }

    /**
     * 获取当前线程的锁信息
     *
     * @param key 维度键
     */
    protected DLockInfo getThisTransId(String key) {
        // The map is per thread, so reentry is recognised only on the thread that acquired the
        // key.
        HashMap<String, DLockInfo> trans = LocalTrans.get();
        if (trans == null)
            return null;
        return trans.get(key);
    }

    /**
     * 设置当前线程的锁信息
     *
     * @param key 维度键
     */
    protected void setThisTransId(String key, DLockInfo id) {
        HashMap<String, DLockInfo> trans = LocalTrans.get();
        if (trans == null) {
            trans = new HashMap<>();
            LocalTrans.set(trans);
        }
        trans.put(key, id);
    }

    /**
     * 添加看门狗续期
     *
     * @param lockInfo 锁信息
     */
    public void addWatchdog(DLockInfo lockInfo) {
        // The watchdog bean is looked up lazily from Spring. When no bean is found, the method
        // returns without renewal, and the lock then lasts only until its expiry.
        if (dog == null) {
            dog = SpringUtil.getBean(LockWatchdog.class);
        }
        if (dog == null) {
            return;
        }
        dog.add(lockInfo);
    }

    /**
     * 删除看门狗续期
     *
     * @param lockInfo 锁信息
     */
    public void removeWatchdog(DLockInfo lockInfo) {
        if (dog == null) {
            dog = SpringUtil.getBean(LockWatchdog.class);
        }
        if (dog == null) {
            return;
        }
        dog.remove(lockInfo);
    }


    /**
     * 尝试加锁
     */
    @Override
    public DLockInfo tryLock(String key, int lockExpire, int waitMillSeconds) {
        // key对应的缓存是否存在（可重入）
        DLockInfo lockInfo = getThisTransId(key);
        // On reentry the existing info is reused. There is no cache write and no second watchdog
        // entry.
        if (lockInfo != null) {
            lockInfo.reenter();
            return lockInfo;
        }

        // 尝试获取锁，如果获取不到锁，那么等待WaitMillSeconds毫秒，如果WaitMillSeconds==0，立即返回
        lockInfo = newTransId(key, lockExpire);
        // A false result covers both a key held by another owner and a wait that ran out; with
        // waitMillSeconds 0 the put is attempted once.
        boolean ok = doNaiveCachePut(key, lockInfo, lockExpire, waitMillSeconds);
        if (!ok) {
            //拿不到锁
            return null;
        } else {
            //设置锁信息到线程变量
            setThisTransId(key, lockInfo);
            //添加看门狗续期
            addWatchdog(lockInfo);
            return lockInfo;
        }
    }

    /**
     * 尝试写入缓存
     *
     * @param key           键
     * @param value         值
     * @param lockExpire    失效时间
     * @param waitMillSeconds 重新等待时间
     */
    public abstract boolean doNaiveCachePut(String key,DLockInfo value,int lockExpire,int waitMillSeconds);

    /**
     * 实际地去延长缓存理时间
     *
     * @param lockInfo      锁信息
     */
    public abstract boolean doNaiveCacheRenewal(DLockInfo lockInfo);


    /**
     * 延期方法
     * @param lockInfo 锁信息
     */
    @Override
    public void renewal(DLockInfo lockInfo) {
        String key = lockInfo.getKey();
        try {
            // The boolean result is ignored, and exceptions are logged instead of rethrown, so a
            // failed renewal does not propagate to the caller.
            doNaiveCacheRenewal(lockInfo);
        } catch (Exception e) {
            ServiceLogs.error("DistributedLock",e,"延期时失败,key[{0}]",0L,key);
        }
    }



    /**
     * 解锁方法
     */
    @Override
    public void unlock(String key, int lockExpire) {
        DLockInfo lockInfo = getThisTransId(key);
        if (lockInfo == null) {
            ServiceLogs.debug("DistributedLock","解锁时key["+key+"]的线程变量数据不存在,不执行解锁",0L);
            return;
        }
        unlock(lockInfo);
    }

    @Override
    public void unlock(String key) {
        this.unlock(key, 60);
    }

    @Override
    public void unlock(DLockInfo lockInfo) {
        String key = lockInfo.getKey();
        if (lockInfo.leave()) return; // 重入的内层解锁,锁仍归外层持有
        try {
            // 当前处理机器的标识
            long value = doNaiveCacheGet(key);
            long id = lockInfo.getLockKey();
            // An id mismatch means the entry has expired and another owner may have taken it, so
            // that entry is left alone.
            if (id == value && value != 0) {
                doNaiveCacheDelete(key);
            } else {
                ServiceLogs.debug("DistributedLock","解锁时key["+key+"]的缓存ID不匹配,不做处理,["+id+"]-["+value+"]",0L);
            }
        } catch (Exception e) {
            ServiceLogs.error("DistributedLock",e,"解锁是失败,key[{0}]",0L,key);
        } finally {
            // These steps run in finally. Without them, a failed delete would leave a stale thread
            // entry, and the next tryLock on this thread would count as reentry.
            clearThisTransId(key);
            removeWatchdog(lockInfo);
        }
    }

    /**
     * 移除缓存
     */
    protected void clearThisTransId(String key) {
        HashMap<String, DLockInfo> trans = LocalTrans.get();
        if (null != trans) {
            trans.remove(key);
            if (trans.isEmpty()) {
                // Dropping the ThreadLocal once no keys remain keeps an empty map from staying on
                // pooled threads.
                LocalTrans.remove();
            }
        }
    }

    /**
     * 实际地去删除该主键所在的缓存
     */
    public abstract void doNaiveCacheDelete(String key);

    /**
     * 实际地去获取该主键所在的缓存值
     */
    public abstract long doNaiveCacheGet(String key);
}
