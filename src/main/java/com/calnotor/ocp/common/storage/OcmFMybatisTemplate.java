/*
 * Inserts a bean as one SQL statement after removing some of its properties. beanToMap turns the
 * object into an ordered map, and its key editor calls ignore for each property. ignore drops
 * @Transient properties and DbSince properties whose version check in DbVerUtils fails. insert
 * copies the map into a BSON Document, builds SQL for the current database type with
 * QueryInsertExtractor, logs it, and runs it as the "mybatis.sql.insert" statement. The
 * constructors only pass their arguments on to FMybatisTemplate.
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
 * 增加注解形式,控制字段是否处理,根据@DbSince 控制
 */
public class OcmFMybatisTemplate extends FMybatisTemplate {


  /**
   * Used only to log each generated insert statement.
   */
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

  public OcmFMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType,
      String characterSet) {
    super(sqlSessionFactory, executorType, characterSet);
  }

  @Override
  public void insert(Object objectToSave, String tableName) {
    Document dbDoc = new Document();
    Map<String, Object> entity = beanToMap(objectToSave);
    // Entries are copied in the LinkedHashMap's order, so the document keeps the bean's property
    // order.
    for (Map.Entry<String, Object> entry : entity.entrySet()) {
      dbDoc.put(entry.getKey(), entry.getValue());
    }
    QueryInsertExtractor extractor = new QueryInsertExtractor(tableName, dbDoc);
    String sql = extractor.getQueryForSQL(getDBType());
    logger.logSQLQuery(sql);
    getSqlSessionTemplate().insert("mybatis.sql.insert", sql);
  }

  private Map<String, Object> beanToMap(Object bean) {
    // A Map has no annotated fields, so all of its entries are kept.
    if (bean instanceof Map) { //Map自身就是Map,直接转
      return BeanUtil.beanToMap(bean);
    }

    BeanDesc beanDesc = BeanUtil.getBeanDesc(bean.getClass());
    // The true argument leaves out properties whose value is null, and an editor result of null
    // drops that property's key.
    return BeanUtil
        .beanToMap(bean, new LinkedHashMap<String, Object>(), true, new Editor<String>() {
          @Override
          public String edit(String s) {
            if (ignore(beanDesc, s)) {
              return null;
            }
            return s;
          }
        });
  }


  private boolean ignore(BeanDesc beanDesc, String fieldName) {
    Field field = beanDesc.getField(fieldName);
    if (AnnotationUtil.hasAnnotation(field, Transient.class)) {
      // @Transient注解的字段不入库
      return true;
    }
    DbSince dbSince = AnnotationUtil.getAnnotation(field, DbSince.class);
    if (dbSince != null) {
      // A DbSince version above the configured DB_VER keeps the column out of the insert.
      return !DbVerUtils.checkDbVersion(dbSince);
    }
    return false;
  }
}
