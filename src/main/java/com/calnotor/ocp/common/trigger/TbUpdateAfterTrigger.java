/*
 * A callback run after an update, which receives both the old and the new row beans.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
* 更新后触发
*/
public interface TbUpdateAfterTrigger extends TbTrigger{

   public void aftertUpdate(AbstractEntityBean oldRow, AbstractEntityBean newRow);
}
