package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 值为null或空串时返回默认值,否则返回值的字符串
     */
    public static String nvl(Object value, String def) {
        if (value == null || "".equals(value)) {
            return def;
        }
        return value.toString();
    }

    /**
     * 对象转为普通JSON结构(JSONObject/JSONArray),日期按 yyyy-MM-dd HH:mm:ss 输出
     */
    public static Object toNormalJSONObject(Object obj) {
        if (obj == null) {
            return null;
        }
        return JSON.parse(JSON.toJSONStringWithDateFormat(obj, "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
