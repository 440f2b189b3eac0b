/*
 * A callback run before an update; it receives the old and new row beans in that order.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
* 更新前触发
*/
public interface TbUpdateBeforeTrigger extends TbTrigger{

   public void updateBeforetrigger(AbstractEntityBean oldRow, AbstractEntityBean newRow);
}
