package com.calnotor.omd.storage.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 把 Spring Data 的 Query(条件、排序、字段、分页)翻译为 select 语句。
 * <pre>
 * {f: v} -> f = v          {f: null} -> f IS NULL
 * $ne $lt $lte $gt $gte     -> <> < <= > >=
 * $in $nin                  -> IN / NOT IN
 * $exists                   -> IS NOT NULL / IS NULL
 * 正则($regex / Pattern)    -> LIKE (复杂正则: MySQL REGEXP, Oracle REGEXP_LIKE); 选项 i 在 Oracle 上不区分大小写
 * $and $or $nor $not        -> AND / OR / NOT(... OR ...) / NOT
 * </pre>
 * 常量按类型输出: 数字原样, 字符串加引号并转义, 日期, 布尔(1/0)
 */
public class QueryExtractor {

    public enum DBTYPE {
        MYSQL, ORACLE, SQLITE, OTHER
    }

    protected final String tableName;
    protected final Query  query;

    public QueryExtractor(String tableName, Query query) {
        this.tableName = tableName;
        this.query = query == null ? new Query() : query;
    }

    /**
     * select 语句
     */
    public String getQueryForSQL(DBTYPE dbtype) {
        return getQueryForSQL(dbtype, query.getLimit(), query.getSkip());
    }

