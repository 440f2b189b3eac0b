package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillTestBeans.TestBill;
import com.calnotor.ocp.common.billservice.BillTestBeans.TestBillSrv;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.platform.PlatformStandIn;
import com.calnotor.stubs.voucher.VoucherServiceStub;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The bill service jobs through /rest, on a bill type the test declares the way a caller does (bill head dtbill with
 * slave dtbilldet, module DT1, service "dtbillsrv"); BPM and mall messages on the platform stand-in, vouchers on the
 * mss.base.voucher stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BillServiceTest {

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        registry.add("calnotor.rest.nginx.inside", () -> "127.0.0.1:" + PlatformStandIn.get().port);
    }

    static final long ENT = 77;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    VoucherServiceStub vouchers;
    @Autowired
    TestBillSrv dtbillsrv;

    @BeforeEach
    void tables() {
        jdbc.execute("create table if not exists dtbill (ph_key bigint primary key, ent_id bigint, ph_timestamp datetime,"
                + " billno varchar(64), billsgno varchar(64), billmoduleid varchar(32), billstatus varchar(4),"
                + " inputer varchar(64), inputer_name varchar(128), inputdate datetime, auditor varchar(64), auditor_name varchar(128),"
                + " auditdate datetime, canceler varchar(64), canceler_name varchar(128), canceldate datetime,"
                + " lastmodby varchar(64), lastmodby_name varchar(128), memo varchar(64))");
        jdbc.execute("create table if not exists dtbilldet (ph_key bigint primary key, ent_id bigint, billno varchar(64), item varchar(32), qty bigint)");
        jdbc.execute("delete from dtbill");
        jdbc.execute("delete from dtbilldet");
        jdbc.update("delete from billoperlog where billmoduleid='DT1'");
        // the sequence goes on over tests and runs: bill numbers stay unique, also on the platform stand-in
        jdbc.update("insert ignore into globrule (ent_id, ruleid, ruledef, rulesyslen) values (?, 'billno', '#MODULEID|#DAY|#SEQ', 15)", ENT);
        jdbc.update("delete from billmain where modeid='DT1'");
        jdbc.update("insert into billmain (modeid, billname, billisworkflow) values ('DT1', 'test bill', 'Y|DTPROC')");
    }

    JSONObject call(String method, String user, Object body) {
        String s = body instanceof String ? (String) body : JSONObject.toJSONString(body);
        String url = "/rest?method=" + method + "&ent_id=" + ENT + "&user_code=" + user + "&user_name=N" + user;
        return JSONObject.parseObject(rest.postForObject(url, s, String.class));
    }

    JSONObject ok(String method, String user, Object body) {
        JSONObject r = call(method, user, body);
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        return r;
    }

    JSONObject bill(String billno) {
        return JSONObject.parseObject(JSONObject.toJSONString(jdbc.queryForMap("select * from dtbill where billno=?", billno)));
    }

    String status(String billno) {
        return jdbc.queryForObject("select billstatus from dtbill where billno=?", String.class, billno);
    }

    List<String> operations(String billno) {
        return jdbc.queryForList("select operate from billoperlog where billno=? order by operdate, ph_key", String.class, billno);
    }

    /** notices of the bill in the platform's public database (stand-in stubs/db/dbusrpub.sql) */
    List<String> notices(String billno) {
        return jdbc.queryForList("select userid from DBUSRPUB.notification where billno=? order by userid", String.class, billno);
    }

    /** a new bill (status N) saved through the service, with two detail rows; its bill number */
    String newBill(String memo) {
        JSONArray r = ok("dtbillsrv.save", "u1", "[{\"flag\":\"I\",\"billmoduleid\":\"DT1\",\"billstatus\":\"N\",\"memo\":\"" + memo
                + "\",\"details\":[{\"item\":\"x\",\"qty\":1},{\"item\":\"y\",\"qty\":2}]}]").getJSONArray("data");
        long id = r.getJSONObject(0).getLongValue("ph_key");
        return jdbc.queryForObject("select billno from dtbill where ph_key=?", String.class, id);
    }

    JSONObject billno(String billno) {
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        return json;
    }

    /** a new bill saved under the given bill number, with two detail rows */
    String savedAs(String no) {
        JSONObject b = JSONObject.parseObject("{\"flag\":\"I\",\"billmoduleid\":\"DT1\",\"billstatus\":\"N\",\"memo\":\"m\","
                + "\"details\":[{\"item\":\"x\",\"qty\":1},{\"item\":\"y\",\"qty\":2}]}");
        b.put("billno", no);
        ok("dtbillsrv.save", "u1", List.of(b));
        return no;
    }

    String submitted(String memo) {
        String no = newBill(memo);
        ok("dtbillsrv.billsubmit", "u1", billno(no));
        return no;
    }

    final String day = new SimpleDateFormat("yyMMdd").format(new Date());

    // ---------------- one test per job ----------------

    @Test
    void applybillnoGivesNumbersByTheModuleRule() {
        String one = ok("bill.common.applybillno", "u1", "{\"moduleid\":\"DT1\"}").getJSONObject("data").getString("billno");
        assertTrue(one.matches("DT1" + day + "\\d{6}"), one);
        JSONArray three = ok("bill.common.applybillno", "u1", "{\"moduleid\":\"DT1\",\"count\":3}").getJSONObject("data").getJSONArray("billno");
        long seq = Long.parseLong(one.substring(9));
        for (int i = 0; i < 3; i++) assertEquals(String.format("DT1%s%06d", day, seq + 1 + i), three.getString(i));
        assertEquals("50000", call("bill.common.applybillno", "u1", "{\"count\":2}").getString("returncode"));
    }

    @Test
    void saveNumbersTheBillAndWritesItsDetails() {
        String no = newBill("m");
        assertTrue(no.startsWith("DT1" + day), no);
        JSONObject b = bill(no);
        assertEquals("N", b.getString("billstatus"));
        assertEquals("u1", b.getString("inputer"));
        assertEquals(no, b.getString("billsgno"));
        assertEquals(2, jdbc.queryForObject("select count(*) from dtbilldet where billno=?", Integer.class, no));
        assertEquals(List.of("新增"), operations(no));
    }

    @Test
    void getReadsTheBill() {
        String no = newBill("m");
        JSONObject got = ok("dtbillsrv.get", "u1", billno(no)).getJSONObject("data").getJSONObject("dtbill");
        assertEquals(no, got.getString("billno"));
        assertEquals("m", got.getString("memo"));
        assertEquals("10003", call("dtbillsrv.get", "u1", billno("NOSUCH")).getString("returncode"));
    }

    @Test
    void getslaveListsTheDetailRows() {
        String no = newBill("m");
        JSONObject q = billno(no);
        q.put("slave", "details");
        JSONObject data = ok("dtbillsrv.getslave", "u1", q).getJSONObject("data");
        assertEquals(2, data.getJSONArray("details").size());
        assertEquals("2", data.getString("total_results"));
    }

    @Test
    void findBillAnswersTheBillObject() {
        String no = newBill("found");
        JSONObject data = ok("dtbillsrv.findBill", "u1", billno(no)).getJSONObject("data");
        assertEquals(no, data.getString("billno"));
        assertEquals("found", data.getString("memo"));
    }

    @Test
    void billauditSetsAuditorLogsMakesAVoucherAndSendsTheEvent() throws Exception {
        String no = newBill("m");
        ok("dtbillsrv.billaudit", "aud", billno(no));
        JSONObject b = bill(no);
        assertEquals("Y", b.getString("billstatus"));
        assertEquals("aud", b.getString("auditor"));
        assertEquals("[aud]Naud", b.getString("auditor_name"));
        assertNotNull(b.get("auditdate"));
        assertEquals(List.of("新增", "审核"), operations(no));
        List<JSONObject> made = vouchers.getVouchers(no);
        assertEquals(1, made.size());
        assertEquals("BillAudit", made.get(0).getString("siteid"));
        assertEquals("DT1", made.get(0).getString("billkind"));
        assertEquals(ENT, made.get(0).getLongValue("whid"));
        String event = PlatformStandIn.get().awaitCall("mall.message.runtime.eventApi");
        for (int i = 0; i < 50 && (event == null || !event.contains(no)); i++) {
            Thread.sleep(200);
            event = PlatformStandIn.get().calls().stream().filter(c -> c.startsWith("mall.message.runtime.eventApi") && c.contains(no)).findFirst().orElse(null);
        }
        assertNotNull(event, "event message of " + no);
    }

    @Test
    void billcancelTurnsAnAuditedBillCancelled() {
        String no = newBill("m");
        ok("dtbillsrv.billaudit", "aud", billno(no));
        ok("dtbillsrv.billcancel", "can", billno(no));
        JSONObject b = bill(no);
        assertEquals("C", b.getString("billstatus"));
        assertEquals("can", b.getString("canceler"));
        assertEquals(List.of("新增", "审核", "取消"), operations(no));
        assertEquals("BillCancel", vouchers.getVouchers(no).get(1).getString("siteid"));
    }

    @Test
    void billvoidVoidsAnAuditedBill() {
        String no = newBill("m");
        ok("dtbillsrv.billaudit", "aud", billno(no));
        ok("dtbillsrv.billvoid", "voi", billno(no));
        JSONObject b = bill(no);
        assertEquals("C", b.getString("billstatus"));
        assertEquals("voi", b.getString("canceler"));
        assertEquals(List.of("新增", "审核", "作废"), operations(no));
        assertEquals("BillVoid", vouchers.getVouchers(no).get(1).getString("siteid"));
    }

    @Test
    void billsubmitStartsTheProcess() throws Exception {
        String no = submitted("m");
        assertEquals("S", status(no));
        assertEquals(List.of("新增", "提交"), operations(no));
        String call = PlatformStandIn.get().awaitCall("mss.bpm.submit");
        assertNotNull(call);
        JSONObject task = ok("dtbillsrv.gettask", "u1", billno(no)).getJSONObject("data");
        assertEquals("DTPROC", task.getString("processdefkey"));
        assertEquals("a001", task.getString("approver"));
    }

    @Test
    void billapprovalMovesThroughTheApproversAndTheLastAuditsTheBill() {
        String no = submitted("m");
        ok("dtbillsrv.billapproval", "a001", "{\"billno\":\"" + no + "\",\"comment\":\"ok1\"}");
        assertEquals("A", status(no));
        ok("dtbillsrv.billapproval", "a002", "{\"billno\":\"" + no + "\",\"comment\":\"ok2\"}");
        JSONObject b = bill(no);
        assertEquals("Y", b.getString("billstatus"));
        assertEquals("a002", b.getString("auditor"));
        assertEquals(List.of("新增", "提交", "审批", "审批"), operations(no));
        assertEquals("BillAudit", vouchers.getVouchers(no).get(0).getString("siteid"));
        assertEquals(List.of("u1"), notices(no), "the submitter's notice");
    }

    @Test
    void billrejectRejectsTheBill() {
        String no = submitted("m");
        ok("dtbillsrv.billreject", "a001", "{\"billno\":\"" + no + "\",\"comment\":\"no\"}");
        assertEquals("R", status(no));
        assertTrue(operations(no).contains("驳回"));
        assertEquals(List.of("u1"), notices(no), "the submitter's notice");
    }

    @Test
    void billrepealTakesTheBillBackToNew() {
        String no = submitted("m");
        ok("dtbillsrv.billrepeal", "u1", billno(no));
        assertEquals("N", status(no));
        assertTrue(operations(no).contains("撤销"));
        ok("dtbillsrv.billsubmit", "u1", billno(no));
        assertEquals("S", status(no));
    }

    @Test
    void billaddtaskAddsAnApproverAfterTheCurrentOne() {
        String no = submitted("m");
        ok("dtbillsrv.billaddtask", "a001", "{\"billno\":\"" + no + "\",\"addTaskInfo\":\"a003\"}");
        assertEquals("A", status(no));
        assertEquals("a003", ok("dtbillsrv.gettask", "u1", billno(no)).getJSONObject("data").getString("approver"));
    }

    @Test
    void gettaskAnswersTheCurrentTask() {
        String no = submitted("m");
        JSONObject task = ok("dtbillsrv.gettask", "u1", billno(no)).getJSONObject("data");
        assertEquals(no, task.getString("billno"));
        assertEquals("S", task.getString("billstatus"));
        assertEquals(2, task.getJSONArray("tasks").size());
    }

    @Test
    void sheetAuditLogListsTheStepsOfTheBill() {
        String no = submitted("m");
        ok("dtbillsrv.billapproval", "a001", "{\"billno\":\"" + no + "\",\"comment\":\"fine\"}");
        JSONArray log = ok("dtbillsrv.sheetAuditLog", "u1", "{\"billid\":\"" + no + "\"}").getJSONArray("data");
        assertEquals(2, log.size());
        assertEquals("submit", log.getJSONObject(0).getString("action"));
        assertEquals("fine", log.getJSONObject(1).getString("comment"));
    }

    @Test
    void getProcessListAnswersTheProcessesOfTheBill() {
        String no = submitted("m");
        JSONArray list = ok("dtbillsrv.getProcessList", "u1", billno(no)).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals("u1", list.getJSONObject(0).getString("starter"));
    }

    @Test
    void getTaskByStarterApproverAndCcFindTheProcess() {
        String no = newBill("m");
        ok("dtbillsrv.billsubmit", "u7", "{\"billno\":\"" + no + "\",\"cc\":[\"c9\"]}");
        assertTrue(ok("dtbillsrv.getTaskByStarter", "u7", "{}").getJSONArray("data").toJSONString().contains(no));
        assertTrue(ok("dtbillsrv.getTaskByApprover", "a001", "{}").getJSONArray("data").toJSONString().contains(no));
        assertTrue(ok("dtbillsrv.getTaskByCc", "c9", "{}").getJSONArray("data").toJSONString().contains(no));
        assertFalse(ok("dtbillsrv.getTaskByApprover", "a002", "{}").getJSONArray("data").toJSONString().contains(no));
    }

    @Test
    void billsaveandsubmitSavesAndSubmitsOrDeletesTheBillAgain() {
        JSONObject data = ok("dtbillsrv.billsaveandsubmit", "u1", "{\"billmoduleid\":\"DT1\",\"billstatus\":\"N\",\"memo\":\"m\"}").getJSONObject("data");
        String no = data.getString("billno");
        assertEquals("S", status(no));

        JSONObject r = call("dtbillsrv.billsaveandsubmit", "u1", "{\"billmoduleid\":\"DT1\",\"billstatus\":\"N\",\"memo\":\"refuse\"}");
        assertEquals("10000", r.getString("returncode"));
        assertTrue(r.getString("returndesc").contains("预审不通过"), r.getString("returndesc"));
        assertEquals(0, jdbc.queryForObject("select count(*) from dtbill where memo='refuse'", Integer.class));
    }

    @Test
    void billsubmitforthirdPassesThePlatformCheckAndSubmitsTheBill() {
        String no = newBill("m");
        ok("dtbillsrv.billsubmitforthird", "u1", billno(no));
        assertEquals("S", status(no));
        assertEquals(1, jdbc.queryForObject("select count(*) from DBUSRPUB.billapprove where billno=?", Integer.class, no));
    }

    @Test
    void sendmsgNotifiesTheApproversOfTheBillsStore() {
        jdbc.update("update billmain set billmktcol='memo', billissendmsg='Y' where modeid='DT1'");
        jdbc.update("delete from DBUSRPUB.billauditor where muid='MKT77'");
        jdbc.update("insert into DBUSRPUB.billauditor values ('MKT77','DT1','p1','a001'), ('MKT77','DT1','p2','a002'), ('MKT77','DX9','p3','a003')");
        String no = newBill("MKT77");
        dtbillsrv.sendmsg(bill(no).toJavaObject(BillTestBeans.TestBill.class));
        assertEquals(List.of("a001", "a002"), notices(no));
    }

    @Test
    void everyOperationLogRowCarriesTheBillKey() {
        String no = submitted("m");
        ok("dtbillsrv.billrepeal", "u1", billno(no));
        long key = bill(no).getLongValue("ph_key");
        assertEquals(List.of(key, key, key), jdbc.queryForList("select billkey from billoperlog where billno=? order by operdate, ph_key", Long.class, no));
    }

    @Test
    void billapproveforthirdAuditsOnTheLastApproval() {
        String no = newBill("m");
        jdbc.update("update dtbill set billstatus='S' where billno=?", no);
        ok("dtbillsrv.billapproveforthird", "t0", billno(no));
        assertEquals("A", status(no));
        ok("dtbillsrv.billapproveforthird", "t1", "{\"billno\":\"" + no + "\",\"billislast\":\"N\"}");
        assertEquals("A", status(no));
        ok("dtbillsrv.billapproveforthird", "t2", "{\"billno\":\"" + no + "\",\"billislast\":\"Y\"}");
        assertEquals("Y", status(no));
        assertEquals("t2", bill(no).getString("auditor"));
    }

    @Test
    void theBillNumberReachesThePlatformCheckAsItIs() {
        String no = savedAs("DT1\\" + System.nanoTime());
        ok("dtbillsrv.billsubmitforthird", "u1", billno(no));
        assertEquals(1, jdbc.queryForObject("select count(*) from DBUSRPUB.billapprove where billno=?", Integer.class, no));
    }

    @Test
    void theRemoteWorkflowSheetReadsTheBillAndKeepsAFreshToken() throws Exception {
        jdbc.execute("create database if not exists dbusrpub");
        jdbc.execute("create table if not exists dbusrpub.workflagtable (billmoduleid varchar(32), rowno int, colname varchar(32), colsql varchar(255))");
        jdbc.execute("create table if not exists workflagtoken (url varchar(64), `authorization` varchar(64), tokenkey varchar(16), token varchar(64),"
                + " expires_in int, lasttime varchar(14), username varchar(16), password varchar(16), grant_type varchar(16))");
        jdbc.update("delete from dbusrpub.workflagtable where billmoduleid='DT1'");
        jdbc.update("insert into dbusrpub.workflagtable values ('DT1', 0, null, 'select concat(''\"memo\":\"'', memo, ''\"'') value from dtbill where billno=''{billno}'' and ent_id={ent_id}'),"
                + " ('DT1', 1, 'item', 'select item value from dtbilldet where billno={billno} order by item')");
        jdbc.update("delete from workflagtoken");
        jdbc.update("insert into workflagtoken values ('http://127.0.0.1:9/token', 'Basic x', 'Bearer ', 'T1', 7200, ?, 'u', 'p', 'password')",
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 120000)));
        jdbc.update("update billmain set billisworkflow='Y|WYC' where modeid='DT1'");
        String no = savedAs("DT1'" + System.nanoTime());
        ServiceSession session = new ServiceSession(ENT);
        session.setUser_code("u1");
        session.setUser_name("Nu1");
        Map<String, Object> info = dtbillsrv.getbpminfo(bill(no).toJavaObject(TestBill.class), session, false, "S");
        assertEquals("{\"memo\":\"m\",\"submiter\":\"[u1]Nu1\",\"sheetDetail\":\"[[[item],[x],[y]]]\"}", info.get("sheet"));
        assertEquals("Bearer T1", info.get("auth"), "the token of two minutes ago is good for two hours");
    }

    @Test
    void diffDateCountsAllTheSecondsAlsoAtOnce() throws Exception {
        assertEquals(3725.0, dtbillsrv.DiffDate("20260101010205", "20260101000000"));
        assertTrue(IntStream.range(0, 4000).parallel().allMatch(i -> {
            try {
                return dtbillsrv.DiffDate(String.format("202601%02d000000", 1 + i % 28), "20260101000000") == (i % 28) * 86400;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    // ---------------- status rules and error paths ----------------

    @Test
    void aBillInTheWrongStatusIsRefused() {
        String no = newBill("m");
        assertEquals("10000", call("dtbillsrv.billcancel", "u1", billno(no)).getString("returncode"), "cancel of a new bill");
        assertEquals("10000", call("dtbillsrv.billvoid", "u1", billno(no)).getString("returncode"), "void of a new bill");
        assertEquals("10000", call("dtbillsrv.billapproval", "a001", billno(no)).getString("returncode"), "approval of a bill not submitted");
        ok("dtbillsrv.billaudit", "aud", billno(no));
        assertEquals("10000", call("dtbillsrv.billaudit", "aud", billno(no)).getString("returncode"), "second audit");
        assertEquals("10000", call("dtbillsrv.billsubmit", "u1", billno(no)).getString("returncode"), "submit of an audited bill");
        ok("dtbillsrv.billcancel", "can", billno(no));
        assertEquals("10000", call("dtbillsrv.billcancel", "can", billno(no)).getString("returncode"), "second cancel");
        assertEquals("C", status(no));
        assertEquals(List.of("新增", "审核", "取消"), operations(no));
    }

    @Test
    void aBillChangedSinceItWasReadIsRefused() {
        String no = newBill("m");
        JSONObject read = ok("dtbillsrv.get", "u1", billno(no)).getJSONObject("data").getJSONObject("dtbill");
        jdbc.update("update dtbill set ph_timestamp = date_add(ph_timestamp, interval 1 minute) where billno=?", no);
        JSONObject stale = billno(no);
        stale.put("ph_timestamp", read.get("ph_timestamp"));
        JSONObject r = call("dtbillsrv.billaudit", "aud", stale);
        assertEquals("10000", r.getString("returncode"));
        assertEquals("N", status(no));
        JSONObject fresh = billno(no);
        fresh.put("ph_timestamp", ok("dtbillsrv.get", "u1", billno(no)).getJSONObject("data").getJSONObject("dtbill").get("ph_timestamp"));
        ok("dtbillsrv.billaudit", "aud", fresh);
        assertEquals("Y", status(no));
    }

    @Test
    void missingOrUnknownBillsAreRefused() {
        assertEquals("50000", call("dtbillsrv.billaudit", "aud", "{\"memo\":\"x\"}").getString("returncode"));
        assertEquals("50000", call("dtbillsrv.billsubmit", "u1", "{\"memo\":\"x\"}").getString("returncode"));
        assertEquals("10003", call("dtbillsrv.billaudit", "aud", billno("NOSUCH")).getString("returncode"));
        assertEquals("10003", call("dtbillsrv.billcancel", "aud", billno("NOSUCH")).getString("returncode"));
        assertEquals("10003", call("dtbillsrv.gettask", "u1", billno("NOSUCH")).getString("returncode"));
    }

    @Test
    void anUpdateOfTheBillAsReadRecordsTheUpdatingUser() {
        String no = newBill("m");
        JSONObject b = bill(no);
        ok("dtbillsrv.update", "u2", "{\"ph_key\":" + b.getLongValue("ph_key") + ",\"billno\":\"" + no
                + "\",\"memo\":\"m2\",\"inputer\":\"u1\",\"lastmodby\":\"u1\"}");
        assertEquals("u2", bill(no).getString("lastmodby"));
    }

    @Test
    void aModuleWithoutItsBillmainRowSubmitsAndRepealsFromNew() {
        jdbc.update("delete from billmain where modeid='DT1'");
        String no = submitted("m");
        assertEquals("S", status(no));
        ok("dtbillsrv.billrepeal", "u1", billno(no));
        assertEquals("N", status(no));
    }

    @Test
    void aRefusalOfTheProcessServiceLeavesTheBillAsItWas() {
        String no = submitted("m");
        JSONObject r = call("dtbillsrv.billapproval", "a002", billno(no));
        assertNotEquals("0", r.getString("returncode"), "a002 is not the current approver");
        assertEquals("S", status(no));
        assertEquals(List.of("新增", "提交"), operations(no));
    }

    @Test
    void aRepeatedSubmitWhileTheFirstRunsIsRefused() throws Exception {
        String no = newBill("m");
        TestBillSrv.entered = new CountDownLatch(1);
        TestBillSrv.release = new CountDownLatch(1);
        try {
            CompletableFuture<JSONObject> first = CompletableFuture.supplyAsync(() -> call("dtbillsrv.billsubmit", "u1", billno(no)));
            assertTrue(TestBillSrv.entered.await(30, TimeUnit.SECONDS));
            JSONObject second = call("dtbillsrv.billsubmit", "u1", billno(no));
            assertEquals("10000", second.getString("returncode"));
            assertTrue(second.getString("returndesc").contains("正在处理中"), second.getString("returndesc"));
            TestBillSrv.release.countDown();
            assertEquals("0", first.get(30, TimeUnit.SECONDS).getString("returncode"));
        } finally {
            TestBillSrv.entered = null;
            TestBillSrv.release.countDown();
        }
        assertEquals("S", status(no));
        JSONObject again = call("dtbillsrv.billsubmit", "u1", billno(no));
        assertEquals("10000", again.getString("returncode"));
        assertFalse(again.getString("returndesc").contains("正在处理中"), "the key is released after the first call");
    }

    @Test
    void theSameBillNumberOfAnotherEnterpriseIsNoRepeat() throws Exception {
        String no = newBill("m");
        jdbc.update("insert into dtbill (ph_key, ent_id, billno, billmoduleid, billstatus, inputer) select ph_key + 1, 78, billno, billmoduleid, billstatus, inputer from dtbill where billno=?", no);
        TestBillSrv.entered = new CountDownLatch(2);
        TestBillSrv.release = new CountDownLatch(1);
        try {
            CompletableFuture<JSONObject> first = CompletableFuture.supplyAsync(() -> call("dtbillsrv.billsubmit", "u1", billno(no)));
            CompletableFuture<JSONObject> other = CompletableFuture.supplyAsync(() -> JSONObject.parseObject(rest.postForObject(
                    "/rest?method=dtbillsrv.billsubmit&ent_id=78&user_code=u1", billno(no).toJSONString(), String.class)));
            assertTrue(TestBillSrv.entered.await(30, TimeUnit.SECONDS), "both submits run at once, none refused as a repeat");
            TestBillSrv.release.countDown();
            CompletableFuture.allOf(first, other).get(30, TimeUnit.SECONDS); // (the BPM stand-in takes one process per bill number)
        } finally {
            TestBillSrv.entered = null;
            TestBillSrv.release.countDown();
        }
    }
}
