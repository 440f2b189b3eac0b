package com.calnotor.ocp.common.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 版本的DDL,用于一套kernel中让不同部署包含不同的字段,保证差异化(避免无效或者无法识别字段)
 */

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbSince {

  /**
   * 字段的入库版本,低于此版本的将忽略此字段
   *
   * @return ddl版本号
   */
  @AliasFor(value = "ver") int value() default 0;

  /**
   * 字段的入库版本,低于此版本的将忽略此字段
   *
   * @return ddl版本号
   */
  @AliasFor(value = "value") int ver() default 0;
}
