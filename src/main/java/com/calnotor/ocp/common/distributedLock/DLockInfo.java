package com.calnotor.ocp.common.distributedLock;

import cn.hutool.core.util.IdUtil;

/**
 * 分布式锁信息: 锁的键、本次加锁的唯一ID(写入缓存的值)、过期时长、重入次数
 */
public class DLockInfo {

    private final String key;

    /**
     * 本次加锁的唯一ID,解锁和续期时据此判断锁是否仍归自己所有
     */
    private final long lockKey;

    /**
     * 过期时长(毫秒)
     */
    private final long expire;

    /**
     * 同一线程重入的次数
     */
    private int holds = 1;

    /**
     * 最近一次续期(加锁)的时刻
     */
    private volatile long renewalTime;

    public DLockInfo(String key, long expire) {
        this.key = key;
        this.expire = expire;
        this.lockKey = IdUtil.getSnowflakeNextId();
        this.renewalTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public long getLockKey() {
        return lockKey;
    }

    public long getExpire() {
        return expire;
    }

    public long getRenewalTime() {
        return renewalTime;
    }

    public void setRenewalTime(long renewalTime) {
        this.renewalTime = renewalTime;
    }

    /**
     * 重入加锁
     */
    public void reenter() {
        holds++;
    }

    /**
     * 退出一层,返回是否仍被外层持有
     */
    public boolean leave() {
        return --holds > 0;
    }

    @Override
    public String toString() {
        return "DLockInfo[" + key + "=" + lockKey + ",expire=" + expire + "]";
    }
}
