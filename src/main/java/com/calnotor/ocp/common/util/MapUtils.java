package com.calnotor.ocp.common.util;

import java.util.Map;

/**
 * Map取值工具,map为null或取不到值时返回默认值
 */
public class MapUtils {

    public static String getString(Map<String, ?> map, String key) {
        return getString(map, key, null, false);
    }

    public static String getString(Map<String, ?> map, String key, String def) {
        return getString(map, key, def, false);
    }

    /**
     * @param ignoreCase true 时忽略key的大小写
     */
    public static String getString(Map<String, ?> map, String key, String def, boolean ignoreCase) {
        Object val = getObject(map, key, ignoreCase);
        return val == null ? def : val.toString();
    }

    public static Integer getInteger(Map<String, ?> map, String key, int def) {
        Object val = getObject(map, key, false);
        if (val == null || "".equals(val)) {
            return def;
        }
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        try {
            return Integer.valueOf(val.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Object getObject(Map<String, ?> map, String key, boolean ignoreCase) {
        if (map == null || key == null) {
            return null;
        }
        Object val = map.get(key);
        if (val == null && ignoreCase) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return val;
    }
}
