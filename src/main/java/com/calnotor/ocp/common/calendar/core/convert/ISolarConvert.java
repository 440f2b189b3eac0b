package com.calnotor.ocp.common.calendar.core.convert;

import com.calnotor.ocp.common.calendar.pojo.SolarDate;

/**
 * 公历实现者
 */
public interface ISolarConvert {

	/**
	 * 转换为公历
	 *
	 * @return 公历
	 */
	SolarDate toSolar();
}
