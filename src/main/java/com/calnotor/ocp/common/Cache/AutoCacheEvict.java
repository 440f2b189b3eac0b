/*
 * Runtime-visible annotation for methods or types whose attributes carry cache-eviction settings;
 * each has a default, so a use site sets only what differs.
 */
package com.calnotor.ocp.common.Cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoCacheEvict {
	
	public String Service() default "OCP";
		  
	public String CacheLevel() default "CACHE"; //MEM 本地缓存 CACHE 远程缓存

	public String ClassName() default "";

	public String MethodName() default "";

	// Negative default, so no argument position is chosen unless set.
	public int KeyArgIndex() default -100;

	public String KeyName() default "";

	public String ExpKeys() default "";

	public int TimeOut() default 24 * 3600;
}
