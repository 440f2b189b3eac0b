package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoCache {

    /**
     * 参数依次为 service, class, method
     * @return
     */
    String Service() default "OCP"; //服务代号
    String CacheLevel() default "CACHE"; //缓存支持级别
    // The default -1 expects a single-argument method.
    int KeyArgIndex() default -1; // key对应参数顺序 -1 表示只有一个参数 0 表示 ID值  -100 表示KeyName
    String KeyName() default ""; // c查询主键名，0，-1时有效
    String ExpKeys() default "";
    // 24*60*60 = 86400, which is one day when read as seconds.
    int TimeOut() default 24*60*60; //缓存过期时间
    boolean Readable() default false; //可读
}
