/*
 * Marks methods or types whose cached result is to be removed, naming the cached class and method
 * and how the key is drawn from the arguments, in parallel with AutoCache.
 */
package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 1. 要求方法参数中必须带Session
 * 2. 要求方法参数中必须带主键ID或者主键,且要求放在第一位
 *  @see AutoCache
 */

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoCacheEvict {

    /**
     * 服务代号
     * @return
     */
    String Service() default "OCP";

    String CacheLevel() default "CACHE"; //缓存支持级别
    String ClassName() default ""; // 缓存对应的类名
    String MethodName() default ""; // 缓存对应的方法名

    // The default is -100, the KeyName mode, where AutoCache defaults to -1.
    int KeyArgIndex() default -100; // key对应参数顺序 -1 表示只有一个参数 0 表示 ID值  -100 表示KeyName
    String KeyName() default ""; // c查询主键名，0，-1时有效
    String ExpKeys() default "";
    int TimeOut() default 24*60*60;
 
}
