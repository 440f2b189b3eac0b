package com.calnotor.ocp.common.calendar.core.convert;

import com.calnotor.ocp.common.calendar.pojo.CycleDate;

/**
 * 循环历实现者
 */
public interface ICycleConvert {

	/**
	 * 转换为循环历
	 *
	 * @return 循环历
	 */
	CycleDate toCycle();
}
