package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.cache.CacheUtils;
import org.springframework.util.StringUtils;

/**
 * 动态开关
 */
public class DynamicSwitch {
    static final String PREFIX = "DYN:SWITCH:";

    /**
     * @param key 删除指定key的开关值
     */
    public static void delSwitch(String key) {

        CacheUtils.getCacheUtils().deleteData(PREFIX.concat(key));
    }

    /**
     * @param key 获取指定key的开关值,如果没有，返回null
     * @return 返回对于此key的开关值
     */
    public static String getSwitch(String key) {
        return (String) CacheUtils.getCacheUtils().getData(PREFIX.concat(key));
    }

    /**
     * @param key   存储指定key的开关值, 有效期30天
     * @param value 开关值
     */
    public static void setSwitch(String key, String value) {
        CacheUtils.getCacheUtils().putData(PREFIX.concat(key), value, 30 * 24 * 60 * 60);//存储时间超过30天直接取不到了

    }

    /**
     * 不为空取值，否则取默认值
     *
     * @param key
     * @param defval 默认值
     * @return
     */
    public static String getSwitch(String key, String defval) {
        String val = getSwitch(key);

        if (StringUtils.isEmpty(val)) {
            return defval;
        }
        return val;
    }


}
