/*
 * Overrides insert so that a bean's fields are filtered before the INSERT SQL is built. Fields
 * annotated with Spring Data's @Transient are dropped, and so are fields whose DbSince annotation
 * fails DbVerUtils.checkDbVersion. The remaining map is copied into a BSON Document, and
 * QueryInsertExtractor renders it as SQL for the inherited database type. That SQL is logged and
 * passed as the parameter of the MyBatis statement "mybatis.sql.insert".
 */
package com.calnotor.ocp.common.storage;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.bean.BeanDesc;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.lang.Editor;

import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageLogger;
import com.calnotor.omd.storage.parser.QueryInsertExtractor;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.bson.Document;
import org.springframework.data.annotation.Transient;

/**
 * 重写插入方法: 控制字段的DB版本
 */
public class OcmFMybatisTemplate extends FMybatisTemplate {

    private FStorageLogger logger = new FStorageLogger();

    public OcmFMybatisTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public OcmFMybatisTemplate(SqlSessionFactory sqlSessionFactory, String characterSet) {
        super(sqlSessionFactory, characterSet);
    }

    public OcmFMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }

    public OcmFMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, String characterSet) {
        super(sqlSessionFactory, executorType, characterSet);
    }

    @Override
    public void insert(Object objectToSave, String tableName) {
        Document dbDoc = new Document();
        // Field filtering happens here, so dbDoc only ever holds the columns that survived
        // beanToMap.
        Map<String, Object> entity = beanToMap(objectToSave);
        for (Map.Entry<String, Object> entry : entity.entrySet()) {
            dbDoc.put(entry.getKey(), entry.getValue());
        }

        QueryInsertExtractor extractor = new QueryInsertExtractor(tableName, dbDoc);
        // The SQL dialect comes from the parent's getDBType(), so the same document can render
        // differently per configured database.
        String sql = extractor.getQueryForSQL(getDBType());

        logger.logSQLQuery(sql);
        getSqlSessionTemplate().insert("mybatis.sql.insert", sql);

    }


    /**
     * 这里做了字段版本控制，不符合条件的版本，就删除
     *
     * @param bean A bean
     * @return Map
     */
    private Map<String, Object> beanToMap(Object bean) {
        // Map input takes this shortcut and gets no @Transient or DbSince filtering, since there
        // are no fields to inspect.
        if (bean instanceof Map) {
            return BeanUtil.beanToMap(bean);
        }

        BeanDesc beanDesc = BeanUtil.getBeanDesc(bean.getClass());
        // In hutool's beanToMap, the true flag skips properties whose value is null. A key editor
        // that returns null makes hutool leave that property out of the map.
        Map<String, Object> entity = BeanUtil.beanToMap(bean, new LinkedHashMap(), true,
                new Editor<String>() {
                    @Override
                    public String edit(String t) {
                        // ignore() is consulted once per property name; a true result removes the
                        // key entirely rather than storing a null.
                        if (ignore(beanDesc, t)) {
                            return null;
                        }
                        return t;
                    }
                });
        return entity;
    }

    /**
     * 是否忽略存库，返回true则字段不会被存储
     *
     * @param beanDesc  bean 描述
     * @param fieldName 字段名，判断是否被忽略的bean字段
     * @return true 则忽略，false 不忽略
     */
    private boolean ignore(BeanDesc beanDesc, String fieldName) {
        Field field = beanDesc.getField(fieldName);

        // 带 @Transient 注解的字段不存库
        if (AnnotationUtil.hasAnnotation(field, Transient.class)) {
            return true;
        }

        // 本字段是 xx 版本的，但是而现在 db version 是 xxx版本，则 不存库
        DbSince dbSince = AnnotationUtil.getAnnotation(field, DbSince.class);
        if (dbSince != null) {
            // The field is kept only when checkDbVersion returns true; a field with no DbSince
            // falls through and is kept.
            return !DbVerUtils.checkDbVersion(dbSince);
        }

        return false;
    }
}
