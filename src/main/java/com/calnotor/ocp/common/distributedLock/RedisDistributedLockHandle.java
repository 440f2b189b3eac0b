package com.calnotor.ocp.common.distributedLock;

import java.time.Duration;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;

/**
 * 基于 Redis 的分布式锁: key = 前缀 + 锁键, value = 加锁的唯一ID
 * <p>
 * 加锁 SET NX PX, 续期和解锁都先比对 value, 只处理自己持有的锁
 */
@Component
public class RedisDistributedLockHandle extends AbstractDistributedLockHandle {

    /**
     * 值相同时延长过期时间
     */
    private static final RedisScript<Long> RENEWAL = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end", Long.class);

    /**
     * 值相同时删除
     */
    private static final RedisScript<Long> DELETE = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    /**
     * 重试加锁的间隔(毫秒)
     */
    private static final long RETRY_MILLIS = 50;

    @Autowired
    StringRedisTemplate redis;

    @Value("${calnotor.dlock.keyPrefix:ocp:dlock:}")
    String keyPrefix;

    @Override
    public boolean doNaiveCachePut(String key, DLockInfo value, int lockExpire, int waitMillSeconds) {
        long deadline = System.currentTimeMillis() + Math.max(waitMillSeconds, 0);
        String id = String.valueOf(value.getLockKey());
        while (true) {
            Boolean ok = redis.opsForValue().setIfAbsent(keyPrefix + key, id, Duration.ofSeconds(lockExpire));
            if (Boolean.TRUE.equals(ok)) {
                value.setRenewalTime(System.currentTimeMillis());
                return true;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                Thread.sleep(Math.min(RETRY_MILLIS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @Override
    public boolean doNaiveCacheRenewal(DLockInfo lockInfo) {
        Long n = redis.execute(RENEWAL, Collections.singletonList(keyPrefix + lockInfo.getKey()),
                String.valueOf(lockInfo.getLockKey()), String.valueOf(lockInfo.getExpire()));
        boolean ok = n != null && n > 0;
        if (ok) {
            lockInfo.setRenewalTime(System.currentTimeMillis());
        }
        return ok;
    }

    /**
     * 删除当前线程持有的锁;当前线程没有该锁的信息时直接删除(调用方已比对过ID)
     */
    @Override
    public void doNaiveCacheDelete(String key) {
        DLockInfo info = getThisTransId(key);
        if (info == null) {
            redis.delete(keyPrefix + key);
        } else {
            redis.execute(DELETE, Collections.singletonList(keyPrefix + key), String.valueOf(info.getLockKey()));
        }
    }

    @Override
    public long doNaiveCacheGet(String key) {
        String value = redis.opsForValue().get(keyPrefix + key);
        return value == null ? 0 : Long.parseLong(value);
    }
}
