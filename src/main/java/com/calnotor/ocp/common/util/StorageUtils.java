package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.storage.DbVerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * JSON参数与存储对象(bean、Query、Update)之间的转换
 */
public class StorageUtils {

    /** 查询返回字段,逗号分隔;从表写为 名称(字段,...) */
    public static final String FIELDS          = "fields";
    public static final String PAGE_NO         = "page_no";
    public static final String PAGE_SIZE       = "page_size";
    /** 排序字段,逗号分隔 */
    public static final String ORDER_FIELD     = "order_field";
    /** 排序方向 asc/desc,逗号分隔时与排序字段一一对应 */
    public static final String ORDER_DIRECTION = "order_direction";

    /**
     * JSON字符串转为bean
     */
    public static <T> T parseBeanObject(String json, Class<?> clazz) {
        return parseBeanObject(JSON.parseObject(json), clazz);
    }

    /**
     * JSON转为bean
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseBeanObject(JSONObject json, Class<?> clazz) {
        if (json == null) {
            return null;
        }
        return (T) json.toJavaObject(clazz);
    }

    /**
     * 列表(Map或JSON)转为bean列表
     */
    public static List<Object> toJavaObject(List<?> list, Class<?> clazz) {
        List<Object> rtn = new ArrayList<Object>();
        if (list == null) {
            return rtn;
        }
        for (Object o : list) {
            if (o == null || clazz.isInstance(o)) {
                rtn.add(o);
            } else if (o instanceof JSONObject) {
                rtn.add(((JSONObject) o).toJavaObject(clazz));
            } else {
                rtn.add(JSON.toJavaObject((JSON) JSON.toJSON(o), clazz));
            }
        }
        return rtn;
    }

    /**
     * 由JSON参数构造查询:
     * <pre>
     * {"f": v}                    f = v (按bean字段类型转换)
     * {"f": [a,b]}                f in (a,b)
     * {"f": {"$in": [..] | "a,b"}, "$nin", "$ne", "$lt", "$lte", "$gt", "$gte",
     *       "$is" / "=" / "==", "$regex" / "like", "$exists"}
     * {"$or": [{..},{..}]}, {"$and": [..]}, {"$nor": [..]}
     * fields, page_no / page_size, order_field / order_direction
     * </pre>
     * clazz 不为空时,不是bean字段的key(及排序字段)被忽略
     */
    public static Query createQueryFormJson(JSONObject json, Class<?> clazz) {
        Query query = new Query();
        if (json == null) {
            return query;
        }
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            if (FIELDS.equals(key) || PAGE_NO.equals(key) || PAGE_SIZE.equals(key) || ORDER_FIELD.equals(key)
                    || ORDER_DIRECTION.equals(key)) {
                continue;
            }
            Criteria c = createCriteria(key, entry.getValue(), clazz);
            if (c != null) {
                query.addCriteria(c);
            }
        }

        // 返回字段
        Object fields = json.get(FIELDS);
        if (fields != null && !StringUtils.isEmpty(fields.toString())) {
            for (String f : splitTopLevel(fields.toString())) {
                if (f.isEmpty() || f.indexOf('(') >= 0) {
                    continue;
                }
                Field fld = clazz == null ? null : AbstractEntityBean.fetchDeclaredField(clazz, f);
                if (clazz != null && (fld == null || isIgnoreColumn(fld))) {
                    continue;
                }
                query.fields().include(f);
            }
        }

        // 分页
        int pageSize = json.getIntValue(PAGE_SIZE);
        if (pageSize > 0) {
            int pageNo = Math.max(json.getIntValue(PAGE_NO), 1);
            query.skip((long) (pageNo - 1) * pageSize);
            query.limit(pageSize);
        }

