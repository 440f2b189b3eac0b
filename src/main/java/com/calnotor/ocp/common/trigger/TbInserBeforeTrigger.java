/*
 * A callback run before an insert, which receives the row bean about to be inserted.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
 * 插入前触发
 */
public interface TbInserBeforeTrigger extends TbTrigger{

   public void beforeInsert(AbstractEntityBean newRow);
}
