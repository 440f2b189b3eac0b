package com.calnotor.ocp.common.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.annotation.AutoCacheEvict;
import com.calnotor.ocp.common.annotation.AutoCacheKeyHandle;
import com.calnotor.ocp.common.cache.message.CacheDataChangeEvent;
import com.calnotor.ocp.common.cache.message.RedisMessagePublisher;
import com.calnotor.ocp.common.datarange.DataRangeServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DynamicSwitch;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CacheJobsTest {

    /** a caller's bean exercising the annotation's key options */
    static class Cached {
        final AtomicInteger calls = new AtomicInteger();

        public int calls() { return calls.get(); }

        @AutoCache(KeyArgIndex = 1, KeyName = "code", TimeOut = 60)
        public String byCode(ServiceSession session, JSONObject param) {
            return param.getString("code") + "#" + calls.incrementAndGet();
        }

        @AutoCache(KeyArgIndex = 1, KeyName = "code", TimeOut = 60)
        public String byText(ServiceSession session, Object param) {
            return param + "#" + calls.incrementAndGet();
        }

        @AutoCache(CacheLevel = "MEM", KeyArgIndex = 1, ExpKeys = "user_code", TimeOut = 60)
        public String perUser(ServiceSession session, String id) {
            return id + "#" + calls.incrementAndGet();
        }

        @AutoCache(KeyArgIndex = 0, TimeOut = 60)
        public String nothing(String id) {
            calls.incrementAndGet();
            return null;
        }

        @AutoCache(KeyName = "testCacheKeyHandle", TimeOut = 60)
        public String handled(String id) {
            return id + "#" + calls.incrementAndGet();
        }

        @AutoCacheEvict(ClassName = "Cached", MethodName = "byCode", KeyArgIndex = 1, KeyName = "code")
        public void changeOne(ServiceSession session, JSONObject param) {
        }

        @AutoCacheEvict(ClassName = "Cached", MethodName = "byCode")
        public void changeAll() {
        }
    }

    static final List<CacheDataChangeEvent> EVENTS = new CopyOnWriteArrayList<>();

    @TestConfiguration
    static class Beans {
        @Bean
        Cached cached() { return new Cached(); }

        @Bean("testCacheKeyHandle")
        AutoCacheKeyHandle testCacheKeyHandle() {
            return new AutoCacheKeyHandle() {
                public String getCacheKey(ProceedingJoinPoint point, AutoCache autoCache) {
                    return "FTEST:handle:" + point.getArgs()[0];
                }

                public String getCacheKey(ProceedingJoinPoint point, AutoCacheEvict autoCacheEvict) {
                    return "FTEST:handle:" + point.getArgs()[0];
                }
            };
        }

        @EventListener
        public void onCacheDataChange(CacheDataChangeEvent event) {
            EVENTS.add(event);
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    DataRangeServiceImpl dataRange;

    @Autowired
    @Qualifier("GlobalStorageOperation")
    FMybatisTemplate db;

    @Autowired
    Cached cached;

    @Autowired
    com.jarvis.cache.ICacheManager autoloadCacheManager;

    JSONObject call(String query, String body) {
        return JSONObject.parseObject(rest.postForObject("/rest?" + query, body, String.class));
    }

    void insertDict(long entId, String ddcode) {
        jdbc.update("INSERT INTO dictdetail (ph_key, ent_id, dtcode, ddcode, ddname) VALUES (?, ?, 'FTEST', ?, ?)",
                ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), entId, ddcode, "name " + ddcode);
    }

    @Test
    void getDictDetailMapTwiceReadsTheTableOnce() {
        long entId = ThreadLocalRandom.current().nextLong(1_000_000, 9_000_000);
        try {
            insertDict(entId, "A");
            String q = "method=globalDictUtils.getDictDetailMap&ent_id=" + entId;
            JSONObject first = call(q, "{\"dtcode\":\"FTEST\"}");
            assertEquals("0", first.getString("returncode"), first.toJSONString());
            assertEquals(1, first.getJSONArray("data").size());
            // a row added after the first call is not seen: the second call did not read the table
            insertDict(entId, "B");
            JSONArray second = call(q, "{\"dtcode\":\"FTEST\"}").getJSONArray("data");
            assertEquals(first.getJSONArray("data"), second);
            // another enterprise has its own entry
            assertEquals(0, call("method=globalDictUtils.getDictDetailMap&ent_id=" + (entId + 1),
                    "{\"dtcode\":\"FTEST\"}").getJSONArray("data").size());
            // once the entry is gone the table is read again
            CacheUtils.getCacheUtils().deleteBatch("OCP:GlobalDictUtils:getDictDetailMap:" + entId + ":");
            assertEquals(2, call(q, "{\"dtcode\":\"FTEST\"}").getJSONArray("data").size());
        } finally {
            jdbc.update("DELETE FROM dictdetail WHERE ent_id = ? AND dtcode = 'FTEST'", entId);
            CacheUtils.getCacheUtils().deleteBatch("OCP:GlobalDictUtils:getDictDetailMap:" + entId + ":");
            CacheUtils.getCacheUtils().deleteBatch("OCP:GlobalDictUtils:getDictDetailMap:" + (entId + 1) + ":");
        }
    }

    @Test
    void clearAutoCacheDropsTheDataRangeEntries() {
        String table = "ftest" + System.nanoTime() % 100000;
        try {
            dataRange.clearAutoCache();
            List<Map<String, Object>> config = dataRange.getDataRangeConfig(db);
            List<Map<String, Object>> keys = dataRange.getDataRangeKey(db);
            assertNotNull(CacheUtils.getCacheUtils().getData("OCP:DataRangeServiceImpl:getDataRangeConfig"));
            assertNotNull(CacheUtils.getCacheUtils().getData("OCP:DataRangeServiceImpl:getDataRangeKey"));
            // cached: a table configured now is not seen
            jdbc.update("INSERT INTO datarangeconfig (tablename, wherestr) VALUES (?, '<mktid>shopcode</mktid>')", table);
            assertEquals(config, dataRange.getDataRangeConfig(db));
            dataRange.clearAutoCache();
            assertNull(CacheUtils.getCacheUtils().getData("OCP:DataRangeServiceImpl:getDataRangeConfig"));
            assertNull(CacheUtils.getCacheUtils().getData("OCP:DataRangeServiceImpl:getDataRangeKey"));
            assertEquals(config.size() + 1, dataRange.getDataRangeConfig(db).size());
            assertEquals(keys, dataRange.getDataRangeKey(db));
        } finally {
            jdbc.update("DELETE FROM datarangeconfig WHERE tablename = ?", table);
            dataRange.clearAutoCache();
        }
    }

    @Test
    void dynamicSwitchSetGetDel() {
        String key = "FTEST" + System.nanoTime();
        assertNull(DynamicSwitch.getSwitch(key));
        assertEquals("off", DynamicSwitch.getSwitch(key, "off"));
        DynamicSwitch.setSwitch(key, "on");
        assertEquals("on", DynamicSwitch.getSwitch(key));
        assertEquals("on", DynamicSwitch.getSwitch(key, "off"));
        assertEquals("on", CacheUtils.getRedisUtils().getData("DYN:SWITCH:" + key));
        DynamicSwitch.delSwitch(key);
        assertNull(DynamicSwitch.getSwitch(key));
        assertEquals("off", DynamicSwitch.getSwitch(key, "off"));
    }

    @Test
    void cacheDataChangedReachesSpringListenersAsCacheDataChangeEvent() throws Exception {
        String key = "FTEST:changed:" + System.nanoTime();
        for (int i = 0; i < 20 && EVENTS.stream().noneMatch(e -> key.equals(e.getCacheKey())); i++) {
            RedisMessagePublisher.publish(new CacheDataChangeEvent(key));
            Thread.sleep(500);
        }
        CacheDataChangeEvent event = EVENTS.stream().filter(e -> key.equals(e.getCacheKey())).findFirst().orElse(null);
        assertNotNull(event);
        assertEquals("cache_data_changed", event.getTopic());
    }

    @Test
    void autoCacheKeysLevelsAndEviction() {
        ServiceSession s1 = new ServiceSession(1L);
        s1.setUser_code("u1");
        ServiceSession s2 = new ServiceSession(2L);
        s2.setUser_code("u1");
        cached.changeAll();
        // the key is the named field of the argument, per enterprise
        String a = cached.byCode(s1, new JSONObject().fluentPut("code", "A").fluentPut("other", 1));
        assertEquals(a, cached.byCode(s1, new JSONObject().fluentPut("code", "A").fluentPut("other", 2)));
        assertNotEquals(a, cached.byCode(s2, new JSONObject().fluentPut("code", "A")));
        String b = cached.byCode(s1, new JSONObject().fluentPut("code", "B"));
        assertEquals("OCP:Cached:byCode:1:A", keyOf(a));
        // evicting one key leaves the others; evicting the method drops them all
        cached.changeOne(s1, new JSONObject().fluentPut("code", "A"));
        assertNull(CacheUtils.getCacheUtils().getData("OCP:Cached:byCode:1:A"));
        assertEquals(b, cached.byCode(s1, new JSONObject().fluentPut("code", "B")));
        cached.changeAll();
        assertNull(CacheUtils.getCacheUtils().getData("OCP:Cached:byCode:1:B"));
        // the named field of JSON text; a list or a plain value keys by itself
        String t = cached.byText(s1, "{\"code\":\"T\",\"other\":1}");
        assertEquals(t, cached.byText(s1, "{\"code\":\"T\",\"other\":2}"));
        String l = cached.byText(s1, List.of("L1"));
        assertEquals(l, cached.byText(s1, List.of("L1")));
        assertNotEquals(l, cached.byText(s1, "plain"));
        CacheUtils.getCacheUtils().deleteBatch("OCP:Cached:byText:");
        // MEM level with ExpKeys: in memory, per user code
        String m = cached.perUser(s1, "x");
        assertEquals(m, CacheUtils.getInMemUtils().getData("OCP:Cached:perUser:1:u1:x"));
        assertEquals(m, cached.perUser(s1, "x"));
        s2 = new ServiceSession(1L);
        s2.setUser_code("u2");
        assertNotEquals(m, cached.perUser(s2, "x"));
        // null is not cached
        int calls = cached.calls();
        cached.nothing("n");
        cached.nothing("n");
        assertEquals(calls + 2, cached.calls());
        // a key handle named by KeyName makes the key
        String h = cached.handled("h1");
        assertEquals(h, CacheUtils.getCacheUtils().getData("FTEST:handle:h1"));
        assertEquals(h, cached.handled("h1"));
        CacheUtils.getCacheUtils().deleteData("FTEST:handle:h1");
    }

    @Test
    void autoloadCacheManagerIsBuiltOnTheRedisConnection() {
        // LettuceCacheCacheManagerConfiguration releases its probe connection with the Spring Data Redis 3 API
        assertInstanceOf(com.jarvis.cache.redis.SpringRedisCacheManager.class, autoloadCacheManager);
    }

    static String keyOf(String value) {
        return "OCP:Cached:byCode:1:" + value.substring(0, value.indexOf('#'));
    }
}
