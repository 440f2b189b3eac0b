package com.calnotor.ocp.common.cache;

import com.calnotor.ocp.common.cache.config.CacheConfig;
import com.calnotor.ocp.common.cache.config.RedisProperty;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.rubyeye.xmemcached.GetsResponse;

import org.apache.log4j.Logger;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 缓存工具: 按 calnotor.cache.cacheType 选择后端
 * memcache(d) -> CacheUtilsMemcached, redis/sentinel/cluster -> CacheUtilsRedis, mem/memory -> CacheUtilsMemory
 * getInMemUtils(type) 总是本机内存缓存, getRedisUtils() 总是 Redis
 */
public abstract class CacheUtils {

    private static final Logger logger = Logger.getLogger(CacheUtils.class);

    private static volatile CacheUtils cacheUtils = null;
    private static volatile CacheUtils redisUtils = null;
    private static volatile CacheUtils memcachedUtils = null;
    private static final Map<String, CacheUtils> inMemUtils = new ConcurrentHashMap<>();

    /** memcached 的连接配置, 为空时读 memcached.ini */
    protected CacheConfig config = null;

    public CacheConfig getConfig() {
        return config;
    }

    public void setConfig(CacheConfig config) {
        this.config = config;
    }

    /** 写入缓存, timeout 秒(0 不过期), 成功返回 key, 失败返回 null */
    public abstract String putData(String key, Object object, int timeout);

    /** 读取缓存, 不存在返回 null */
    public abstract Object getData(String key);

    public abstract boolean deleteData(String key);

    /** 删除以 key 开头的全部缓存, 返回删除的条数 */
    public abstract int deleteBatch(String key);

    /** key 不存在时才写入, 写入返回 true */
    public abstract boolean AddData(String key, Object object, int timeout);

    /** 数据的 CAS 值, 不存在返回 0, 出错返回 -1 */
    public abstract long getCasValue(String key);

    /** CAS 值未变时才写入; casvalue 为 0 时不检查 */
    public abstract boolean putbyCas(String key, Object object, int timeout, long casvalue);

    /** 数据及其 CAS 值, 不存在返回 null */
    public abstract GetsResponse getCasData(String key);

    public abstract Object getCacheType();

    /**
     * 加锁: key 不存在时写入 value, 等待最多 waitMillis 毫秒
     * @param expire 锁的过期秒数
     */
    public boolean tryLock(String key, String value, int expire, int waitMillis) {
        long end = System.currentTimeMillis() + Math.max(waitMillis, 0);
        while (true) {
            if (AddData(key, value, expire)) {
                return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                Thread.sleep(Math.min(50, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * 解锁: 锁的值仍是 value 时才删除; 先按读到的 CAS 值把锁改写为自己的, 别人已取得的锁不会被删除
     * @param expire 加锁时的过期秒数
     */
    public boolean releaseLock(String key, int expire, String value) {
        GetsResponse v = getCasData(key);
        if (v != null && v.getValue() != null && v.getValue().equals(value) && putbyCas(key, value, expire, v.getCas())) {
            return deleteData(key);
        }
        return false;
    }

    /** 按 calnotor.cache.cacheType 配置的缓存 */
    public static CacheUtils getCacheUtils() {
        if (cacheUtils == null) {
            synchronized (CacheUtils.class) {
                if (cacheUtils == null) {
                    cacheUtils = getCacheUtils(PropertiesCommon.REFERENCE.CACHE_TYPE.getVal());
                }
            }
        }
        return cacheUtils;
    }

    /** 指定类型的缓存 */
    public static CacheUtils getCacheUtils(String cacheType) {
        String type = cacheType == null ? "" : cacheType.trim().toLowerCase();
        switch (type) {
            case "memcache":
            case "memcached":
                return getMemcachedUtils();
            case "redis":
            case "sentinel":
            case "cluster":
                return getRedisUtils();
            case "mem":
            case "memory":
                return getInMemUtils();
            default:
                throw new IllegalArgumentException("calnotor.cache.cacheType: unknown cache type [" + cacheType + "]");
        }
    }

    public static CacheUtils getRedisUtils() {
        if (redisUtils == null) {
            synchronized (CacheUtils.class) {
                if (redisUtils == null) {
                    RedisProperty property = bind("calnotor.cache.redis", RedisProperty.class);
                    redisUtils = new CacheUtilsRedis(property == null ? new RedisProperty() : property);
                    logger.info("redis cache created");
                }
            }
        }
        return redisUtils;
    }

    public static CacheUtils getMemcachedUtils() {
        if (memcachedUtils == null) {
            synchronized (CacheUtils.class) {
                if (memcachedUtils == null) {
                    CacheUtilsMemcached mem = new CacheUtilsMemcached();
                    // 配置了 calnotor.cache.memcached.* 时使用配置, 否则读 memcached.ini
                    mem.setConfig(bind("calnotor.cache.memcached", CacheConfig.class));
                    memcachedUtils = mem;
                }
            }
        }
        return memcachedUtils;
    }

    public static CacheUtils getInMemUtils() {
        return getInMemUtils("DEFAULT");
    }

    /** 本机内存缓存, 每个 type 一个独立的存储区 */
    public static CacheUtils getInMemUtils(String type) {
        return inMemUtils.computeIfAbsent(type == null ? "DEFAULT" : type, CacheUtilsMemory::new);
    }

    private static <T> T bind(String prefix, Class<T> type) {
        Environment env = EnvironmentParaUtils.getEnvironment();
        if (env == null) {
            return null;
        }
        return Binder.get(env).bind(prefix, type).orElse(null);
    }
}
