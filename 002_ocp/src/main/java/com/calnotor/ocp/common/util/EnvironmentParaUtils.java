/*
 * Reads Spring configuration values through the application context's Environment, trying an
 * entity-specific key before the plain key and returning the caller's default when neither gives a
 * non-empty value.
 */
package com.calnotor.ocp.common.util;

import org.springframework.core.env.Environment;

public class EnvironmentParaUtils {

	public static Environment getEnvironment() {
		return SpringBeanFactory.getContext().getBean(Environment.class);
	}

	public static String getEnvPra(String key,String defaultvalue) {
		return getEnvPra(0L,key,defaultvalue);
	}

	public static String getEnvPra(long entId,String key,String defaultvalue) {
		Environment env = getEnvironment();
		if (env == null) return defaultvalue;
		
		String value = get(env,entId,key);
		if (value == null || value.isEmpty()) return defaultvalue;
		return value;
	}
	
	private static String get(Environment env,long entId,String key) {
		String entKey = key;
		// An entity id of 0 adds no suffix; key "timeout" with entId 7 looks up "timeout-7" first,
		// then "timeout".
		if (entId != 0) {
			entKey += "-" + entId;
		}
		
		String value = env.getProperty(entKey);
		if (value == null || value.isEmpty()) {
			return env.getProperty(key);
		}
		else
			return value;
	}
	
}
