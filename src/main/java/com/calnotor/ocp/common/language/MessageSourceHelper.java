package com.calnotor.ocp.common.language;

import java.text.MessageFormat;

/**
 * 国际化消息: 按语言取 key 的文本(没有则原样), 再按 {0}.. 格式化
 */
public class MessageSourceHelper {

    public static String getMessage(String key, String lang) {
        if (key == null) return null;
        if (lang == null || lang.isEmpty()) return M.s(key);
        java.util.Locale old = MessageUtils.getLocale();
        try {
            MessageUtils.setLocale(MessageUtils.simpleLocaleCode.getOrDefault(lang.toUpperCase(), lang));
            return M.s(key);
        } finally {
            MessageUtils.setLocale(old);
        }
    }

    public static String formatMessage(String pattern, Object... args) {
        return formatLangMessage(null, pattern, args);
    }

    public static String formatLangMessage(String lang, String pattern, Object... args) {
        String text = getMessage(pattern, lang);
        if (text == null || args == null || args.length == 0) return text;
        try {
            return MessageFormat.format(text.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
