package com.calnotor.ocp.platform;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.datarange.DataRangeServiceImpl;
import com.calnotor.ocp.common.util.HgoPayUtils;
import com.calnotor.ocp.common.util.RequestCopy;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.Sequencer;
import com.calnotor.ocp.hgo.rest.AuthTools;
import com.calnotor.ocp.user.DataRange;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs that call the platform's other services, against the platform stand-in (stubs/platform-data.json). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PlatformServicesTest {

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        registry.add("calnotor.rest.nginx.inside", () -> "127.0.0.1:" + PlatformStandIn.get().port);
        registry.add("calnotor.rest.req.copy.to", () -> "copysrv");
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    JSONObject call(String method, long entId, String extra, Object body) {
        String url = "/rest?method=" + method + "&ent_id=" + entId + extra;
        return JSONObject.parseObject(rest.postForObject(url, JSONObject.toJSONString(body), String.class));
    }

    @Test
    void sequencerGivesNextValuesAndBatches() {
        Sequencer seq = new Sequencer("ORDERSEQ", 20);
        long first = seq.getNext(7);
        assertEquals(first + 1, seq.getNext(7));
        List<Long> batch = seq.getBatch(7, 3);
        assertEquals(List.of(first + 2, first + 3, first + 4), batch);
        assertEquals(1000L, new Sequencer("ORDERSEQ", 20).getNext(8));
    }

    @Test
    void authToolsSignsInAndKeepsTheToken() throws Exception {
        AuthTools auth = AuthTools.getInstance();
        String token = auth.doAuth(true);
        assertNotNull(token);
        int signIns = count("hgo.SignIn");
        assertEquals(token, auth.doAuth(false));
        assertEquals(signIns, count("hgo.SignIn"));
        String renewed = auth.doAuth(true);
        assertNotNull(renewed);
        assertNotEquals(token, renewed);
    }

    @Test
    void requestCopyMirrorsTheRequestToTheConfiguredService() throws Exception {
        RequestCopy.copy("some.bean.copied", new ServiceSession(5L), "{\"k\":\"v1\"}");
        String mirrored = PlatformStandIn.get().awaitCall("some.bean.copied ent_id=5");
        assertNotNull(mirrored);
        assertTrue(mirrored.endsWith("{\"k\":\"v1\"}"));
    }

    @Test
    void userModuleMethodsComeFromThePortal() {
        ServiceResponse signIn = RestClientUtils.getRestUtils().sendRequest(new ServiceSession(1L), "hgo.SignIn", "{\"code\":\"u001\",\"password\":\"p001\"}");
        String token = ((JSONObject) signIn.getData()).getString("token");
        JSONObject r = call("runtime.modulesrivce.getUserModuleMethod", 1, "", JSONObject.parseObject("{\"modulecode\":\"M0101\",\"token\":\"" + token + "\"}"));
        assertEquals("0", r.getString("returncode"));
        assertEquals("Y", r.getJSONObject("data").getString("isworkflow"));
        assertEquals("[{\"name\":\"add\",\"text\":\"新增\"},{\"name\":\"billaudit\",\"text\":\"审核\"}]",
                r.getJSONObject("data").getJSONArray("modulemethod").toJSONString());
    }

    @Test
    void hgoPayVerifiesAndQueriesPaymentsOnThePayService() {
        HgoPayUtils pay = HgoPayUtils.getInstance();
        ServiceSession s = new ServiceSession(1L);
        JSONObject q = JSONObject.parseObject("{\"from\":\"test\"}");
        // gh_state read from the pay attach data, then the order query
        assertTrue(pay.verifyPay(s, "BMAL", "20240001", "BMAL20240001", "wx4200001", null, q));
        assertFalse(pay.verifyPay(s, "BMAL", "20240001", "BMAL20240001", "wx-other", "gh01", q));
        int logged = jdbc.queryForObject("select count(*) from ompwork.order_failure_log where orderno = '20249999'", Integer.class);
        assertFalse(pay.verifyPay(s, "BMAL", "20249999", "BMAL20249999", null, null, q));
        assertEquals(logged + 1, jdbc.queryForObject("select count(*) from ompwork.order_failure_log where orderno = '20249999'", Integer.class));
        ServiceResponse r = pay.queryPay(s, "BMAL", "20240001", null);
        assertEquals("0", r.getReturncode());
        JSONObject data = (JSONObject) r.getData();
        assertEquals("gh01", data.getString("gh_state"));
        assertEquals("wx4200001", data.getString("transaction_id"));
        assertEquals("10000", pay.queryPay(s, "BMAL", "20240001", "gh-wrong").getReturncode());
    }

    // ---------------- data ranges of posts ----------------

    static final String DR = "com.calnotor.ocm.system.datarange.";

    void dataRangeConfig(String... tableAndWhere) {
        jdbc.update("delete from datarangeconfig");
        for (int i = 0; i < tableAndWhere.length; i += 2) {
            jdbc.update("insert into datarangeconfig (tablename, wherestr) values (?, ?)", tableAndWhere[i], tableAndWhere[i + 1]);
        }
        CacheUtils.getCacheUtils().deleteBatch("OCP:DataRangeServiceImpl");
    }

    JSONObject ranges(long postid, String tablename) {
        JSONObject body = tablename == null ? new JSONObject() : JSONObject.parseObject("{\"tablename\":\"" + tablename + "\"}");
        JSONObject r = call(DR + "get", 1, "&postid=" + postid, body);
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        JSONObject byTable = new JSONObject(true);
        for (Object o : r.getJSONArray("data")) byTable.put(((JSONObject) o).getString("tablename"), ((JSONObject) o).getString("wherestr"));
        return byTable;
    }

    void postData(String postid, String... codes) {
        jdbc.update("delete from postdatarangedata where entid = 1 and postid = ?", postid);
        for (String c : codes) {
            jdbc.update("insert into postdatarangedata (entid, postid, drkey, dataid, datacode, isall) values (1, ?, 'mktid', ?, ?, 'N')", postid, c, c);
        }
    }

    @Test
    void dataRangeCreateStoresCachesAndBuildsTheConditions() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>", "e_stock", "<catid>catcode</catid> and <mktid>shopcode</mktid>");
        JSONObject r = call(DR + "create", 1, "", JSONObject.parseObject(
                "{\"datarange_id\":\"201\",\"mkt_range\":[{\"dataid\":\"11\",\"datacode\":\"S11\"},{\"dataid\":\"12\",\"datacode\":\"S12\"}]}"));
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        assertEquals(2, jdbc.queryForObject("select count(*) from postdatarangedata where entid = 1 and postid = '201' and drkey = 'mktid'", Integer.class));
        assertEquals("shopcode in ('S11','S12')", jdbc.queryForObject(
                "select wherestr from datarange where entid = 1 and postid = '201' and tablename = 'e_sales'", String.class));
        @SuppressWarnings("unchecked")
        List<DataRange> cached = (List<DataRange>) CacheUtils.getCacheUtils().getData("OCP:DR:1:201");
        assertEquals(2, cached.size());
    }

    @Test
    void dataRangeGetReadsThePostsConditions() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>", "e_stock", "<catid>catcode</catid> and <mktid>shopcode</mktid>");
        call(DR + "create", 1, "", JSONObject.parseObject("{\"datarange_id\":\"202\",\"mkt_range\":[{\"dataid\":\"13\",\"datacode\":\"S13\"}]}"));
        JSONObject all = ranges(202, null);
        assertEquals("shopcode in ('S13')", all.getString("e_sales"));
        assertEquals(" 1=2  and shopcode in ('S13')", all.getString("e_stock"));
        assertEquals(List.of("e_stock"), List.copyOf(ranges(202, "e_stock").keySet()));
        assertTrue(ranges(299, null).isEmpty());
    }

    @Test
    void dataRangeRefreshRebuildsFromThePostsData() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>");
        postData("203", "S21", "S22");
        assertEquals("0", call(DR + "refresh", 1, "", JSONObject.parseObject("{\"postid\":\"203\"}")).getString("returncode"));
        assertEquals("shopcode in ('S21','S22')", ranges(203, null).getString("e_sales"));
        postData("203", "S22");
        call(DR + "refresh", 1, "", JSONObject.parseObject("{\"postid\":\"203\"}"));
        assertEquals("shopcode in ('S22')", ranges(203, null).getString("e_sales"));
        postData("203", "all");  // no restriction left: the cached conditions go as well
        call(DR + "refresh", 1, "", JSONObject.parseObject("{\"postid\":\"203\"}"));
        assertTrue(DataRangeServiceImpl.getInstance().getDataRange(1, "203").isEmpty());
    }

    @Test
    void dataRangeCreateallBuildsEveryPortalPostFromItsShops() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>");
        JSONObject r = call(DR + "createall", 1, "", new JSONObject());
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        assertEquals("shopcode in ('S11','S12')", ranges(101, null).getString("e_sales"));
        assertEquals("shopcode in ('S13')", ranges(102, null).getString("e_sales"));
    }

    @Test
    void dataRangeCreateallWithARangeidBuildsOnlyThatPost() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>");
        postData("101", "S99");
        postData("102", "S99");
        JSONObject r = call(DR + "createall", 1, "", JSONObject.parseObject("{\"rangeid\":\"101\"}"));
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        assertEquals(List.of("S11", "S12"), jdbc.queryForList(
                "select datacode from postdatarangedata where entid = 1 and postid = '101' order by datacode", String.class));
        assertEquals(List.of("S99"), jdbc.queryForList(
                "select datacode from postdatarangedata where entid = 1 and postid = '102'", String.class));
    }

    @Test
    void dataRangeRefreshallRebuildsEveryPortalPostAndDropsTheCachedConfig() {
        dataRangeConfig("e_sales", "<mktid>shopcode</mktid>");
        postData("101", "S11");
        postData("102", "S13", "S14");
        call(DR + "refresh", 1, "", JSONObject.parseObject("{\"postid\":\"101\"}"));  // the table config is cached now
        jdbc.update("insert into datarangeconfig (tablename, wherestr) values ('e_orders', '<mktid>mkt</mktid>')");
        JSONObject r = call(DR + "refreshall", 1, "", new JSONObject());
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        assertEquals("shopcode in ('S11')", ranges(101, null).getString("e_sales"));
        JSONObject post102 = ranges(102, null);
        assertEquals("shopcode in ('S13','S14')", post102.getString("e_sales"));
        assertEquals("mkt in ('S13','S14')", post102.getString("e_orders"));
    }

    @Test
    void failuresComeBackAsFailureResponses() throws Exception {
        RestClientUtils client = RestClientUtils.getRestUtils();
        // a failure answer of the remote service is passed on
        ServiceResponse r = client.sendRequest(new ServiceSession(1L), "hgo.SignIn", "{\"code\":\"u001\",\"password\":\"wrong\"}");
        assertEquals("10001", r.getReturncode());
        assertNull(signInWithWrongPassword());
        // an unreachable service
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        r = client.sendRequest(1L, "http://127.0.0.1:" + closed + "/rest?method=x.y", "{}");
        assertEquals("50004", r.getReturncode());
        assertTrue(r.getReturndesc().contains("unreachable"));
        // a method no service answers, and a process key without its own address
        assertEquals("50002", client.sendRequest(new ServiceSession(1L), "nosuch.bean.run", "{}").getReturncode());
        assertEquals("", client.queryServiceURI("mss.bpm.submit.BPM1001"));
        assertTrue(client.queryServiceURI("omw.pay.orderquery").endsWith("/omw/rest?method=omw.pay.orderquery"));
        // the callers turn the failures into theirs
        RuntimeException e = assertThrows(RuntimeException.class, () -> new Sequencer("", 20).getNext(1));
        assertTrue(e.getMessage().contains("生成seq出错"));
        JSONObject j = call("runtime.modulesrivce.getUserModuleMethod", 1, "", JSONObject.parseObject("{\"modulecode\":\"M0101\",\"token\":\"expired\"}"));
        assertEquals("10001", j.getString("returncode"));
    }

    private String signInWithWrongPassword() throws Exception {
        AuthTools wrong = new AuthTools();
        wrong.setCode("u001");
        wrong.setPassword("wrong");
        return wrong.doAuth(true);
    }

    private int count(String method) {
        return (int) PlatformStandIn.get().calls().stream().filter(c -> c.startsWith(method + " ")).count();
    }
}
