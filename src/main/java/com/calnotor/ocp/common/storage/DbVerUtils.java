/*
 * Decides whether a field is ignored for storage: a null field or a @Transient one always is, and
 * a DbSince field is ignored when its required version exceeds the configured DB_VER.
 */
package com.calnotor.ocp.common.storage;

import com.calnotor.ocp.common.sysparam.PropertiesCommon;

import java.lang.reflect.Field;

import org.springframework.data.annotation.Transient;

public class DbVerUtils {

  /**
   * 校验当前版本,是否能入库或者取出
   *
   * @param dbSince
   * @return
   */
  public static boolean checkDbVersion(DbSince dbSince) {
    // Whichever of the two attributes is larger sets the minimum, so value 2 and ver 5 give since
    // 5.
    int since = Math.max(dbSince.value(), dbSince.ver()); // 别名 ver 仅 Spring 合成注解时解析
    // 获取当前的版本
    int dbVer = PropertiesCommon.CONFIG.DB_VER.getIntVal();
    // A configured version equal to since passes, so DB_VER 5 accepts since 5 while DB_VER 4
    // rejects it.
    if (dbVer < since) {
      return false;
    }
    return true;
  }


  /**
   * 判断是是否和版本冲突,导致忽略字段
   *
   * @param field
   * @return true表示忽略此字段
   */
  public static boolean isIgnoreField(Field field) {
    if (field == null) {
      return true;
    }
    if (field.getAnnotation(Transient.class) != null) {
      // @Transient注解的字段忽略
      return true;
    }
    DbSince dbSince = field.getAnnotation(DbSince.class);
    if (dbSince != null) {
      return !DbVerUtils.checkDbVersion(dbSince);
    }
    return false;
  }
}
