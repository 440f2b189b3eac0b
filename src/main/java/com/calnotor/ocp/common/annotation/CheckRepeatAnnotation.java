/*
 * Runtime annotation choosing which argument, and optionally which named property of that
 * argument, is used as the key for a repeat-call check.
 */
package com.calnotor.ocp.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CheckRepeatAnnotation {

    //需要检查key的参数位置
    int KeyArgIndex() default -1;

    //复杂类型指定需要group的name,比如KeyArgIndex=1,需要取obj的testID做key,那么KeyName=testID
    String KeyName() default "";

}
