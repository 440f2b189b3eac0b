package com.calnotor.ocp.common.calendar.base;

/** 转换类型 **/
public enum ConvertFromType {
	// 从阳历转换到阴历
	FROM_SOLAR,
	// 从阴历转换到阳历
	FROM_LUNAR,
	// 从干支年转换到阳历
	FROM_CYCLE;
}
