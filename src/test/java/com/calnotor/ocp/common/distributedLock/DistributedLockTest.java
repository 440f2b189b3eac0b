package com.calnotor.ocp.common.distributedLock;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.distributedLock.exception.DistributedLockGetKeyException;
import com.calnotor.ocp.common.distributedLock.exception.DistributedLockIsExistException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DistributedLockTest {

    /** 调用方的 bean: 带 @DLock 的方法 */
    static class Locked {
        final AtomicInteger active = new AtomicInteger();
        final AtomicInteger maxActive = new AtomicInteger();

        public int maxActive() { return maxActive.get(); }

        void hold(long millis) {
            maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                active.decrementAndGet();
            }
        }

        @DLock(lockKey = "g.serial", lockExpire = 5, waitMillSeconds = 3000)
        public void serial(long millis) { hold(millis); }

        @DLock(lockKey = "g.impatient", lockExpire = 5, waitMillSeconds = 200)
        public void impatient(long millis) { hold(millis); }

        @DLock(lockKey = "g.long", lockExpire = 2)
        public void longHolder(CountDownLatch entered, CountDownLatch release) throws InterruptedException {
            entered.countDown();
            release.await(20, TimeUnit.SECONDS);
        }

        @DLock(lockKey = "g.reenter", lockExpire = 5)
        public void reenter(Runnable inside) { inside.run(); }

        @DLock(lockKey = "g.bill", KeyArgIndex = 0, KeyName = "billno", lockExpire = 5)
        public void perBill(JSONObject bill, long millis) throws InterruptedException { Thread.sleep(millis); }

        @DLock(KeyArgIndex = 0, lockExpire = 5)
        public String perArg(String id) { return id; }
    }

    @TestConfiguration
    static class Beans {
        @Bean
        Locked locked() { return new Locked(); }
    }

    @Autowired
    Locked locked;

    @Autowired
    DistributedLockHandle handle;

    @Autowired
    StringRedisTemplate redis;

    @Value("${calnotor.dlock.keyPrefix}")
    String prefix;

    final ExecutorService pool = Executors.newFixedThreadPool(4);

    <T> Future<T> other(Callable<T> c) { return pool.submit(c); }

    /** 在另一个线程上立即尝试加锁, 拿到则马上释放 */
    boolean freeElsewhere(String key) throws Exception {
        return other(() -> {
            DLockInfo info = handle.tryLock(key, 5, 0);
            if (info != null) handle.unlock(info);
            return info != null;
        }).get();
    }

    /** 等到另一个线程拿到锁 */
    void awaitHeld(String key) throws InterruptedException {
        for (int i = 0; i < 200 && !Boolean.TRUE.equals(redis.hasKey(prefix + key)); i++) Thread.sleep(20);
    }

    Throwable failure(Future<?> f) throws InterruptedException {
        try {
            f.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    void dlockMethodRunsOneAtATimeSecondWaitsOrFailsLongHolderIsRenewed() throws Exception {
        // 两个线程同时调用: 一个一个执行, 第二个在等待时间内拿到锁
        long t0 = System.currentTimeMillis();
        Future<?> a = other(() -> { locked.serial(400); return null; });
        Future<?> b = other(() -> { locked.serial(400); return null; });
        a.get();
        b.get();
        assertEquals(1, locked.maxActive());
        assertTrue(System.currentTimeMillis() - t0 >= 800);
        assertTrue(freeElsewhere("g.serial"));

        // 等待时间(200ms)内拿不到锁: 锁异常
        Future<?> holder = other(() -> { locked.impatient(3000); return null; });
        awaitHeld("g.impatient");
        long w0 = System.currentTimeMillis();
        Throwable e = failure(other(() -> { locked.impatient(10); return null; }));
        long waited = System.currentTimeMillis() - w0;
        assertInstanceOf(DistributedLockIsExistException.class, e);
        assertEquals("50000", ((DistributedLockIsExistException) e).getErrorCode());
        assertTrue(waited >= 200 && waited < 2000, "waited " + waited);
        holder.get();

        // 锁过期 2 秒, 持有到放行(超过过期时长两倍): 看门狗续期, 期间别人拿不到
        CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        Future<?> longOne = other(() -> { locked.longHolder(entered, release); return null; });
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        Thread.sleep(2500);
        assertFalse(freeElsewhere("g.long"));
        Long ttl = redis.getExpire(prefix + "g.long", TimeUnit.MILLISECONDS);
        assertTrue(ttl != null && ttl > 0 && ttl <= 2000, "ttl " + ttl);
        Thread.sleep(2000);
        assertFalse(freeElsewhere("g.long"));
        release.countDown();
        longOne.get();
        assertFalse(redis.hasKey(prefix + "g.long"));
    }

    @Test
    void lockRules() throws Exception {
        // 重入: 内层解锁不释放外层持有的锁
        boolean[] heldAfterInner = new boolean[1];
        locked.reenter(() -> {
            locked.reenter(() -> { });
            try {
                heldAfterInner[0] = !freeElsewhere("g.reenter");
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        assertTrue(heldAfterInner[0]);
        assertTrue(freeElsewhere("g.reenter"));

        // 上锁维度: 不同单号可同时执行, 同一单号排斥; 缺少单号是取 key 的异常
        JSONObject b1 = JSONObject.parseObject("{\"billno\":\"B1\"}");
        Future<?> h = other(() -> { locked.perBill(b1, 2000); return null; });
        awaitHeld("g.bill:B1");
        locked.perBill(JSONObject.parseObject("{\"billno\":\"B2\"}"), 0);
        assertInstanceOf(DistributedLockIsExistException.class, failure(other(() -> { locked.perBill(b1, 0); return null; })));
        h.get();
        assertTrue(freeElsewhere("g.bill:B2"));
        assertInstanceOf(DistributedLockGetKeyException.class, failure(other(() -> { locked.perBill(new JSONObject(), 0); return null; })));
        // 默认锁名 类名.方法名 + 参数值
        assertEquals("x1", locked.perArg("x1"));
        assertInstanceOf(DistributedLockGetKeyException.class, failure(other(() -> locked.perArg(null))));

        // 只释放/续期自己的锁: 锁过期后被别人拿走, 原持有者的解锁不删除别人的锁
        DLockInfo mine = handle.tryLock("g.owner", 5, 0);
        assertNotNull(mine);
        redis.opsForValue().set(prefix + "g.owner", "123", 5, TimeUnit.SECONDS);
        assertFalse(((AbstractDistributedLockHandle) handle).doNaiveCacheRenewal(mine));
        handle.unlock(mine);
        assertEquals("123", redis.opsForValue().get(prefix + "g.owner"));
        redis.delete(prefix + "g.owner");

        // 解锁后同一 key 可以再次加锁; 没有线程变量时按 key 解锁不做处理
        DLockInfo again = handle.tryLock("g.owner", 5, 0);
        assertNotNull(again);
        assertTrue(((AbstractDistributedLockHandle) handle).doNaiveCacheRenewal(again));
        other(() -> { handle.unlock("g.owner"); return null; }).get();
        assertFalse(freeElsewhere("g.owner"));
        handle.unlock("g.owner");
        assertTrue(freeElsewhere("g.owner"));
    }
}
