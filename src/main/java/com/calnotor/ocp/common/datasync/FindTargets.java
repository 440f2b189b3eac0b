/*
 * Strategy that returns target strings for a command config and key value.
 */
package com.calnotor.ocp.common.datasync;

import java.util.List;
import java.util.Map;

public interface FindTargets {
  public List<String> find(Map<String,Object> cmdconfg,String keyvalue);
  
}
