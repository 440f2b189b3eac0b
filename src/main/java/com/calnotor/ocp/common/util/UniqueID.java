package com.calnotor.ocp.common.util;

/**
 * 全局唯一ID(长整型),由 UUID 的时间戳+进程+机器+序列算法生成
 */
public class UniqueID {

    private static final String KEY = "UniqueID";

    public static long getUniqueID() {
        return UUID.getId(KEY);
    }
}
