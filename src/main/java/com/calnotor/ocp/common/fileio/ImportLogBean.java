/*
 * Holds one import-log record, persisted by Spring Data to the "importlog" MongoDB collection: the
 * operator, bill module and bill number, the imported file name and path, the import time, the
 * duration, the client connection details and an error count. The class has only plain fields
 * behind getter/setter pairs, with no logic or validation. Any shared behaviour comes from
 * AbstractEntityBean.
 */
package com.calnotor.ocp.common.fileio;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is fixed here, so renaming it points reads and writes at a different
 * collection.
 */
@Document(collection = "importlog")
public class ImportLogBean extends AbstractEntityBean {
	private static final long serialVersionUID = 7372883655313233207L;

	/**
	 * Primitive long, so an unset key reads as 0, not null.
	 */
	private long ph_key;
	private Date ph_timestamp;
	/**
	 * Primitive long as well, so a missing merchant reads as 0.
	 */
	private long ent_id; // 商户ID
	private String billmoduleid; // 单据代码
	private String billno; // 单据编号
	private String oper; // 操作员
	private String oper_name; // 操作员名称
	private Date impdate; // 导入时间
	private String filename; // 导入文件名
	private String filepath; // 导入文件全路径名
	/**
	 * Stored as a double, and this class sets no time unit, so writers and readers must agree on
	 * one.
	 */
	private double times; // 导入耗费时间
	private String ip;
	/**
	 * The port is kept as a String, not a number.
	 */
	private String port;
	private String client;
	/**
	 * A double even though it counts errors, so whole counts are stored as floating-point values.
	 */
	private double errcount;
	private String url;

	/**
	 * The accessors copy values in and out unchanged, so null dates and strings are stored exactly
	 * as they are set.
	 */
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getOper_name() {
		return oper_name;
	}

	public void setOper_name(String oper_name) {
		this.oper_name = oper_name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Date getImpdate() {
		return impdate;
	}

	public void setImpdate(Date impdate) {
		this.impdate = impdate;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public double getTimes() {
		return times;
	}

	public void setTimes(double times) {
		this.times = times;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getErrcount() {
		return errcount;
	}

	public void setErrcount(double errcount) {
		this.errcount = errcount;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

}