    /**
     * select 语句,指定取数条数(limit<=0 不限)和跳过条数
     */
    public String getQueryForSQL(DBTYPE dbtype, int limit, long skip) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(getFieldsForSQL()).append(" from ").append(tableName);
        String where = getWhereForSQL(dbtype);
        if (!where.isEmpty()) {
            sql.append(" where ").append(where);
        }
        String order = getOrderForSQL();
        if (!order.isEmpty()) {
            sql.append(" order by ").append(order);
        }
        if (limit <= 0 && skip <= 0) {
            return sql.toString();
        }
        if (dbtype == DBTYPE.ORACLE) {
            StringBuilder page = new StringBuilder();
            page.append("select * from (select t_.*, rownum rn_ from (").append(sql).append(") t_");
            if (limit > 0) {
                page.append(" where rownum <= ").append(skip + limit);
            }
            page.append(") where rn_ > ").append(skip);
            return page.toString();
        }
        sql.append(" limit ").append(limit > 0 ? limit : Long.MAX_VALUE);
        if (skip > 0) {
            sql.append(" offset ").append(skip);
        }
        return sql.toString();
    }

    /**
     * 查询字段: 没有指定包含字段时为 *
     */
    public String getFieldsForSQL() {
        Document fields = query.getFieldsObject();
        List<String> cols = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Number && ((Number) v).intValue() == 0) {
                continue;
            }
            if (v instanceof Boolean && !((Boolean) v)) {
                continue;
            }
            cols.add(entry.getKey());
        }
        return cols.isEmpty() ? "*" : String.join(",", cols);
    }

    /**
     * 排序: f asc, g desc
     */
    public String getOrderForSQL() {
        Document sort = query.getSortObject();
        List<String> orders = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : sort.entrySet()) {
            Object v = entry.getValue();
            boolean desc = v instanceof Number && ((Number) v).intValue() < 0;
            orders.add(entry.getKey() + (desc ? " desc" : " asc"));
        }
        return String.join(",", orders);
    }

    /**
     * where 条件(不含 where 关键字),没有条件时为空串
     */
    public String getWhereForSQL(DBTYPE dbtype) {
        return parseDocument(query.getQueryObject(), dbtype);
    }

    /**
     * 解析一个条件文档,各条件以 and 连接
     */
    protected static String parseDocument(Map<String, Object> doc, DBTYPE dbtype) {
        List<String> conds = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String cond;
            if ("$and".equals(key)) {
                cond = joinList(value, " and ", dbtype);
            } else if ("$or".equals(key)) {
                cond = joinList(value, " or ", dbtype);
            } else if ("$nor".equals(key)) {
                cond = "not " + joinList(value, " or ", dbtype);
            } else if (key.startsWith("$")) {
                throw new UnsupportedOperationException("unsupported operator " + key);
            } else {
                cond = parseField(key, value, dbtype);
            }
            if (!cond.isEmpty()) {
                conds.add(cond);
            }
        }
        return String.join(" and ", conds);
    }

    private static String joinList(Object value, String sep, DBTYPE dbtype) {
        List<String> conds = new ArrayList<String>();
        for (Object o : toCollection(value)) {
            @SuppressWarnings("unchecked")
            String c = parseDocument((Map<String, Object>) o, dbtype);
            conds.add(c.isEmpty() ? "1=1" : "(" + c + ")");
        }
        if (conds.isEmpty()) {
            return "";
        }
        return "(" + String.join(sep, conds) + ")";
    }

    /**
     * MySQL 的列名加反引号(列名可能是保留字, 如 key)
     */
    public static String column(String field, DBTYPE dbtype) {
        return dbtype == DBTYPE.MYSQL && field.matches("[A-Za-z_][A-Za-z0-9_]*") ? "`" + field + "`" : field;
    }

    /**
     * 单个字段的条件
     */
    protected static String parseField(String field, Object value, DBTYPE dbtype) {
        field = column(field, dbtype);
        if (value == null) {
            return field + " is null";
        }
        if (value instanceof Pattern || value instanceof BsonRegularExpression) {
            return regex(field, value, dbtype);
        }
        if (value instanceof Map && isOperatorDoc((Map<?, ?>) value)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> ops = (Map<String, Object>) value;
            List<String> conds = new ArrayList<String>();
            for (Map.Entry<String, Object> op : ops.entrySet()) {
                if ("$options".equals(op.getKey())) {
                    continue;
                }
                Object v = "$regex".equals(op.getKey()) && ops.get("$options") != null
                        ? new BsonRegularExpression(String.valueOf(op.getValue()), String.valueOf(ops.get("$options"))) : op.getValue();
                conds.add(parseOperator(field, op.getKey(), v, dbtype));
            }
            return conds.size() == 1 ? conds.get(0) : "(" + String.join(" and ", conds) + ")";
        }
        return field + " = " + toSQLValue(value, dbtype);
    }

    private static boolean isOperatorDoc(Map<?, ?> map) {
        if (map.isEmpty()) {
            return false;
        }
        for (Object k : map.keySet()) {
            if (!(k instanceof String) || !((String) k).startsWith("$")) {
                return false;
            }
        }
        return true;
    }

    private static String parseOperator(String field, String op, Object value, DBTYPE dbtype) {
        switch (op) {
            case "$eq":
                return value == null ? field + " is null" : field + " = " + toSQLValue(value, dbtype);
            case "$ne":
                return value == null ? field + " is not null" : field + " <> " + toSQLValue(value, dbtype);
            case "$lt":
                return field + " < " + toSQLValue(value, dbtype);
            case "$lte":
                return field + " <= " + toSQLValue(value, dbtype);
            case "$gt":
                return field + " > " + toSQLValue(value, dbtype);
            case "$gte":
                return field + " >= " + toSQLValue(value, dbtype);
            case "$in":
                return in(field, value, false, dbtype);
            case "$nin":
                return in(field, value, true, dbtype);
            case "$exists":
                return field + (Boolean.FALSE.equals(value) ? " is null" : " is not null");
            case "$regex":
                return regex(field, value, dbtype);
            case "$not":
                return "not (" + parseField(field, value, dbtype) + ")";
            default:
                throw new UnsupportedOperationException("unsupported operator " + op + " on " + field);
        }
    }

    private static String in(String field, Object value, boolean not, DBTYPE dbtype) {
        Collection<?> list = toCollection(value);
        List<String> vals = new ArrayList<String>();
        boolean hasNull = false;
        for (Object o : list) {
            if (o == null) {
                hasNull = true;
            } else {
                vals.add(toSQLValue(o, dbtype));
            }
        }
        if (vals.isEmpty()) {
            if (hasNull) {
                return field + (not ? " is not null" : " is null");
            }
            return not ? "1=1" : "1=0";
        }
        String cond = field + (not ? " not in (" : " in (") + String.join(",", vals) + ")";
        if (hasNull) {
            return not ? "(" + cond + " and " + field + " is not null)" : "(" + cond + " or " + field + " is null)";
        }
        return cond;
    }

    private static Collection<?> toCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        List<Object> list = new ArrayList<Object>();
        list.add(value);
        return list;
    }

    /**
     * 正则条件: 简单正则(字面量、^、$、.*、.)写为 LIKE,其余写为数据库的正则匹配
     */
    private static String regex(String field, Object value, DBTYPE dbtype) {
        String re;
        if (value instanceof Pattern) {
            re = ((Pattern) value).pattern();
        } else if (value instanceof BsonRegularExpression) {
            re = ((BsonRegularExpression) value).getPattern();
        } else {
            re = String.valueOf(value);
        }
        boolean ci = value instanceof Pattern ? (((Pattern) value).flags() & Pattern.CASE_INSENSITIVE) != 0
                : value instanceof BsonRegularExpression && ((BsonRegularExpression) value).getOptions().contains("i");
        String like = regexToLike(re);
        if (like != null || dbtype == DBTYPE.SQLITE || dbtype == DBTYPE.OTHER) {
            if (like == null) {
                like = "%" + re + "%";
            }
            // 转义字符为反斜杠: MySQL 默认如此, 其它数据库要写 escape
            String escape = dbtype == DBTYPE.MYSQL ? "" : " escape '\\'";
            if (ci && dbtype == DBTYPE.ORACLE) {
                return "upper(" + field + ") like upper(" + quote(like, dbtype) + ")" + escape;
            }
            return field + " like " + quote(like, dbtype) + escape;
        }
        if (dbtype == DBTYPE.ORACLE) {
            return "regexp_like(" + field + ", " + quote(re, dbtype) + (ci ? ", 'i')" : ")");
        }
        return field + " regexp " + quote(re, dbtype);
    }

    /**
     * 正则转 LIKE 模式,不能转换时返回null
     */
    static String regexToLike(String re) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int end = re.length();
        boolean anchoredStart = re.startsWith("^");
        if (anchoredStart) {
            start = 1;
        }
        boolean anchoredEnd = end > start && re.endsWith("$") && !re.endsWith("\\$");
        if (anchoredEnd) {
            end--;
        }
        if (!anchoredStart) {
            sb.append('%');
        }
        for (int i = start; i < end; i++) {
            char c = re.charAt(i);
            if (c == '\\') {
                if (i + 1 >= end) {
                    return null;
                }
                char n = re.charAt(++i);
                if (Character.isLetterOrDigit(n)) {
                    return null; // \d \w 等字符类
                }
                appendLikeChar(sb, n);
            } else if (c == '.') {
                if (i + 1 < end && re.charAt(i + 1) == '*') {
                    sb.append('%');
                    i++;
                } else {
                    sb.append('_');
                }
            } else if ("[](){}|+?*^$".indexOf(c) >= 0) {
                return null;
            } else {
                appendLikeChar(sb, c);
            }
        }
        if (!anchoredEnd) {
            sb.append('%');
        }
        return sb.toString().replaceAll("%+", "%");
    }

    private static void appendLikeChar(StringBuilder sb, char c) {
        if (c == '%' || c == '_' || c == '\\') {
            sb.append('\\');
        }
        sb.append(c);
    }

    /**
     * 常量转为SQL字面量
     */
    public static String toSQLValue(Object value, DBTYPE dbtype) {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            String fmt = (value instanceof java.sql.Date) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return dateLiteral(new SimpleDateFormat(fmt).format((Date) value), dbtype);
        }
        if (value instanceof LocalDateTime) {
            return dateLiteral(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format((TemporalAccessor) value), dbtype);
        }
        if (value instanceof LocalDate) {
            return dateLiteral(DateTimeFormatter.ofPattern("yyyy-MM-dd").format((TemporalAccessor) value), dbtype);
        }
        if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
            return quote(value instanceof Enum ? ((Enum<?>) value).name() : value.toString(), dbtype);
        }
        // 其它对象(Map、集合、bean)按JSON文本存储
        return quote(JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat), dbtype);
    }

    private static String dateLiteral(String s, DBTYPE dbtype) {
        if (dbtype == DBTYPE.ORACLE) {
            return s.length() > 10 ? "to_date('" + s + "','yyyy-mm-dd hh24:mi:ss')" : "to_date('" + s + "','yyyy-mm-dd')";
        }
        return "'" + s + "'";
    }

    /**
     * 字符串加单引号: 单引号加倍, MySQL 下反斜杠转义;
     * "#{" 写为 "\\#{",避免 MyBatis 把它当作参数占位符
     */
    public static String quote(String s, DBTYPE dbtype) {
        String v = s.replace("'", "''");
        if (dbtype == DBTYPE.MYSQL) {
            v = v.replace("\\", "\\\\");
        }
        return "'" + v.replace("#{", "\\#{") + "'";
    }
}
