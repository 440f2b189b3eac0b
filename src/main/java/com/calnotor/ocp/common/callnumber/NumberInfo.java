package com.calnotor.ocp.common.callnumber;

import com.calnotor.ocp.common.distributedLock.DLockInfo;

/**
 * 叫号信息: 业务名称(号锁的键)、编号总量、起始号、当前号及当前号的锁
 */
public class NumberInfo {

    /**
     * 业务标识名称,作为号锁的键
     */
    String lockKey;

    /**
     * 编号总量,编号为 0 ~ max-1
     */
    int max;

    /**
     * 起始号,叫号从起始号开始,循环一轮回到起始号时结束
     */
    int start;

    /**
     * 当前号
     */
    int cur;

    /**
     * 当前号的锁
     */
    DLockInfo lockInfo;

    /**
     * 当前号是否在执行中(已加锁未释放)
     */
    volatile boolean running;

    public NumberInfo(String lockKey, int max, int start) {
        this.lockKey = lockKey;
        this.max = max;
        this.start = start;
        this.cur = start;
    }

    public String getLockKey() {
        return lockKey;
    }

    public int getMax() {
        return max;
    }

    public int getStart() {
        return start;
    }

    public int getCur() {
        return cur;
    }

    public void setCur(int cur) {
        this.cur = cur;
    }

    public DLockInfo getLockInfo() {
        return lockInfo;
    }

    public void setLockInfo(DLockInfo lockInfo) {
        this.lockInfo = lockInfo;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 叫号成功,开始执行
     */
    public void startExecute() {
        this.running = true;
    }

    /**
     * 释放号,执行结束
     */
    public void completeExecute() {
        this.running = false;
        this.lockInfo = null;
    }

    @Override
    public String toString() {
        return lockKey + "[" + cur + "/" + max + ",start=" + start + "]";
    }
}
