package com.calnotor.ocp.common.cache;

import com.calnotor.ocp.common.cache.config.CacheConfig;
import com.calnotor.ocp.common.cache.config.RedisProperty;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CacheUtils on the real memcached 127.0.0.1:11211, the real Redis 127.0.0.1:6379 and in memory
 */
class CacheBackendTest {

    static final CacheUtils REDIS = new CacheUtilsRedis(new RedisProperty());
    static final CacheUtils MEMCACHED = memcached();
    static final CacheUtils MEMORY = new CacheUtilsMemory("TEST");

    static CacheUtils memcached() {
        CacheConfig config = new CacheConfig();
        config.setServerList("127.0.0.1:11211");
        config.setPoolsize(1);
        CacheUtilsMemcached m = new CacheUtilsMemcached();
        m.setConfig(config);
        return m;
    }

    static Stream<CacheUtils> backends() {
        return Stream.of(MEMCACHED, REDIS, MEMORY);
    }

    static String key(CacheUtils cache, String name) {
        return "FTEST:" + cache.getCacheType() + ":" + System.nanoTime() + ":" + name;
    }

    @ParameterizedTest
    @MethodSource("backends")
    void putGetDeleteBatchAddAndCas(CacheUtils cache) {
        String base = key(cache, "job");
        Map<String, Object> value = new HashMap<>();
        value.put("a", 1);
        value.put("b", "x");
        // put / get / delete
        assertEquals(base + ":1", cache.putData(base + ":1", value, 60));
        assertEquals(value, cache.getData(base + ":1"));
        assertTrue(cache.deleteData(base + ":1"));
        assertNull(cache.getData(base + ":1"));
        // deleteBatch by prefix (memcached lists its keys with lru_crawler metadump)
        cache.putData(base + ":2", "two", 60);
        cache.putData(base + ":3", "three", 60);
        String other = key(cache, "other");
        cache.putData(other, "kept", 60);
        assertEquals(2, cache.deleteBatch(base));
        assertNull(cache.getData(base + ":2"));
        assertNull(cache.getData(base + ":3"));
        assertEquals("kept", cache.getData(other));
        // add only when absent
        String add = base + ":add";
        assertTrue(cache.AddData(add, "first", 60));
        assertFalse(cache.AddData(add, "second", 60));
        assertEquals("first", cache.getData(add));
        // CAS: the value read with its cas is replaced once; the stale cas is refused
        String cas = base + ":cas";
        cache.putData(cas, 10, 60);
        GetsResponse r = cache.getCasData(cas);
        assertEquals(10, r.getValue());
        assertEquals(r.getCas(), cache.getCasValue(cas));
        assertTrue(cache.putbyCas(cas, 11, 60, r.getCas()));
        assertFalse(cache.putbyCas(cas, 12, 60, r.getCas()));
        assertEquals(11, cache.getData(cas));
    }

    @ParameterizedTest
    @MethodSource("backends")
    void casRules(CacheUtils cache) {
        String k = key(cache, "casrules");
        assertEquals(0, cache.getCasValue(k));
        assertNull(cache.getCasData(k));
        assertFalse(cache.putbyCas(k, "v", 60, 12345));
        // cas 0 writes without checking
        assertTrue(cache.putbyCas(k, "v", 60, 0));
        assertEquals("v", cache.getData(k));
        long before = cache.getCasValue(k);
        cache.putData(k, "w", 60);
        assertNotEquals(before, cache.getCasValue(k));
        assertFalse(cache.putbyCas(k, "x", 60, before));
        assertEquals("w", cache.getData(k));
    }

    @ParameterizedTest
    @MethodSource("backends")
    void expiryAndLocks(CacheUtils cache) throws Exception {
        String k = key(cache, "ttl");
        cache.putData(k, "short", 1);
        cache.putData(k + "forever", "long", 0);
        String lock = key(cache, "lock");
        assertTrue(cache.tryLock(lock, "owner1", 2, 0));
        long t = System.currentTimeMillis();
        assertFalse(cache.tryLock(lock, "owner2", 2, 300));
        assertTrue(System.currentTimeMillis() - t >= 300);
        // only the owner's value releases the lock
        assertFalse(cache.releaseLock(lock, 1, "owner2"));
        assertEquals("owner1", cache.getData(lock));
        assertTrue(cache.releaseLock(lock, 1, "owner1"));
        assertTrue(cache.tryLock(lock, "owner2", 2, 0));
        // a held lock expires; a waiting caller then gets it
        assertTrue(cache.tryLock(lock, "owner3", 2, 4000));
        Thread.sleep(2100);
        assertNull(cache.getData(k));
        assertEquals("long", cache.getData(k + "forever"));
        cache.deleteData(k + "forever");
    }

    @Test
    void cacheTypeChoosesTheBackend() {
        assertEquals("memcached", CacheUtils.getCacheUtils("memcached").getCacheType());
        assertEquals("memcached", CacheUtils.getCacheUtils("memcache").getCacheType());
        assertEquals("redis", CacheUtils.getCacheUtils("redis").getCacheType());
        assertSame(CacheUtils.getRedisUtils(), CacheUtils.getCacheUtils("cluster"));
        assertSame(CacheUtils.getInMemUtils(), CacheUtils.getCacheUtils("mem"));
        assertThrows(IllegalArgumentException.class, () -> CacheUtils.getCacheUtils("mongo"));
        // without settings the default type is redis
        assertSame(CacheUtils.getRedisUtils(), CacheUtils.getCacheUtils());
        // each in-memory type is its own store
        CacheUtils.getInMemUtils("OBJ").putData("FTEST:region", "obj", 60);
        assertSame(CacheUtils.getInMemUtils("OBJ"), CacheUtils.getInMemUtils("OBJ"));
        assertEquals("obj", CacheUtils.getInMemUtils("OBJ").getData("FTEST:region"));
        assertNull(CacheUtils.getInMemUtils().getData("FTEST:region"));
    }

    @Test
    void memcachedRebuildShutsTheTimedOutClientDown() throws Exception {
        // a server that accepts and never answers: every operation times out
        try (ServerSocket silent = new ServerSocket(0)) {
            CacheConfig config = new CacheConfig();
            config.setServerList("127.0.0.1:" + silent.getLocalPort());
            config.setPoolsize(1);
            config.setTimeout(300);
            config.setRebuild(true);
            CacheUtilsMemcached m = new CacheUtilsMemcached();
            m.setConfig(config);
            MemcachedClient old = m.CreateBuilder();
            assertNull(m.getData("FTEST:silent"));
            assertTrue(old.isShutdown());
        }
    }

    @Test
    void memcachedReleaseLockKeepsTheLockAnotherOwnerTookMeanwhile() {
        String lock = key(MEMCACHED, "takenover");
        // the lock expires and owner2 takes it right after owner1 read it
        CacheUtilsMemcached m = new CacheUtilsMemcached() {
            public Object getData(String key) { return takeOver(super.getData(key)); }
            public GetsResponse getCasData(String key) { return takeOver(super.getCasData(key)); }
            <T> T takeOver(T read) {
                super.deleteData(lock);
                super.AddData(lock, "owner2", 5);
                return read;
            }
        };
        m.setConfig(MEMCACHED.getConfig());
        assertTrue(m.tryLock(lock, "owner1", 5, 0));
        assertFalse(m.releaseLock(lock, 5, "owner1"));
        assertEquals("owner2", MEMCACHED.getData(lock));
        MEMCACHED.deleteData(lock);
    }
}
