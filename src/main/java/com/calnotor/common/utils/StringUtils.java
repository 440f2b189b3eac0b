package com.calnotor.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(Object str) {
        return str == null || "".equals(str);
    }
}
