/*
 * Implements the call-number handle on a distributed lock: number n of a task belongs to whoever
 * holds the lock on the task's lock key plus ':' plus n. start tries only the current number. next
 * scans forward from the current number, wrapping at max, until a lock is taken, the scan reaches
 * the start number, or the wait time passes. complete unlocks a held number and then calls
 * completeExecute. The lock info is stored on the NumberInfo so complete can release it later.
 */
package com.calnotor.ocp.common.callnumber;

import com.calnotor.common.utils.ServiceLogs;
import com.calnotor.ocp.common.distributedLock.DLockInfo;
import com.calnotor.ocp.common.distributedLock.DistributedLockHandle;

public class DistributedCallNumberHandle implements CallNumberHandle {

    private DistributedLockHandle dLock;

    public DistributedCallNumberHandle(DistributedLockHandle dLock) {
        this.dLock = dLock;
    }

    @Override
    public void init() {
        // 分布式锁由外部提前初始化
    }

    public boolean lock(NumberInfo numInfo, int lockNum) {
        try {
            String lockKey = numInfo.getLockKey(); //任务key
            String key = lockKey + ":" + lockNum; //每个独立的号锁，在原始key后拼接序列号，每个号锁唯一，如果找不到空余号则返回false
            //根据key + lockNum，生成唯一symbol,并加锁
            DLockInfo lock = dLock.tryLock(key, 30 * 60, 0);
            if (lock == null) return false;//加锁失败
            // cur and the lock info change only when the lock is taken, so a failed attempt leaves
            // the previous number in place.
            numInfo.setCur(lockNum);
            numInfo.setLockInfo(lock);
            return true;//加锁成功
        } catch (Throwable th) {
            ServiceLogs.error("DistributedCallNumberHandle.lock", th, "锁定[{0}][{1}]时，发生错误", 0L, numInfo.getLockKey(), lockNum);
        }
        // Any error while locking is logged and counts as a failed attempt.
        return false;
    }

    //启动第1次的start
    @Override
    public int start(NumberInfo num) {
        boolean suc = false;
        // Tries the current number once, with no scan. The -1 on failure ends the caller's loop in
        // exec.
        int next = num.getCur();
        String lockKey = num.getLockKey();

        suc = this.lock(num, next);

        if (suc) {
            ServiceLogs.info("NumberInfo", "叫号器[{0}]叫号[{1}]成功", 0L, lockKey, next);
            num.startExecute();
            return next;//当前location以获取到，不需要进行记录
        } else {
            ServiceLogs.info("NumberInfo", "叫号器[{0}]叫号[{1}]失败,准备叫下一个", 0L, lockKey, next);
            return -1;
        }
    }

    @Override
    public int next(NumberInfo num, int waitSecond) {
        boolean suc = false;

        // The scan starts after cur, and a negative cur + 1 is raised to 0. Example with max 5,
        // start 2 and cur 2: it tries 3, 4, 0 and 1, then stops on reaching 2. When start lies
        // outside 0 to max - 1, no number equals start, and only the wait limit ends the scan.
        int next = num.getCur() + 1;
        if (next < 0) next = 0;
        int max = num.getMax();
        int start = num.getStart();
        String lockKey = num.getLockKey();
        long startTime = System.currentTimeMillis();
        // waitSecond 10 gives 10000 ms. The elapsed-time check runs only after a failed lock
        // attempt.
        long wait = waitSecond * 1000;
        //循环遍历全部可排队的号
        do {
            if (next >= max) next = 0;
            if (next == start) {
                ServiceLogs.info("NumberInfo", "叫号器[{0}]已经循环一轮,直接退出", 0L, lockKey);
                break;//回到起始号时，说明已经循环过一轮，此处退出。
            }

            ServiceLogs.info("NumberInfo", "叫号器[{0}]开始叫号[{1}]", 0L, lockKey, next);

            //根据key + lockNum，生成唯一symbol,并加锁
            suc = this.lock(num, next);

            if (suc) {
                ServiceLogs.info("NumberInfo", "叫号器[{0}]叫号[{1}]成功", startTime, lockKey, next);
                num.startExecute();
                return next;//当前location以获取到，不需要进行记录
            } else {
                ServiceLogs.info("NumberInfo", "叫号器[{0}]叫号[{1}]失败,准备叫下一个", startTime, lockKey, next);

                if ((System.currentTimeMillis() - startTime) > wait) {
                    //扫描当前时间-启动时间，如果超过等待时长,退出，防止极端情况下死循环
                    ServiceLogs.info("NumberInfo", "叫号器[{0}]呼叫超时,直接退出", startTime, lockKey);
                    break;
                }
                next = next + 1;
                //持续扫描下一个可用序号
            }
        } while (!suc);

        ServiceLogs.info("NumberInfo", "叫号器[{0}]未获取到号", startTime, lockKey);

        return -1;
    }

    @Override
    public void complete(NumberInfo num) {
        DLockInfo lockInfo = num.getLockInfo();
        try {
            if (num.isRunning()) {//本地线程已经退出运行中的标志，已经锁住了一条，需要进行解锁
                dLock.unlock(lockInfo);
            }
        } finally {
            // completeExecute runs in finally, so it happens even if unlock throws. Unlock is
            // skipped when the NumberInfo is not running.
            num.completeExecute();
        }
    }
}
