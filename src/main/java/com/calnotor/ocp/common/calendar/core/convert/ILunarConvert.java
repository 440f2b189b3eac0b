package com.calnotor.ocp.common.calendar.core.convert;

import com.calnotor.ocp.common.calendar.pojo.LunarDate;

/**
 * 农历实现者
 */
public interface ILunarConvert {

	/**
	 * 转换为农历
	 *
	 * @return 农历
	 */
	LunarDate toLunar();
}
