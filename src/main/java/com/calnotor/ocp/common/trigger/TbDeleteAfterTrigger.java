/*
 * A callback run after a delete, which receives the removed row's bean.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
* 删除后触发
*/
public interface TbDeleteAfterTrigger extends TbTrigger {

   public void afterDelete(AbstractEntityBean oldRow);
}
