package com.calnotor.ocp.common.distributedLock;

import com.calnotor.common.utils.ServiceLogs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 看门狗: 定时检查持有中的锁, 距上次续期超过过期时长的 1/3 时续期, 直到解锁时移除
 */
@Component
public class ScheduledLockWatchdog implements LockWatchdog {

    private final Set<DLockInfo> locks = ConcurrentHashMap.newKeySet();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dlock-watchdog");
        t.setDaemon(true);
        return t;
    });

    @Autowired
    @Lazy
    DistributedLockHandle lockHandle;

    public ScheduledLockWatchdog(@Value("${calnotor.dlock.watchdogMillis:500}") long period) {
        timer.scheduleWithFixedDelay(this::renewAll, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void add(DLockInfo info) {
        locks.add(info);
    }

    @Override
    public void remove(DLockInfo info) {
        locks.remove(info);
    }

    void renewAll() {
        long now = System.currentTimeMillis();
        for (DLockInfo info : locks) {
            if (now - info.getRenewalTime() >= info.getExpire() / 3) {
                try {
                    lockHandle.renewal(info);
                } catch (Exception e) {
                    ServiceLogs.error("DistributedLock", e, "续期失败[{0}]", 0L, info.getKey());
                }
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        timer.shutdownNow();
    }
}
