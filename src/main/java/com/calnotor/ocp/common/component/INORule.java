package com.calnotor.ocp.common.component;

import java.util.Map;

/**
 * 编号规则项: 规则定义中的 #规则代码 由 getRuleCode() 相同的实现生成
 */
public interface INORule {

	//规则代码, 如 DAY、MON
	String getRuleCode();

	//生成规则项字符串, fields 为单据字段, NOW 为当前时间
	String getCodeStr(String ruleCode, Map<String, Object> fields);

	//日期规则: 日期变化时序号重新开始
	boolean isDateRule();
}
