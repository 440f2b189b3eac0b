package com.calnotor.ocp.common.util;

/**
 * 读取Spring环境参数(application.properties / 环境变量)
 */
public class EnviromentUtil {

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        return EnvironmentParaUtils.getEnvPra(key, defaultValue);
    }
}
