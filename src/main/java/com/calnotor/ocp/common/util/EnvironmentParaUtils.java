/*
 * Reads configuration values from the Spring Environment bean held by the application context, and
 * returns the caller's default when no context exists or the value is absent. A nonzero tenant id
 * first tries a tenant-specific key, made by appending a hyphen and the id, and falls back to the
 * plain key. An id of 0 reads only the plain key. String lookups also treat an empty value as
 * missing, while typed lookups leave conversion and the default to Environment.getProperty.
 */
package com.calnotor.ocp.common.util;

import org.springframework.core.env.Environment;

public class EnvironmentParaUtils {

    public static Environment getEnvironment() {
        if (SpringBeanFactory.getContext() == null)
            return null;
        return SpringBeanFactory.getContext().getBean(Environment.class);
    }

    public static String getEnvPra(String key, String defaultValue) {
        return getEnvPra(0, key, defaultValue);
    }

    public static String getEnvPra(long entId, String key, String defaultValue) {
        Environment env = getEnvironment();
        if (env == null) {
            return defaultValue;
        }
        String value = get(env, entId, key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    private static String get(Environment env, long entId, String key) {
        // 先尝试根据租户获取配置。如像是ocp.taskCenter.xxx-entId。如果没有则取默认值
        if (entId != 0) {
            // For key a.b and entId 7, this checks a.b-7 before falling back to a.b.
            String entKey = key + '-' + entId;
            if (env.containsProperty(entKey)) {
                return env.getProperty(entKey);
            }
        }
        return env.getProperty(key);
    }

    public static <T> T getEnvPra(String key, Class<T> targetType, T defaultValue) {
        return getEnvPra(0, key, targetType, defaultValue);
    }

    public static <T> T getEnvPra(long entId, String key, Class<T> targetType, T defaultValue) {
        Environment env = getEnvironment();
        if (env == null) {
            return defaultValue;
        }
        // 先尝试根据租户获取配置。如像是ocp.taskCenter.xxx-entId。如果没有则取默认值
        if (entId != 0) {
            String entKey = key + '-' + entId;
            if (env.containsProperty(entKey)) {
                return env.getProperty(entKey, targetType, defaultValue);
            }
        }
        return env.getProperty(key, targetType, defaultValue);
    }
}
