package com.calnotor.ocp.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

/**
 * 实体对象基类: 企业ID、语言,以及按反射读取的实体约定(静态常量)
 * <p>
 * 子类可声明以下静态常量覆盖默认值(BasicComponentService 通过 fetchDeclaredField 读取):
 * ID_KEY 主键字段, UNIQUE_KEYS 唯一键(逗号分隔的字段组), DEPENDENCY 依赖{字段:类},
 * MASTER_SLAVE_KEY 主从关联字段, ORDER_FLD / ORDER_DIR 默认排序, RETURN_FIELDS 默认返回字段
 */
public abstract class AbstractEntityBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 主键字段 */
    protected static final String ID_KEY = "ph_key";
    /** 唯一键,每个元素为逗号分隔的一组字段 */
    protected static final String[] UNIQUE_KEYS = null;
    /** 依赖关系 key=字段, value=依赖类 */
    protected static final Map<String, Object> DEPENDENCY = null;
    /** 主从关联字段 */
    protected static final String MASTER_SLAVE_KEY = null;
    /** 默认排序字段 */
    protected static final String ORDER_FLD = null;
    /** 默认排序方向 */
    protected static final String ORDER_DIR = null;
    /** 默认返回字段 */
    protected static final String[] RETURN_FIELDS = null;

    /** 企业ID */
    protected long ent_id;

    /** 语言(不入库) */
    @Transient
    protected transient String lang;

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    @JSONField(serialize = false)
    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * 新增时按会话初始化公共成员
     */
    public void initInsertMember(ServiceSession session) {
        if (session == null) {
            return;
        }
        if (getEnt_id() == 0 && session.getEnt_id() != null) {
            setEnt_id(session.getEnt_id());
        }
        if (StringUtils.isEmpty(lang)) {
            lang = session.getLang();
        }
    }

    /**
     * 新增时按主表对象初始化公共成员(从表)
     */
    public void initInsertMember(AbstractEntityBean bean) {
        if (bean == null) {
            return;
        }
        if (getEnt_id() == 0) {
            setEnt_id(bean.getEnt_id());
        }
        if (StringUtils.isEmpty(lang)) {
            lang = bean.getLang();
        }
    }

    /**
     * 修改时按会话初始化公共成员
     */
    public void initUpdateMember(ServiceSession session) {
        initInsertMember(session);
    }

    /**
     * 修改时按主表对象初始化公共成员(从表)
     */
    public void initUpdateMember(AbstractEntityBean bean) {
        initInsertMember(bean);
    }

    /**
     * 本对象的表名
     */
    public String fetchAnnotationTableName() {
        return fetchAnnotationTableName(getClass());
    }

    /**
     * 本对象的字段(含父类),找不到返回null
     */
    public Field fetchDeclaredField(String name) {
        return fetchDeclaredField(getClass(), name);
    }

    /**
     * 本对象的全部字段名,逗号分隔追加到sb
     */
    public void fetchAllDeclaredField(StringBuffer sb) {
        fetchAllDeclaredField(getClass(), sb);
    }

    /**
     * 类的表名: @Document(collection),没有注解时取类名小写
     */
    public static String fetchAnnotationTableName(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        Document doc = AnnotatedElementUtils.findMergedAnnotation(clazz, Document.class);
        if (doc != null && !StringUtils.isEmpty(doc.collection())) {
            return doc.collection();
        }
        return clazz.getSimpleName().toLowerCase();
    }

    /**
     * 查找字段(由子类向父类逐级查找),设为可访问,找不到返回null
     */
    public static Field fetchDeclaredField(Class<?> clazz, String name) {
        if (clazz == null || StringUtils.isEmpty(name)) {
            return null;
        }
        for (Class<?> cl = clazz; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            try {
                Field field = cl.getDeclaredField(name.trim());
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        return null;
    }

    /**
     * 按逗号分隔的字段名查找多个字段,找不到的位置为null
     */
    public static Field[] fetchDeclaredFields(Class<?> clazz, String names) {
        if (StringUtils.isEmpty(names)) {
            return new Field[0];
        }
        String[] fieldNames = names.split(",");
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = fetchDeclaredField(clazz, fieldNames[i]);
        }
        return fields;
    }

    /**
     * 类(含父类)的全部实例字段名,逗号分隔追加到sb;同名字段只取子类的
     */
    public static void fetchAllDeclaredField(Class<?> clazz, StringBuffer sb) {
        Set<String> names = new HashSet<String>();
        for (Class<?> cl = clazz; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !names.add(field.getName())) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(field.getName());
            }
        }
    }
}
