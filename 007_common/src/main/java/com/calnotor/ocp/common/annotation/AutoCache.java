package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 *  AutoCache
 *  自动数据查询和数据缓存注解 
 *  @example
  	@AutoCache(CacheLevel="CACHE", TimeOut = 86400, KeyArgIndex = 1, KeyName = "key")
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoCache {
 
	/* 
	 * 缓存服务名称 默认为OCPService服务实现的缓存名称，也可以单独指定缓存名称以方便清除缓存
	 */
	String Service() default "OCP";

	/* 
	 * 存储缓存的级别，默认为缓存
	 */
	String CacheLevel() default "CACHE";
	
	/* 
	 * 数据缓存标识
	 * 如注解方法调用传入参数args，指定缓存的key参数索引，以0开始
	 */
	int KeyArgIndex() default -1;
	
	/* 
	 * 同一个服务中(Service)，唯一标识，用于存取同一服务及方法中，用途类似java的变量名 
	 */
	String KeyName() default "";
	
	/* 
	 * 指定平台上下文session中的其他属性用于拼接缓存key以避免覆盖，不同属性值之间用逗号分隔
	 */
	String ExpKeys() default "";
	
	/*
	 * 缓存时间 单位：秒 默认时间为一天
	 */
	int TimeOut() default 86400;
}
