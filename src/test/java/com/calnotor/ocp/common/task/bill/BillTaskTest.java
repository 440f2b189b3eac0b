package com.calnotor.ocp.common.task.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.task.StepContext;
import com.calnotor.ocp.common.task.StepHandle;
import com.calnotor.ocp.common.task.TaskResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

import java.math.BigDecimal;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 单据任务: entrance 提交审核任务, 任务结束回调 taskExecAft, 按任务结果把单据置为 Y(成功) 或 E(失败) 并回写备注
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BillTaskTest {

    static final long ENT = 902;
    static final String TABLE = "test_task_bill";

    /** 调用方的单据任务服务: 审核步骤要求单据金额大于0 */
    static class TestBillTask extends BillTaskBase {
        JdbcTemplate jdbc;
        TestBillTask(JdbcTemplate jdbc) { this.jdbc = jdbc; }

        @Override
        public StepHandle createStepHandle(BillKeyParam keyparam) {
            return new StepHandle() {
                public TaskResult exec(StepContext ctx) {
                    BigDecimal amount = jdbc.queryForObject("select amount from " + keyparam.getHdtable() + " where ent_id=? and billno=?",
                            BigDecimal.class, keyparam.getEnt_id(), keyparam.getBillno());
                    if (amount.signum() <= 0) return TaskResult.error(ctx.getMsgKey(), "金额必须大于0");
                    return TaskResult.success(ctx.getMsgKey(), "审核通过", System.currentTimeMillis());
                }
                public String getStepCode() { return "audit"; }
            };
        }
    }

    @TestConfiguration
    static class Bills {
        @Bean("test.billtask") TestBillTask testBillTask(JdbcTemplate jdbc) { return new TestBillTask(jdbc); }
    }

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TestRestTemplate rest;
    @LocalServerPort
    int port;

    @BeforeEach
    void billTable() {
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (ent_id BIGINT NOT NULL, billno VARCHAR(64) NOT NULL, billstatus VARCHAR(4),"
                + " memo VARCHAR(255), amount DECIMAL(12,2), ph_timestamp DATETIME, PRIMARY KEY (ent_id, billno))");
    }

    String newBill(String amount, String memo) {
        String billno = "TB" + System.nanoTime();
        jdbc.update("insert into " + TABLE + "(ent_id,billno,billstatus,memo,amount) values(?,?,'W',?,?)", ENT, billno, memo, new BigDecimal(amount));
        return billno;
    }

    JSONObject param(String billno) {
        JSONObject p = new JSONObject();
        p.put("billmoduleid", "TESTBILL");
        p.put("billno", billno);
        p.put("hdtable", TABLE);
        p.put("dbsource", "StorageOperation");
        p.put("memofiled", "memo");
        p.put("notifyurl", "http://127.0.0.1:" + port + "/rest?method=test.billtask.taskExecAft");
        return p;
    }

    JSONObject call(String method, JSONObject body) {
        return JSONObject.parseObject(rest.postForObject("/rest?method=" + method + "&ent_id=" + ENT, body.toJSONString(), String.class));
    }

    Map<String, Object> waitStatus(String billno) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Map<String, Object> bill = jdbc.queryForMap("select * from " + TABLE + " where ent_id=? and billno=?", ENT, billno);
            if (!"W".equals(bill.get("billstatus"))) return bill;
            Thread.sleep(100);
        }
        fail("bill " + billno + " stayed W");
        return null;
    }

    @Test
    void billTaskSetsStatusAndMemoThroughTheCallback() throws Exception {
        // 成功: Y, 备注去掉上次的错误信息
        String ok = newBill("10", "加急##上次审核错误");
        assertEquals("0", call("test.billtask.entrance", param(ok)).getString("returncode"));
        Map<String, Object> bill = waitStatus(ok);
        assertEquals("Y", bill.get("billstatus"));
        assertEquals("加急", bill.get("memo"));
        assertNotNull(bill.get("ph_timestamp"));

        // 失败: E, 备注接上任务的错误信息
        String bad = newBill("-1", "加急");
        assertEquals("0", call("test.billtask.entrance", param(bad)).getString("returncode"));
        bill = waitStatus(bad);
        assertEquals("E", bill.get("billstatus"));
        String memo = (String) bill.get("memo");
        assertTrue(memo.startsWith("加急##[" + bad + "] 单据审核错误!"), memo);
        assertTrue(memo.contains("金额必须大于0"), memo);

        // 任务尚未执行: taskExecAft 不改单据
        String waiting = newBill("5", "");
        JSONObject notify = new JSONObject();
        notify.put("resultcode", "0");
        notify.put("data", param(waiting).toJSONString());
        assertEquals("0", call("test.billtask.taskExecAft", notify).getString("returncode"));
        assertEquals("W", jdbc.queryForObject("select billstatus from " + TABLE + " where billno=?", String.class, waiting));

        // 没有定义任务步骤的单据任务服务: 报错, 不提交
        JSONObject p = param(waiting);
        p.put("ent_id", ENT);
        ServiceException ex = assertThrows(ServiceException.class, () -> new BillTaskBase().entrance(null, p));
        assertTrue(ex.getMessage().contains("未定义任务步骤"), ex.getMessage());
    }

    @Test
    void withoutAMemoFieldTheMemoColumnTakesTheMessage() throws Exception {
        String bad = newBill("-1", "加急");
        JSONObject p = param(bad);
        p.remove("memofiled");
        // a task result without its task entity: the task is still running, the bill stays as it is
        p.put("ent_id", ENT);
        new BillTaskBase().doTaskExecAft(null, BillKeyParam.getInstance(null, p), TaskResult.success("k", "running", 0), "");

        assertEquals("0", call("test.billtask.entrance", p).getString("returncode"));
        String memo = (String) waitStatus(bad).get("memo");
        assertTrue(memo.startsWith("加急##[" + bad + "] 单据审核错误!"), memo);
    }
}
