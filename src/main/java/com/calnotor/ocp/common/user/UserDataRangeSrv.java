package com.calnotor.ocp.common.user;

/**
 * 用户数据范围过滤开关(线程内): 默认开启, 保存等操作调用 setlocalisrange(false) 关闭
 */
public class UserDataRangeSrv {

	private static final ThreadLocal<Boolean> localisrange = ThreadLocal.withInitial(() -> Boolean.TRUE);

	public static void setlocalisrange(boolean isrange) {
		localisrange.set(isrange);
	}

	public static boolean getlocalisrange() {
		return localisrange.get();
	}
}
