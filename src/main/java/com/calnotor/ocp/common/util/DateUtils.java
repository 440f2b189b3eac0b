package com.calnotor.ocp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具: 在 commons-lang3 DateUtils(addSeconds、parseDate、parseDateStrictly ...)之上增加本项目用到的转换
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    /**
     * 把 LocalDate / LocalDateTime / 毫秒数 转为 Date,其它对象原样返回
     */
    public static Object filterLocalDate(Object o) {
        if (o instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) o).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (o instanceof LocalDate) {
            return Date.from(((LocalDate) o).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (o instanceof Long) {
            return new Date((Long) o);
        }
        return o;
    }

    /**
     * 按格式输出日期,日期为null时返回空串
     */
    public static String formatDateByFormat(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format).format(date);
    }
}
