package com.calnotor.ocp.common.sysparam;

import java.util.Properties;

/**
 * Change callback given the changed key and its Properties; implementations may throw any
 * Exception.
 */
public interface PropertiesAware {
    /**
     * 配置变化时的回调配置接口
     *
     * @param key
     * @param config
     * @throws Exception
     */
    void propertiesChanged(String key, Properties config) throws Exception;
}
