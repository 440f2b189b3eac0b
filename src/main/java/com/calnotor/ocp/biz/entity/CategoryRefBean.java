/*
 * Carries five numbered code values and five matching name values as plain mutable strings, with
 * one getter and setter per field and no validation or other logic.
 */
package com.calnotor.ocp.biz.entity;

public class CategoryRefBean {

	/**
	 * These fields have no access modifier, so classes in the same package can read and write them
	 * directly without the accessors, and each starts as null.
	 */
	String class1_code;
	String class2_code;
	String class3_code;
	String class4_code;
	String class5_code;
	/**
	 * Each name field pairs by its number with a code field above, but nothing links them, so
	 * setting one leaves the other unchanged.
	 */
	String class1_name;
	String class2_name;
	String class3_name;
	String class4_name;
	String class5_name;

	public String getClass1_code() {
		return class1_code;
	}

	/**
	 * Stores the argument as given, so a null is accepted and later returned by the getter.
	 */
	public void setClass1_code(String class1_code) {
		this.class1_code = class1_code;
	}

	public String getClass2_code() {
		return class2_code;
	}

	public void setClass2_code(String class2_code) {
		this.class2_code = class2_code;
	}

	public String getClass3_code() {
		return class3_code;
	}

	public void setClass3_code(String class3_code) {
		this.class3_code = class3_code;
	}

	public String getClass4_code() {
		return class4_code;
	}

	public void setClass4_code(String class4_code) {
		this.class4_code = class4_code;
	}

	public String getClass5_code() {
		return class5_code;
	}

	public void setClass5_code(String class5_code) {
		this.class5_code = class5_code;
	}

	public String getClass1_name() {
		return class1_name;
	}

	public void setClass1_name(String class1_name) {
		this.class1_name = class1_name;
	}

	public String getClass2_name() {
		return class2_name;
	}

	public void setClass2_name(String class2_name) {
		this.class2_name = class2_name;
	}

	public String getClass3_name() {
		return class3_name;
	}

	public void setClass3_name(String class3_name) {
		this.class3_name = class3_name;
	}

	public String getClass4_name() {
		return class4_name;
	}

	public void setClass4_name(String class4_name) {
		this.class4_name = class4_name;
	}

	public String getClass5_name() {
		return class5_name;
	}

	public void setClass5_name(String class5_name) {
		this.class5_name = class5_name;
	}

}
