package com.calnotor.omd.storage.mybatis;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询结果行: 保留列名原样,按key取值时不区分大小写
 */
public class HashMapCase extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** 小写key -> 实际key */
    private final Map<String, String> keys = new HashMap<String, String>();

    public HashMapCase() {
        super();
    }

    public HashMapCase(Map<String, ?> map) {
        super();
        putAll(map);
    }

    private String realKey(Object key) {
        if (key instanceof String) {
            String k = keys.get(((String) key).toLowerCase());
            if (k != null) {
                return k;
            }
        }
        return key == null ? null : key.toString();
    }

    @Override
    public Object put(String key, Object value) {
        if (key == null) {
            return super.put(null, value);
        }
        String old = keys.get(key.toLowerCase());
        if (old != null && !old.equals(key)) {
            // 已有不同大小写的同名key,沿用原key
            return super.put(old, value);
        }
        keys.put(key.toLowerCase(), key);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        for (Map.Entry<? extends String, ?> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object get(Object key) {
        return super.get(realKey(key));
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return super.getOrDefault(realKey(key), defaultValue);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(realKey(key));
    }

    @Override
    public Object remove(Object key) {
        String k = realKey(key);
        if (k != null) {
            keys.remove(k.toLowerCase());
        }
        return super.remove(k);
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }
}
