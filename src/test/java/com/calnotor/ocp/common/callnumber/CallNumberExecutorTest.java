package com.calnotor.ocp.common.callnumber;

import com.calnotor.ocp.common.distributedLock.DistributedLockHandle;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CallNumberExecutorTest {

    @Autowired
    DistributedLockHandle lockHandle;

    @Test
    void workersOfTwoExecutorsNeverHoldTheSameNumberAtOnce() throws Exception {
        String biz = "g.callnumber." + System.nanoTime();
        int maxNum = 5;
        Set<Integer> held = ConcurrentHashMap.newKeySet();
        Map<Integer, AtomicInteger> taken = new ConcurrentHashMap<>();
        AtomicInteger clashes = new AtomicInteger();
        Consumer<NumberInfo> worker = n -> {
            int no = n.getCur();
            if (!held.add(no)) clashes.incrementAndGet();
            taken.computeIfAbsent(no, k -> new AtomicInteger()).incrementAndGet();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                held.remove(no);
            }
        };
        // 两个执行器(如两个节点)叫同一业务的号, 共用 Redis 的号锁
        CallNumberExecutor one = new CallNumberExecutor(new DistributedCallNumberHandle(lockHandle));
        CallNumberExecutor two = new CallNumberExecutor(new DistributedCallNumberHandle(lockHandle));
        one.submit(biz, maxNum, 3, worker);
        two.submit(biz, maxNum, 3, worker);

        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && (running(one.status(biz)) || running(two.status(biz)))) {
            Thread.sleep(100);
        }
        assertFalse(running(one.status(biz)) || running(two.status(biz)), "workers still running");
        assertEquals(0, clashes.get());
        assertEquals(Set.of(0, 1, 2, 3, 4), taken.keySet());

        // 号都已释放: 单线程同步叫号可以从头叫完一轮
        Set<Integer> again = ConcurrentHashMap.newKeySet();
        one.call(biz, maxNum, n -> again.add(n.getCur()));
        assertEquals(Set.of(0, 1, 2, 3, 4), again);
        one.destroy();
        two.destroy();
    }

    @Test
    void aLaterSubmitWithMoreWorkersRunsThemToo() throws Exception {
        String biz = "g.callnumber.more." + System.nanoTime();
        Set<Integer> taken = ConcurrentHashMap.newKeySet();
        Consumer<NumberInfo> worker = n -> {
            taken.add(n.getCur());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        CallNumberExecutor executor = new CallNumberExecutor(new DistributedCallNumberHandle(lockHandle));
        executor.submit(biz, 6, 1, worker);
        while (taken.isEmpty()) Thread.sleep(5);
        // the first worker is busy with a number; two more are added
        executor.submit(biz, 6, 3, worker);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && running(executor.status(biz))) {
            Thread.sleep(100);
        }
        assertEquals(3, executor.status(biz).size());
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), taken);
        executor.destroy();
    }

    static boolean running(List<String> status) {
        return status.stream().anyMatch(s -> !s.contains("status:100"));
    }
}
