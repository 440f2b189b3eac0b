package com.calnotor.ocp.common.util;

import java.io.File;
import java.net.URL;

/**
 * 应用的类路径根目录(memcached.ini, impconfig.ini 等配置文件所在目录), 结尾不带 /
 */
public class WebPathUtils {

    public static String getWebRootClassPath() {
        URL url = Thread.currentThread().getContextClassLoader().getResource("");
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).getAbsolutePath();
            } catch (Exception e) {
                return new File(url.getPath()).getAbsolutePath();
            }
        }
        // 以 jar 运行时取启动目录
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }
}
