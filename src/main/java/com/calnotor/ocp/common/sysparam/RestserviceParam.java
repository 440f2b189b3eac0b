/*
 * Describes a service address parameter whose key is built from an optional prefix and a name and
 * whose value is looked up per enterprise id, with an empty string as fallback rather than
 * getDefaultUrl.
 */
package com.calnotor.ocp.common.sysparam;

import com.calnotor.ocp.common.util.EnvironmentParaUtils;

import org.springframework.util.StringUtils;

/**
 * 动态配置参数
 */
public interface RestserviceParam {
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

    String getDefaultUrl();

    /**
     * 从环境参数里取真正的key
     *
     * @return
     */
    default String getKey() {
        return getKey(0);
    }

    /**
     * The key is the same for every entId; with prefix svc and name order it is svc.order.
     */
    default String getKey(long entId) {
        String name = getName();
        if (!StringUtils.isEmpty(this.getNamePrefix())) {
            name = this.getNamePrefix() + "." + name;
        }
        return name;
    }

    /**
     * 从环境参数里取真正的value
     * @return
     */
    default String existUrl() {
        return existUrl(0);
    }

    default String existUrl(long entId) {
        String key = getKey();
        return EnvironmentParaUtils.getEnvPra(entId, key, "");
    }

}
