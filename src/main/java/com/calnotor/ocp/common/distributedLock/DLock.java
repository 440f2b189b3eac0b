package com.calnotor.ocp.common.distributedLock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式锁注解,由 DistributedLockAspect 处理
 * <p>
 * 锁的key由 DistributedLockKeyHandle 生成: lockKey(默认 类名.方法名),
 * KeyArgIndex >= 0 时拼接该参数的值(KeyName 不为空时取该参数的 KeyName 属性)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DLock {

    /**
     * 锁名称,默认 类名.方法名
     */
    String lockKey() default "";

    /**
     * 上锁维度的参数索引,从0开始,-1 表示不按参数区分
     */
    int KeyArgIndex() default -1;

    /**
     * 上锁维度参数的属性名(JSONObject/Map 的键或 bean 的属性),为空时取参数本身
     */
    String KeyName() default "";

    /**
     * 锁的过期时间(秒),持有期间由看门狗续期
     */
    int lockExpire() default 30;

    /**
     * 获取锁的最大等待时间(毫秒),0 表示拿不到立即失败
     */
    int waitMillSeconds() default 0;
}
