package com.calnotor.ocp.common;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.util.JdbcConstants;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.OperSearchRuleDecBean;
import com.calnotor.ocp.common.exception.TransformClass;
import com.calnotor.ocp.common.filter.ExportMysqlTableAliasVisitor;
import com.calnotor.ocp.common.filter.OperSearchRuleDecServiceImpl;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.util.KeyGen;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.ocp.common.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RestOfFirstCommitTest {

    @Autowired
    GlobRuleSrv globrulesrv;

    @Test
    void keyGenHandsOutNumbersPerTenantInOrderWithoutRepeatsAcrossThreads() throws Exception {
        KeyGen keyGen = new KeyGen("kg" + System.nanoTime(), 5, globrulesrv);
        Set<Long> all = new ConcurrentSkipListSet<>();
        List<Thread> threads = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                long prev = 0;
                for (int i = 0; i < 25; i++) {
                    long next = keyGen.getNext(1L);
                    if (next <= prev || !all.add(next)) errors.add(new AssertionError("repeat or out of order: " + next));
                    prev = next;
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) t.join();
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals(100, all.size());
        assertEquals(100L, ((TreeSet<Long>) new TreeSet<>(all)).last());
        assertEquals(1L, keyGen.getNext(2L));
    }

    @Test
    void keyGenUsesTheThreadsBatchOnlyForTheTenantItWasTakenFor() {
        KeyGen keyGen = new KeyGen("kb" + System.nanoTime(), 5, globrulesrv);
        keyGen.getbatch(11L, 2);
        assertEquals(1L, keyGen.getNext(11L));
        assertEquals(1L, keyGen.getNext(12L));
        assertEquals(2L, keyGen.getNext(11L));
    }

    @Test
    void keyGenBatchOfOneRuleDoesNotNumberAnotherRule() {
        KeyGen a = new KeyGen("ka" + System.nanoTime(), 5, globrulesrv);
        KeyGen b = new KeyGen("kc" + System.nanoTime(), 5, globrulesrv);
        assertEquals(1L, a.getNext(21L));
        a.getbatch(21L, 2);
        assertEquals(1L, b.getNext(21L));
        assertEquals(6L, a.getNext(21L));
    }

    @Test
    void uuidStartsFromAJarAndKeepsIdsDistinctWhenTheClockMovesBack() throws Exception {
        // from a packaged jar there is no root resource
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL jar = JSONObject.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader jarOnly = new URLClassLoader(new URL[]{jar}, null)) {
            Thread.currentThread().setContextClassLoader(jarOnly);
            assertNotNull(UUID.getPath());
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
        // the last id was made an hour ahead of the clock
        UUID.getId("ftest");
        Object worker = UUID.getInstance().getWorkerId();
        Field last = worker.getClass().getDeclaredField("lastTimestamp");
        last.setAccessible(true);
        last.setLong(worker, System.currentTimeMillis() + 3_600_000L);
        Method value = worker.getClass().getMethod("value");
        value.setAccessible(true);
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < 300; i++) ids.add(value.invoke(worker));
        assertEquals(300, ids.size());
    }

    @Test
    void transformTurnsSimplifiedIntoTraditional() {
        assertEquals("使用者狀態為啟動", TransformClass.transform("用户状态为激活", 1));
        assertEquals("用户状态", TransformClass.transform("用户状态", 0));
    }

    @Test
    void cachedRuleOfAPostRewritesTheTableIntoTheFilteredSubQuery() {
        JSONObject rule = new JSONObject();
        rule.put("osrowner", "ompwork");
        rule.put("osrtabname", "orders");
        rule.put("osrrule", "deptcode = 'D1'");
        JSONArray rules = new JSONArray();
        rules.add(rule);
        CacheUtils.getCacheUtils().putData("opersearchruledec:post77", rules.toJSONString(), 60);

        List<OperSearchRuleDecBean> list = new OperSearchRuleDecServiceImpl().getOperSearchRuleDec("post77");
        assertEquals(1, list.size());
        ExportMysqlTableAliasVisitor visitor = new ExportMysqlTableAliasVisitor();
        visitor.set(list);
        try {
            SQLStatement stmt = SQLUtils.parseStatements("select o.billno from ompwork.orders o, items i", JdbcConstants.MYSQL).get(0);
            stmt.accept(visitor);
            String sql = SQLUtils.toMySqlString(stmt).replaceAll("\\s+", " ");
            assertTrue(sql.contains("FROM ( SELECT * FROM ompwork.orders _datarangetmptable WHERE deptcode = 'D1' ) o"), sql);
            assertTrue(sql.contains(", items i"), sql);
        } finally {
            visitor.remove();
            CacheUtils.getCacheUtils().deleteData("opersearchruledec:post77");
        }
        assertTrue(new OperSearchRuleDecServiceImpl().getOperSearchRuleDec("post77").isEmpty());
    }

    @Test
    void promotionScopeItemWithoutCodeModeSerializesWithTheOtherKey() {
        assertEquals("F", ((JSONObject) JSON.toJSON(new EvtScopeItemBean())).getString("cstr3"));
    }
}
