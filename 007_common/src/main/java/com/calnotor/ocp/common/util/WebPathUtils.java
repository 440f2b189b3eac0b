package com.calnotor.ocp.common.util;

import java.io.File;
import java.net.URL;

/**
 * 应用路径: 类路径根目录(以文件运行时), 从 jar 运行时为 jar 所在目录
 */
public class WebPathUtils {

	public static String getWebRootClassPath() {
		try {
			URL url = WebPathUtils.class.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(url.toURI());
			return (file.isDirectory() ? file : file.getParentFile()).getAbsolutePath();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}
}