        // 排序
        String orderField = json.getString(ORDER_FIELD);
        if (!StringUtils.isEmpty(orderField)) {
            String[] flds = orderField.split(",");
            String[] dirs = StringUtils.isEmpty(json.getString(ORDER_DIRECTION)) ? new String[0]
                    : json.getString(ORDER_DIRECTION).split(",");
            List<Sort.Order> orders = new ArrayList<Sort.Order>();
            for (int i = 0; i < flds.length; i++) {
                String f = flds[i].trim();
                // 排序字段写入SQL: 只取bean字段
                if (f.isEmpty() || (clazz != null && AbstractEntityBean.fetchDeclaredField(clazz, f) == null)) {
                    continue;
                }
                String dir = dirs.length == 0 ? "asc" : dirs[Math.min(i, dirs.length - 1)].trim();
                orders.add("desc".equalsIgnoreCase(dir) ? Sort.Order.desc(f) : Sort.Order.asc(f));
            }
            if (!orders.isEmpty()) {
                query.with(Sort.by(orders));
            }
        }
        return query;
    }

    private static Criteria createCriteria(String key, Object value, Class<?> clazz) {
        if ("$or".equals(key) || "$and".equals(key) || "$nor".equals(key)) {
            List<Criteria> subs = new ArrayList<Criteria>();
            for (Object o : toList(value)) {
                JSONObject sub = o instanceof JSONObject ? (JSONObject) o : (JSONObject) JSON.toJSON(o);
                Criteria c = new Criteria();
                List<Criteria> items = new ArrayList<Criteria>();
                for (Map.Entry<String, Object> e : sub.entrySet()) {
                    Criteria item = createCriteria(e.getKey(), e.getValue(), clazz);
                    if (item != null) {
                        items.add(item);
                    }
                }
                if (items.isEmpty()) {
                    continue; // 没有可用条件的分支(键都不是bean字段)不参与
                }
                if (items.size() == 1) {
                    c = items.get(0);
                } else {
                    c.andOperator(items.toArray(new Criteria[0]));
                }
                subs.add(c);
            }
            if (subs.isEmpty()) {
                return null;
            }
            Criteria[] arr = subs.toArray(new Criteria[0]);
            if ("$or".equals(key)) {
                return new Criteria().orOperator(arr);
            }
            if ("$and".equals(key)) {
                return new Criteria().andOperator(arr);
            }
            return new Criteria().norOperator(arr);
        }
        if (key.startsWith("$")) {
            return null;
        }

        Field fld = null;
        if (clazz != null) {
            fld = AbstractEntityBean.fetchDeclaredField(clazz, key);
            if (fld == null || isIgnoreColumn(fld)) {
                return null;
            }
        }
        Class<?> type = fld == null ? null : fld.getType();

        Criteria c = Criteria.where(key);
        if (value instanceof JSONObject) {
            JSONObject ops = (JSONObject) value;
            for (Map.Entry<String, Object> op : ops.entrySet()) {
                Object v = op.getValue();
                switch (op.getKey().toLowerCase()) {
                    case "$in":
                    case "in":
                        c.in(inValues(v, type));
                        break;
                    case "$nin":
                    case "notin":
                        c.nin(inValues(v, type));
                        break;
                    case "$ne":
                    case "<>":
                    case "!=":
                        c.ne(cast(v, type));
                        break;
                    case "$lt":
                    case "<":
                        c.lt(cast(v, type));
                        break;
                    case "$lte":
                    case "<=":
                        c.lte(cast(v, type));
                        break;
                    case "$gt":
                    case ">":
                        c.gt(cast(v, type));
                        break;
                    case "$gte":
                    case ">=":
                        c.gte(cast(v, type));
                        break;
                    case "$is":
                    case "=":
                    case "==":
                        // 与其它运算并存时为 $eq
                        c.is(cast(v, type));
                        break;
                    case "$regex":
                    case "like":
                        c.regex(String.valueOf(v));
                        break;
                    case "$exists":
                        c.exists(TypeUtils.castToBoolean(v));
                        break;
                    default:
                        throw new IllegalArgumentException("unsupported operator " + op.getKey() + " of " + key);
                }
            }
            return c;
        }
        if (value instanceof Collection) {
            return c.in(inValues(value, type));
        }
        return c.is(cast(value, type));
    }

    private static List<Object> inValues(Object v, Class<?> type) {
        List<Object> vals = new ArrayList<Object>();
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String item : s.split(",")) {
                vals.add(cast(item.trim(), type));
            }
            return vals;
        }
        for (Object o : toList(v)) {
            vals.add(cast(o, type));
        }
        return vals;
    }

    private static List<?> toList(Object v) {
        if (v instanceof List) {
            return (List<?>) v;
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return v == null ? new ArrayList<Object>() : Arrays.asList(v);
    }

    /**
     * 按字段类型转换条件值(例如 "1" -> long 1);转换失败保留原值
     */
    private static Object cast(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v) || Collection.class.isAssignableFrom(type)
                || Map.class.isAssignableFrom(type)) {
            return v;
        }
        if (v instanceof String && ((String) v).isEmpty() && type != String.class) {
            return v;
        }
        try {
            return TypeUtils.cast(v, type, null);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static boolean isIgnoreColumn(Field fld) {
        return Modifier.isStatic(fld.getModifiers()) || DbVerUtils.isIgnoreField(fld);
    }

    /**
     * 由bean构造更新: keys 中每个bean字段 $set 为bean的值(忽略 @Transient 与版本不符的字段)
     */
    public static Update createUpdateFormBean(Object bean, Set<String> keys) throws IllegalAccessException {
        Update update = new Update();
        for (String key : keys) {
            Field fld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), key);
            if (fld == null || isIgnoreColumn(fld)) {
                continue;
            }
            Object v = fld.get(bean);
            if (v instanceof Collection && !(v instanceof JSONArray)) {
                continue;
            }
            update.set(key, v);
        }
        return update;
    }

    /**
     * 从字段串中取出从表 key 的字段: "a,b,details(x,y,page_no=1),c" 取 details 得 "x,y,page_no=1";
     * 没有括号或没有该从表时返回空串
     */
    public static String parseChildParamKeyFields(String fields, String key) {
        if (StringUtils.isEmpty(fields) || StringUtils.isEmpty(key)) {
            return "";
        }
        for (String item : splitTopLevel(fields)) {
            int p = item.indexOf('(');
            if (p > 0 && item.endsWith(")") && item.substring(0, p).trim().equals(key)) {
                return item.substring(p + 1, item.length() - 1).trim();
            }
        }
        return "";
    }

    /**
     * 按不在括号内的逗号拆分
     */
    private static List<String> splitTopLevel(String s) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                items.add(sb.toString().trim());
                sb.setLength(0);
                continue;
            }
            sb.append(ch);
        }
        items.add(sb.toString().trim());
        return items;
    }
}
