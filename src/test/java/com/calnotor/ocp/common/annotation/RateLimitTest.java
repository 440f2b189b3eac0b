package com.calnotor.ocp.common.annotation;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RateLimitTest {

    /** 调用方的服务 bean: 带限流注解的方法 */
    static class Limited {
        @RateLimit(permitsPerSecond = 0.5, timeout = 0)
        public String rated(ServiceSession session, JSONObject param) {
            return "ok";
        }

        /** 同一时间窗口内最多 2 个调用在执行 */
        @AutoAccesslimit(maxLimit = 2, time = 60)
        public String window(ServiceSession session, CountDownLatch entered, CountDownLatch release) throws InterruptedException {
            entered.countDown();
            release.await(20, TimeUnit.SECONDS);
            return "ok";
        }

        /** 令牌桶: 每秒 1 个 */
        @AutoAccesslimit(mode = 1, maxLimit = 1)
        public String bucket(ServiceSession session, JSONObject param) {
            return "ok";
        }
    }

    @TestConfiguration
    static class Beans {
        @Bean("g.limited")
        Limited limited() { return new Limited(); }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Limited limited;

    String call(String method, long entId) {
        return JSONObject.parseObject(rest.postForObject("/rest?method=g.limited." + method + "&ent_id=" + entId, "{}", String.class))
                .getString("returncode");
    }

    @Test
    void rateLimitRefusesCallsOverTheRatePerTenant() throws Exception {
        // 每秒 0.5 个令牌: 两秒内第二次调用被拒绝, 其他租户有自己的令牌桶
        assertEquals("0", call("rated", 71));
        JSONObject refused = JSONObject.parseObject(rest.postForObject("/rest?method=g.limited.rated&ent_id=71", "{}", String.class));
        assertEquals("30000", refused.getString("returncode"));
        assertEquals("系统繁忙,请稍后再试.", refused.getString("returndesc"));
        assertEquals("0", call("rated", 72));
        Thread.sleep(2100);
        assertEquals("0", call("rated", 71));
        // 没有会话(非 REST 调用)时按 类名.方法名 限流
        assertEquals("ok", limited.rated(null, null));
        assertThrows(ServiceException.class, () -> limited.rated(null, null));
    }

    @Test
    void autoAccesslimitRefusesCallsOverTheLimitInTheWindow() throws Exception {
        ServiceSession session = new ServiceSession(73L);
        // 计数窗口: 2 个调用执行中时第 3 个被拒绝, 执行完后又可以调用
        CountDownLatch release = new CountDownLatch(1), none = new CountDownLatch(0);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> running = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            CountDownLatch entered = new CountDownLatch(1);
            running.add(pool.submit(() -> limited.window(session, entered, release)));
            assertTrue(entered.await(20, TimeUnit.SECONDS));
        }
        ServiceException e = assertThrows(ServiceException.class, () -> limited.window(session, new CountDownLatch(1), none));
        assertEquals("10000", e.getErrorCode());
        assertEquals("ok", limited.window(new ServiceSession(74L), new CountDownLatch(1), none));
        release.countDown();
        for (Future<String> f : running) assertEquals("ok", f.get());
        assertEquals("ok", limited.window(session, new CountDownLatch(1), none));
        pool.shutdown();

        // 令牌桶: 每秒 1 个, 紧接着的调用被拒绝, 一秒后通过
        assertEquals("0", call("bucket", 73));
        assertEquals("10000", call("bucket", 73));
        Thread.sleep(1100);
        assertEquals("0", call("bucket", 73));
    }

    @Test
    void autoAccesslimitCountsCallsThatStartTogether() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(12);
        for (long entId = 75; entId < 80; entId++) {
            ServiceSession session = new ServiceSession(entId);
            CountDownLatch start = new CountDownLatch(1), release = new CountDownLatch(1);
            List<Future<String>> calls = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                calls.add(pool.submit(() -> {
                    start.await();
                    return limited.window(session, new CountDownLatch(1), release);
                }));
            }
            start.countDown();
            // all but the two admitted calls are refused; then the two finish
            long deadline = System.currentTimeMillis() + 5000;
            while (calls.stream().filter(Future::isDone).count() < 10 && System.currentTimeMillis() < deadline) Thread.sleep(10);
            release.countDown();
            int passed = 0;
            for (Future<String> f : calls) {
                try {
                    passed += "ok".equals(f.get()) ? 1 : 0;
                } catch (ExecutionException e) {
                    assertInstanceOf(ServiceException.class, e.getCause());
                }
            }
            assertEquals(2, passed, "ent_id " + entId);
        }
        pool.shutdown();
    }
}
