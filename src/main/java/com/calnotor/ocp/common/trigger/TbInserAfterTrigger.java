/*
 * A callback run after an insert, which receives the newly inserted row's bean.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
 * 插入后触发
 */
public interface TbInserAfterTrigger extends TbTrigger {

    public void afterInsert(AbstractEntityBean newRow);
}
