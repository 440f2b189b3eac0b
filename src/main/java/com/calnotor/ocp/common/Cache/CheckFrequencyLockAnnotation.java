/*
 * Declares an annotation for methods or types that holds frequency-limit settings: a key, a window
 * in minutes, a maximum count, a lock time in minutes and an argument index.
 */
package com.calnotor.ocp.common.Cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps these values readable through reflection while the program runs.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CheckFrequencyLockAnnotation {
    /**
     * 标识的KEY
     */
     String lockKey() default "";
    /**
     * 标识的KEY
     */
     String KeyName() default "";
    /**
     * 时间，分钟
     */
     int minute() default 1;
     /**
      * 时间内检测的最大次数
      */
      int max() default 40;
     
     /**
      * 锁的分钟数，根据检测的结果，触发次数过后被锁住的再次流入的时间
      */
      int lockMinute() default 30;
      /**
       * 根据KEY参数的索引值获取KEY，索引值从0开始，默认为-1
       */
     int KeyArgIndex() default -1;
}
