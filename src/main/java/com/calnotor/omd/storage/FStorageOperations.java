package com.calnotor.omd.storage;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 存储操作: 以 Spring Data 的 Query / Criteria / Update 描述条件,由实现翻译为SQL执行。
 * 表名取参数,否则取类上 @Document(collection)。
 */
public interface FStorageOperations {

    /** 查询一条,转为类对象;没有时返回null */
    <T> T selectOne(Query query, Class<T> entityClass);

    /** 查询一条;没有时返回null */
    Map<String, Object> selectOne(Query query, String tableName);

    <T> List<T> select(Query query, Class<T> entityClass);

    <T> List<T> select(Query query, Class<T> entityClass, String tableName);

    List<Map<String, Object>> select(Query query, String tableName);

    /** 插入对象(bean),表名取 @Document */
    void insert(Object objectToSave);

    /** 插入对象(bean、Map 或 JSONObject)到指定表 */
    void insert(Object objectToSave, String tableName);

    /** @return 更新的行数 */
    int update(Query query, Update update, Class<?> entityClass);

    /** @return 更新的行数 */
    int update(Query query, Update update, String tableName);

    /** @return 删除的行数 */
    int delete(Query query, Class<?> entityClass);

    /** @return 删除的行数 */
    int delete(Query query, String tableName);

    /** 使用后释放;共享对象调用后仍可继续使用 */
    void destroy();
}
