package com.calnotor.ocp.platform;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.util.HgoPayUtils;
import com.calnotor.ocp.common.util.RequestCopy;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.Sequencer;
import com.calnotor.ocp.hgo.rest.AuthTools;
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
