package com.calnotor.ocp.common.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.rubyeye.xmemcached.GetsResponse;

/**
 * 本机内存缓存(getInMemUtils), 保存对象引用, 按秒过期, CAS 为每次写入递增的版本号
 */
public class CacheUtilsMemory extends CacheUtils {

    private static final AtomicLong VERSION = new AtomicLong();

    private final String type;

    private final Map<String, Entry> data = new ConcurrentHashMap<>();

    static class Entry {
        final Object value;
        final long expireAt; // 0 不过期
        final long cas;

        Entry(Object value, int timeout) {
            this.value = value;
            this.expireAt = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0;
            this.cas = VERSION.incrementAndGet();
        }

        boolean expired() {
            return expireAt > 0 && System.currentTimeMillis() >= expireAt;
        }
    }

    public CacheUtilsMemory(String type) {
        this.type = type;
    }

    private Entry entry(String key) {
        Entry e = data.get(key);
        if (e != null && e.expired()) {
            data.remove(key, e);
            return null;
        }
        return e;
    }

    @Override
    public String putData(String key, Object object, int timeout) {
        data.put(key, new Entry(object, timeout));
        return key;
    }

    @Override
    public Object getData(String key) {
        Entry e = entry(key);
        return e == null ? null : e.value;
    }

    @Override
    public boolean deleteData(String key) {
        data.remove(key);
        return true;
    }

    @Override
    public int deleteBatch(String key) {
        int n = 0;
        for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(key)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean AddData(String key, Object object, int timeout) {
        boolean[] added = {false};
        data.compute(key, (k, e) -> {
            if (e != null && !e.expired()) {
                return e;
            }
            added[0] = true;
            return new Entry(object, timeout);
        });
        return added[0];
    }

    @Override
    public long getCasValue(String key) {
        Entry e = entry(key);
        return e == null ? 0 : e.cas;
    }

    @Override
    public boolean putbyCas(String key, Object object, int timeout, long casvalue) {
        boolean[] put = {false};
        data.compute(key, (k, e) -> {
            if (casvalue != 0 && (e == null || e.expired() || e.cas != casvalue)) {
                return e;
            }
            put[0] = true;
            return new Entry(object, timeout);
        });
        return put[0];
    }

    @Override
    public GetsResponse getCasData(String key) {
        Entry e = entry(key);
        return e == null ? null : new GetsResponse<>(e.cas, e.value);
    }

    @Override
    public boolean releaseLock(String key, int expire, String value) {
        boolean[] removed = {false};
        data.computeIfPresent(key, (k, e) -> {
            if (e.expired() || value == null || !value.equals(e.value)) {
                return e;
            }
            removed[0] = true;
            return null;
        });
        return removed[0];
    }

    @Override
    public Object getCacheType() {
        return "memory:" + type;
    }
}
