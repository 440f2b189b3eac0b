package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.exception.ServiceException;

/**
 * 数据取值工具
 */
public class DataUtils {

    public static <T> T nvl(T value, T def) {
        return value == null ? def : value;
    }

    /** 取 JSON 中 key 的值并转为默认值的类型; 为空时 required 报错, 否则返回默认值 */
    @SuppressWarnings("unchecked")
    public static <T> T getJsonData(JSONObject json, String key, boolean required, T def) {
        Object value = json == null ? null : json.get(key);
        if (value == null || "".equals(value)) {
            if (required) throw new ServiceException("50000", "{0} {1} is empty", "", key);
            return def;
        }
        return def == null ? (T) value : (T) TypeUtils.castToJavaBean(value, def.getClass());
    }

    public static JSONObject newJSONObject(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }
}
