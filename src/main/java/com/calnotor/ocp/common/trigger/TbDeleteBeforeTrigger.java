/*
 * A callback run before a delete; it receives the row bean, whose parameter is named newRow.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
* 删除前触发
*/
public interface TbDeleteBeforeTrigger extends TbTrigger{
   
   public void beforeDelete(AbstractEntityBean newRow);
}
