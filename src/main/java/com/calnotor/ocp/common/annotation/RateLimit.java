/*
 * Method-level runtime annotation giving a permits-per-second rate, how long to wait for a permit
 * in timeunit (milliseconds by default) and the message text to use.
 */
package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimit {
    // [permitsPerSecond] QPS配置，比如支持10，100，1000
    double permitsPerSecond();

    // [timeout] 获取令牌的等待时间
    long timeout();

    // [timeunit] 时间单位，默认毫秒
    TimeUnit timeunit() default TimeUnit.MILLISECONDS;

    // [msg] 提示语
    String msg() default "系统繁忙,请稍后再试.";
}
