package com.calnotor.ocp.common.entity;

import java.io.InputStream;

/**
 * 上传的导入文件: 文件名与内容
 */
public class FileImportObject {

	private String filename;

	private InputStream stream;

	public FileImportObject() {
	}

	public FileImportObject(String filename, InputStream stream) {
		this.filename = filename;
		this.stream = stream;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}
}
