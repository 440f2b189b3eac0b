/*
 * Default methods turn a parameter's prefix and name into a property key, optionally append a
 * postfix, and hand the key to EnvironmentParaUtils.getEnvPra with an enterprise id and a supplied
 * or declared fallback. The int helpers sit on top of the string lookups and parse their result
 * with convertToInt.
 */
package com.calnotor.ocp.common.sysparam;

import com.calnotor.ocp.common.util.EnvironmentParaUtils;

import org.springframework.util.StringUtils;

/**
 * yaml环境参数
 */
public interface SystemParam {
    /**
     * 配置项索引前缀
     *
     * @return
     */
    String getNamePrefix();
    /**
     * 配置项索引名,整个参数的唯一标识
     *
     * @return
     */
    String getName();
    /**
     * 配置项的描述信息
     *
     * @return
     */
    String getDesc();

    String getDefaultVal();

    /**
     * 从环境参数里取真正的key
     *
     * @return
     */
    default String getKey() {
        // StringUtils.isEmpty covers both a null and an empty prefix; prefix a with name b gives
        // the key a.b.
        String name = getName();
        if (!StringUtils.isEmpty(this.getNamePrefix())) {
            name = this.getNamePrefix() + "." + name;
        }
        return name;
    }

    /**
     * 从环境参数里取真正的value
     *
     * @return
     */
    default String getVal() {
        // Overloads without an entId pass 0.
        return getVal(0);
    }

    default String getVal(long entId) {
        String key = getKey();
        return EnvironmentParaUtils.getEnvPra(entId, key, getDefaultVal());
    }

    /**
     * An empty postfix leaves the key unchanged.
     */
    default String getVal(String defaultVal) {
        return getVal(0, "", defaultVal);
    }

    default String getVal(long entId, String postfix) {
        return getVal(entId, postfix, getDefaultVal());
    }

    /**
     * A postfix extends the key, so calnotor.main.db.version with postfix x becomes
     * calnotor.main.db.version.x.
     */
    default String getVal(long entId, String postfix, String defaultVal) {
        String key = getKey();
        if (!StringUtils.isEmpty(postfix)) {
            key += "." + postfix;
        }
        return EnvironmentParaUtils.getEnvPra(entId, key, defaultVal);
    }

    default <T> T getVal(Class<T> targetType, T defaultVal) {
        return getVal(0, "", targetType, defaultVal);
    }

    default <T> T getVal(long entId, Class<T> targetType, T defaultVal) {
        return getVal(entId, "", targetType, defaultVal);
    }

    /**
     * targetType is handed to getEnvPra together with the typed fallback, after the same postfix
     * handling as the string lookup.
     */
    default <T> T getVal(long entId, String postfix, Class<T> targetType, T defaultVal) {
        String key = getKey();
        if (!StringUtils.isEmpty(postfix)) {
            key += "." + postfix;
        }
        return EnvironmentParaUtils.getEnvPra(entId, key, targetType, defaultVal);
    }

    default int getDefaultIntVal() {
        // A null or empty default gives 0; a non-numeric default such as false throws
        // NumberFormatException from Integer.valueOf.
        if (!StringUtils.isEmpty(getDefaultVal())) {
            return Integer.valueOf(getDefaultVal());
        }
        return 0;
    }

    default int convertToInt(String val) {
        // Same rule for a looked-up value: null or empty becomes 0, and anything non-numeric
        // throws.
        if (!StringUtils.isEmpty(val)) {
            return Integer.valueOf(val);
        } else {
            return 0;
        }
    }

    /**
     * 从环境参数里取真正的value,并转换成Int型
     */
    default int getIntVal() {
        return getIntVal(0);
    }

    default int getIntVal(long entId) {
        String val = getVal(entId);
        return convertToInt(val);
    }

    default int getIntVal(long entId, String postfix) {
        String val = getVal(entId, postfix);
        return convertToInt(val);
    }

    default int getIntVal(long entId, String postfix, int defaultVal) {
        // The int fallback travels as a string through the lookup and is parsed back, so a
        // fallback of 7 goes in as the string 7 and comes out as 7.
        String val = getVal(entId, postfix, String.valueOf(defaultVal));
        return convertToInt(val);
    }

}
