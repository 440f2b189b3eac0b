/*
 * Contract for pushing a change to sync, from an entity bean with or without a command id, or from
 * a key value and command id.
 */
package com.calnotor.ocp.common.datasync;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

public interface DataSyncService {

  public void sync(AbstractEntityBean bean) throws IllegalArgumentException, IllegalAccessException;
  
  public void sync(AbstractEntityBean bean, String cmdid) throws IllegalArgumentException, IllegalAccessException;
  /**
   * Unlike both bean overloads, this one declares no checked exceptions.
   */
  public void sync(String keyvalue,String cmdid) ;
  
}
