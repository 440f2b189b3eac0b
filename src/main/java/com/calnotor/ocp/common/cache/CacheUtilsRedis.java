package com.calnotor.ocp.common.cache;

import com.calnotor.ocp.common.cache.config.LettuceCacheCacheManagerConfiguration;
import com.calnotor.ocp.common.cache.config.RedisProperty;
import com.calnotor.ocp.common.exception.ServiceException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.GetsResponse;

import org.apache.log4j.Logger;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis 缓存(Spring Data Redis): 键为字符串, 值为 java 序列化;
 * CAS 值取存储内容 sha1 的前 15 位十六进制, 比较和写入在一个 lua 脚本内完成
 */
public class CacheUtilsRedis extends CacheUtils {

    private static final Logger logger = Logger.getLogger(CacheUtilsRedis.class);

    private static final byte[] CAS_SCRIPT = ("local v = redis.call('GET', KEYS[1]) "
            + "if ARGV[1] ~= '0' then "
            + "  if not v or string.sub(redis.sha1hex(v), 1, 15) ~= ARGV[1] then return 0 end "
            + "end "
            + "if tonumber(ARGV[3]) > 0 then redis.call('SET', KEYS[1], ARGV[2], 'EX', ARGV[3]) "
            + "else redis.call('SET', KEYS[1], ARGV[2]) end "
            + "return 1").getBytes(StandardCharsets.UTF_8);

    private static final byte[] RELEASE_SCRIPT = ("if redis.call('GET', KEYS[1]) == ARGV[1] then "
            + "return redis.call('DEL', KEYS[1]) else return 0 end").getBytes(StandardCharsets.UTF_8);

    private final RedisTemplate<String, Object> template = new RedisTemplate<>();

    private final StringRedisSerializer keySerializer = StringRedisSerializer.UTF_8;

    private final JdkSerializationRedisSerializer valueSerializer = new JdkSerializationRedisSerializer();

    public CacheUtilsRedis(RedisProperty property) {
        this(createFactory(property));
    }

    public CacheUtilsRedis(RedisConnectionFactory factory) {
        template.setConnectionFactory(factory);
        template.setKeySerializer(keySerializer);
        template.setValueSerializer(valueSerializer);
        template.setHashKeySerializer(keySerializer);
        template.setHashValueSerializer(valueSerializer);
        template.afterPropertiesSet();
    }

    private static RedisConnectionFactory createFactory(RedisProperty property) {
        LettuceConnectionFactory factory = (LettuceConnectionFactory) new LettuceCacheCacheManagerConfiguration()
                .getConnectionFactory(property);
        factory.afterPropertiesSet();
        return factory;
    }

    public RedisTemplate<String, Object> getTemplate() {
        return template;
    }

    @Override
    public String putData(String key, Object object, int timeout) {
        try {
            if (timeout > 0) {
                template.opsForValue().set(key, object, timeout, TimeUnit.SECONDS);
            } else {
                template.opsForValue().set(key, object);
            }
            return key;
        } catch (Exception e) {
            logger.error("redis putData error: " + key, e);
            return null;
        }
    }

    @Override
    public Object getData(String key) {
        try {
            return template.opsForValue().get(key);
        } catch (Exception e) {
            logger.error("redis getData error: " + key, e);
            return null;
        }
    }

    @Override
    public boolean deleteData(String key) {
        try {
            template.delete(key);
            return true;
        } catch (Exception e) {
            logger.error("redis deleteData error: " + key, e);
            return false;
        }
    }

    @Override
    public int deleteBatch(String key) {
        String match = key.replaceAll("([*?\\[\\]\\\\])", "\\\\$1") + "*";
        List<String> keys = new ArrayList<>();
        int n = 0;
        try (Cursor<String> cursor = template.scan(ScanOptions.scanOptions().match(match).count(500).build())) {
            while (cursor.hasNext()) {
                keys.add(cursor.next());
                if (keys.size() >= 500) {
                    n += delete(keys);
                }
            }
        }
        return n + delete(keys);
    }

    private int delete(List<String> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        Long n = template.delete(keys);
        keys.clear();
        return n == null ? 0 : n.intValue();
    }

    @Override
    public boolean AddData(String key, Object object, int timeout) {
        try {
            Boolean added = timeout > 0 ? template.opsForValue().setIfAbsent(key, object, timeout, TimeUnit.SECONDS)
                    : template.opsForValue().setIfAbsent(key, object);
            return Boolean.TRUE.equals(added);
        } catch (Exception e) {
            logger.error("redis AddData error: " + key, e);
            throw new ServiceException("30002", "执行Redis_AddData错误!");
        }
    }

    private byte[] getRaw(String key) {
        byte[] k = keySerializer.serialize(key);
        return template.execute((RedisCallback<byte[]>) conn -> conn.stringCommands().get(k));
    }

    private static long casOf(byte[] raw) {
        return Long.parseLong(sha1Hex(raw).substring(0, 15), 16);
    }

    private static String sha1Hex(byte[] raw) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getCasValue(String key) {
        try {
            byte[] raw = getRaw(key);
            return raw == null ? 0 : casOf(raw);
        } catch (Exception e) {
            logger.error("redis getCasValue error: " + key, e);
            return -1;
        }
    }

    @Override
    public boolean putbyCas(String key, Object object, int timeout, long casvalue) {
        try {
            byte[] k = keySerializer.serialize(key);
            byte[] cas = (casvalue == 0 ? "0" : String.format("%015x", casvalue)).getBytes(StandardCharsets.UTF_8);
            byte[] v = valueSerializer.serialize(object);
            byte[] ttl = String.valueOf(Math.max(timeout, 0)).getBytes(StandardCharsets.UTF_8);
            Long ok = template.execute((RedisCallback<Long>) conn ->
                    conn.scriptingCommands().eval(CAS_SCRIPT, ReturnType.INTEGER, 1, k, cas, v, ttl));
            return ok != null && ok == 1L;
        } catch (Exception e) {
            logger.error("redis putbyCas error: " + key, e);
            return false;
        }
    }

    @Override
    public GetsResponse getCasData(String key) {
        try {
            byte[] raw = getRaw(key);
            return raw == null ? null : new GetsResponse<>(casOf(raw), valueSerializer.deserialize(raw));
        } catch (Exception e) {
            logger.error("redis getCasData error: " + key, e);
            return null;
        }
    }

    @Override
    public boolean releaseLock(String key, int expire, String value) {
        byte[] k = keySerializer.serialize(key);
        byte[] v = valueSerializer.serialize(value);
        Long n = template.execute((RedisCallback<Long>) conn ->
                conn.scriptingCommands().eval(RELEASE_SCRIPT, ReturnType.INTEGER, 1, k, v));
        return n != null && n > 0;
    }

    @Override
    public Object getCacheType() {
        return "redis";
    }
}
