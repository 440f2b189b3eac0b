package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 限流注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoAccesslimit {

    /**
     * 限流key依次为 service, class, method,ent_id
     * @return
     */
    String Service() default "OCP"; //服务代号
    int mode() default 0; //计数器方式 0 滚动窗口计数 1 漏桶
    // A value of 0 disables the limit, so time and timeunit only matter when maxLimit is positive.
    int maxLimit() default 20; // 每个时间的最大访问次数 0表示无限制
    int time() default 0; // 0 默认 1秒\60秒 ，其他表示 限制累积访问次数
    TimeUnit timeunit() default TimeUnit.SECONDS; // time的单位
}
