package com.calnotor.ocp.common.datarange;

import java.io.Serializable;

/**
 * 模块的操作方法: name 为方法编码, text 为名称
 */
public class ModuleMethodBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
