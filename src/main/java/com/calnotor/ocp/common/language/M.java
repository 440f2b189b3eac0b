package com.calnotor.ocp.common.language;

/**
 * 可以直接使用的国际化字符串处理类
 * @see MessageUtils
 */
public class M {

    /**
     * 如果可能返回国际化字符串，如果没有则原封返回
     * @param key 国际化指定Key
     * @return 返回key对应的字符串，如果没有则原封返回，不会返回null
     */
    public static String s(String key) {
        return MessageUtils.getString( key );
    }

    /**
     * 如果可能返回国际化字符串，如果没有则原封返回
     * @param key 国际化指定Key
     * @return 返回key对应的字符串，如果没有则原封返回，不会返回null
     */
    public static String s(String key, String... parameters) {
        // Java picks this over the Object... overload when every argument is a String; a call with
        // only a key resolves to s(String).
        return MessageUtils.getString(key, parameters);
    }

    /**
     * 如果存在返回国际化字符串,如果没有返回原字符串
     */
    public static String s(String key, Object... parameters) {
        return MessageUtils.getString(key, parameters);
    }

    /**
     * 返回栈中Trace数据
     */
    public static String trace(Throwable e) {
        return MessageUtils.getClassTrace(e);
    }
}
