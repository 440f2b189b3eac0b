/*
 * Static entry points that forward sync calls to the Spring bean named calnotor.com.datasync when
 * it exists. Each call looks the bean up again, so while it is absent every sync returns silently.
 * Reflection exceptions from the two bean overloads are logged, not rethrown, so callers never see
 * them.
 */
package com.calnotor.ocp.common.datasync;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.apache.log4j.Logger;

public class DataSyncUtils {

  protected static Logger logger = null;

  public static Logger getLogger() {

    // Lazy creation without locking; concurrent first calls may each assign the field, which is
    // harmless because Log4j returns the same logger for the same name.
    if (logger == null)
      logger = Logger.getLogger(DataSyncUtils.class.getName());
    return logger;
  }

  private static DataSyncService getSyncObj() {

    if (SpringBeanFactory.containsBean("calnotor.com.datasync"))
      return SpringBeanFactory.getBean("calnotor.com.datasync", DataSyncService.class);

    return null;
  }

  public static void sync(AbstractEntityBean bean) {

    DataSyncService datasync = DataSyncUtils.getSyncObj();
    if (datasync == null)
      return;

    try {
      datasync.sync(bean);
    } catch (IllegalArgumentException e) {
      getLogger().error("datasync:" + e.getMessage());
    } catch (IllegalAccessException e) {
      getLogger().error("datasync:" + e.getMessage());
    }
  }

  public static void sync(AbstractEntityBean bean, String cmdid) {

    DataSyncService datasync = DataSyncUtils.getSyncObj();
    if (datasync == null)
      return;

    try {
      datasync.sync(bean, cmdid);
    } catch (IllegalArgumentException e) {
      getLogger().error("datasync:" + e.getMessage());
    } catch (IllegalAccessException e) {
      getLogger().error("datasync:" + e.getMessage());
    }
  }

  public static void sync(String keyvalue, String cmdid) {

    DataSyncService datasync = DataSyncUtils.getSyncObj();
    if (datasync == null)
      return;

    // No try block here, so any runtime exception from this overload reaches the caller.
    datasync.sync(keyvalue, cmdid);

  }

}
