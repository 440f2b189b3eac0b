package com.calnotor.ocp.common.task;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 任务引擎: TaskManager 按步骤执行任务, 状态记在 task_list, 结束时回调 notifyurl
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TaskEngineTest {

    static final long ENT = 901;
    /** 每个 (任务key-步骤) 的执行次数 */
    static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();
    /** 要失败的 (任务key-步骤) 及其错误信息 */
    static final Map<String, String> FAILS = new ConcurrentHashMap<>();

    /** 调用方的步骤执行器: 计数, 按 FAILS 报错 */
    static StepHandle step(String code) {
        return new StepHandle() {
            public TaskResult exec(StepContext ctx) {
                String key = ctx.getTaskCtx().getTaskKey() + "-" + code;
                RUNS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
                String err = FAILS.get(key);
                if (err != null) return TaskResult.error(ctx.getMsgKey(), err);
                return TaskResult.success(ctx.getMsgKey(), "ok", System.currentTimeMillis());
            }
            public String getStepCode() { return code; }
        };
    }

    @TestConfiguration
    static class Steps {
        @Bean("testStepA") StepHandle testStepA() { return step("a"); }
        @Bean("testStepB") StepHandle testStepB() { return step("b"); }
    }

    @Autowired
    JdbcTemplate jdbc;

    static String newKey(String prefix) {
        return prefix + System.nanoTime();
    }

    int runs(String key, String step) {
        AtomicInteger n = RUNS.get(key + "-" + step);
        return n == null ? 0 : n.get();
    }

    Map<String, Object> row(String key) {
        return jdbc.queryForList("select * from task_list where ent_id=? and task_key=?", ENT, key).stream().findFirst().orElse(null);
    }

    TaskContext twoSteps(String key) {
        TaskContext ctx = TaskManager.getInstance().create(ENT, "TESTTASK", "test task", "TEST", key, "2024-05-01");
        ctx.addStep("a", "testStepA");
        ctx.addStep("b", "testStepB");
        return ctx;
    }

    Map<String, Object> waitDone(String key) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Map<String, Object> r = row(key);
            if (r != null && ((Number) r.get("task_status")).intValue() >= 100 && r.get("notify_result") != null) return r;
            Thread.sleep(100);
        }
        fail("task " + key + " did not finish");
        return null;
    }

    @Test
    void submittedTwoStepTaskRunsEachStepOnceAndEndsDoneOrFailed() throws Exception {
        String key = newKey("ok");
        assertNull(row(key));
        TaskManager.getInstance().submit(twoSteps(key));
        Map<String, Object> r = waitDone(key);
        assertEquals(100, r.get("task_status"));
        assertEquals("执行成功", r.get("task_msg"));
        assertEquals("[\"a\",\"b\"]", r.get("completed_steps"));
        assertEquals("TESTTASK", r.get("task_code"));
        assertEquals(1, r.get("task_run_count"));
        assertNotNull(r.get("cur_exec_start"));
        assertNotNull(r.get("cur_exec_end"));
        assertEquals(1, runs(key, "a"));
        assertEquals(1, runs(key, "b"));

        // 已完成的任务再执行: 不再运行步骤
        TaskResult again = TaskManager.getInstance().exec(twoSteps(key));
        assertTrue(again.isSuccess());
        assertTrue(again.getMsg().contains("任务已经完成"));
        assertEquals(1, runs(key, "a"));
        assertEquals(1, runs(key, "b"));
        assertEquals(1, row(key).get("task_run_count"));

        // 失败的步骤: 任务失败, 记下其信息, 后续步骤不执行
        String bad = newKey("bad");
        FAILS.put(bad + "-a", "库存不足");
        TaskManager.getInstance().submit(twoSteps(bad));
        r = waitDone(bad);
        assertEquals(110, r.get("task_status"));
        assertTrue(((String) r.get("task_msg")).contains("库存不足"), (String) r.get("task_msg"));
        assertEquals(1, runs(bad, "a"));
        assertEquals(0, runs(bad, "b"));
    }

    @Test
    void callbackPostsResultToNotifyUrl() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notify", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "{\"returncode\":\"0\",\"returndesc\":\"received\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notify";
            String key = newKey("cb");
            TaskContext ctx = twoSteps(key).addParam("notifydata", "{\"billno\":\"" + key + "\"}").addParam("notifyurl", url);
            TaskManager.getInstance().exec(ctx);
            JSONObject posted = JSONObject.parseObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("0", posted.getString("resultcode"));
            assertEquals(key, JSONObject.parseObject(posted.getString("data")).getString("billno"));
            assertTrue(((String) row(key).get("notify_result")).contains("received"));

            String bad = newKey("cbbad");
            FAILS.put(bad + "-b", "boom");
            TaskManager.getInstance().exec(twoSteps(bad).addParam("notifydata", "x").addParam("notifyurl", url));
            posted = JSONObject.parseObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("1000", posted.getString("resultcode"));
            assertEquals("x", posted.getString("data"));

            // 没有回调配置: 不回调
            String none = newKey("cbnone");
            TaskManager.getInstance().exec(twoSteps(none));
            assertEquals("no config,not callback", row(none).get("notify_result"));
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void taskStatusRules() throws Exception {
        TaskManager mgr = TaskManager.getInstance();

        // 失败后重跑: 已完成的步骤跳过, 失败的步骤再执行, 执行次数累加
        String key = newKey("rerun");
        FAILS.put(key + "-b", "first time fails");
        TaskResult r = mgr.exec(twoSteps(key));
        assertFalse(r.isSuccess());
        assertEquals(110, row(key).get("task_status"));
        assertEquals("[\"a\"]", row(key).get("completed_steps"));
        FAILS.remove(key + "-b");
        r = mgr.exec(twoSteps(key));
        assertTrue(r.isSuccess());
        Map<String, Object> done = row(key);
        assertEquals(100, done.get("task_status"));
        assertEquals("[\"a\",\"b\"]", done.get("completed_steps"));
        assertEquals(2, done.get("task_run_count"));
        assertEquals(1, runs(key, "a"));
        assertEquals(2, runs(key, "b"));

        // 执行中(10)且开始不到60分钟: 不再执行; 超过60分钟: 视为超时, 重新执行
        String busy = newKey("busy");
        jdbc.update("insert into task_list(ent_id,task_key,task_code,task_status,task_run_count,cur_exec_start) values(?,?,?,10,1,now())", ENT, busy, "TESTTASK");
        RuntimeException ex = assertThrows(RuntimeException.class, () -> mgr.exec(twoSteps(busy)));
        assertTrue(ex.getMessage().contains("任务正在执行中"));
        assertEquals(0, runs(busy, "a"));
        jdbc.update("update task_list set cur_exec_start=now() - interval 61 minute where ent_id=? and task_key=?", ENT, busy);
        assertTrue(mgr.exec(twoSteps(busy)).isSuccess());
        assertEquals(1, runs(busy, "a"));
        assertEquals(2, row(busy).get("task_run_count"));

        // 找不到步骤执行器: 任务失败
        String nohandle = newKey("nohandle");
        TaskContext ctx = mgr.create(ENT, "TESTTASK", "t", "TEST", nohandle, "2024-05-01");
        ctx.addStep("x", "noSuchStepHandle");
        assertFalse(mgr.exec(ctx).isSuccess());
        assertEquals(110, row(nohandle).get("task_status"));
        assertTrue(((String) row(nohandle).get("task_msg")).contains("noSuchStepHandle"));

        // 没有步骤: 任务失败
        TaskContext empty = mgr.create(ENT, "TESTTASK", "t", "TEST", newKey("empty"), "2024-05-01");
        assertTrue(mgr.exec(empty).getMsg().contains("没有要执行的步骤"));

        // 查询任务结果: 按 task_key 读回实体
        TaskResult q = mgr.queryTaskResult(twoSteps(key));
        assertEquals(100, q.getResult().getTaskStatus());
        assertEquals(2, q.getResult().getTaskRunCount());
        assertNull(mgr.queryTaskResult(twoSteps(newKey("none"))));
    }

    @Test
    void submittedTaskThatIsRefusedIsLogged() throws Exception {
        String busy = newKey("busysubmit");
        jdbc.update("insert into task_list(ent_id,task_key,task_code,task_status,task_run_count,cur_exec_start) values(?,?,?,10,1,now())", ENT, busy, "TESTTASK");
        List<String> logged = new CopyOnWriteArrayList<>();
        TaskLog.setBaseLog(logged::add);
        try {
            TaskManager.getInstance().submit(twoSteps(busy));
            for (int i = 0; i < 50 && logged.stream().noneMatch(m -> m.contains("任务正在执行中")); i++) Thread.sleep(100);
        } finally {
            TaskLog.setBaseLog(null);
        }
        assertTrue(logged.stream().anyMatch(m -> m.contains("任务正在执行中")), logged.toString());
    }
}
