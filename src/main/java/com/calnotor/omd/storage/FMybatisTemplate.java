package com.calnotor.omd.storage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.omd.storage.parser.QueryDeleteExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;
import com.calnotor.omd.storage.parser.QueryInsertExtractor;
import com.calnotor.omd.storage.parser.QueryUpdateExtractor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.bson.Document;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 基于 MyBatis 的存储实现: Query / Criteria / Update 翻译为SQL,经 mapper(namespace mybatis.sql)
 * 的 select / insert / update / delete 语句(${value})执行。
 */
public class FMybatisTemplate implements FStorageOperations {

    private static final String NS = "mybatis.sql.";

    private final SqlSessionTemplate sqlSessionTemplate;
    private final String             characterSet;
    private volatile DBTYPE          dbType;
    private final FStorageLogger     logger = new FStorageLogger();

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory) {
        this(sqlSessionFactory, sqlSessionFactory.getConfiguration().getDefaultExecutorType(), null);
    }

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, String characterSet) {
        this(sqlSessionFactory, sqlSessionFactory.getConfiguration().getDefaultExecutorType(), characterSet);
    }

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        this(sqlSessionFactory, executorType, null);
    }

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, String characterSet) {
        this.sqlSessionTemplate = new SqlSessionTemplate(sqlSessionFactory, executorType);
        this.characterSet = characterSet;
    }

    public SqlSessionTemplate getSqlSessionTemplate() {
        return sqlSessionTemplate;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    /**
     * 数据库类型,取自连接的产品名(MariaDB/MySQL -> MYSQL)
     */
    public DBTYPE getDBType() {
        if (dbType == null) {
            DataSource ds = sqlSessionTemplate.getConfiguration().getEnvironment().getDataSource();
            try (Connection conn = ds.getConnection()) {
                String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
                if (name.contains("mysql") || name.contains("mariadb")) {
                    dbType = DBTYPE.MYSQL;
                } else if (name.contains("oracle")) {
                    dbType = DBTYPE.ORACLE;
                } else if (name.contains("sqlite")) {
                    dbType = DBTYPE.SQLITE;
                } else {
                    dbType = DBTYPE.OTHER;
                }
            } catch (Exception e) {
                throw new IllegalStateException("can not get database type: " + e.getMessage(), e);
            }
        }
        return dbType;
    }

    // ---------------- 查询 ----------------

    @Override
    public <T> T selectOne(Query query, Class<T> entityClass) {
        List<Map<String, Object>> list = doSelect(query, tableOf(entityClass), 1);
        return list.isEmpty() ? null : toBean(list.get(0), entityClass);
    }

    @Override
    public Map<String, Object> selectOne(Query query, String tableName) {
        List<Map<String, Object>> list = doSelect(query, tableName, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> List<T> select(Query query, Class<T> entityClass) {
        return select(query, entityClass, tableOf(entityClass));
    }

    @Override
    public <T> List<T> select(Query query, Class<T> entityClass, String tableName) {
        List<Map<String, Object>> rows = doSelect(query, tableName, 0);
        List<T> list = new ArrayList<T>(rows.size());
        for (Map<String, Object> row : rows) {
            list.add(toBean(row, entityClass));
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> select(Query query, String tableName) {
        return doSelect(query, tableName, 0);
    }

    /**
     * @param limit 大于0时覆盖 query 的取数条数
     */
    protected List<Map<String, Object>> doSelect(Query query, String tableName, int limit) {
        QueryExtractor extractor = new QueryExtractor(tableName, query);
        String sql = limit > 0 ? extractor.getQueryForSQL(getDBType(), limit, query == null ? 0 : query.getSkip())
                : extractor.getQueryForSQL(getDBType());
        logger.logSQLQuery(sql);
        return sqlSessionTemplate.selectList(NS + "select", sql);
    }

    // ---------------- 增删改 ----------------

    @Override
    public void insert(Object objectToSave) {
        if (objectToSave instanceof Map) {
            throw new IllegalArgumentException("table name is required to insert a map");
        }
        insert(objectToSave, tableOf(objectToSave.getClass()));
    }

    @Override
    public void insert(Object objectToSave, String tableName) {
        Document doc = new Document();
        doc.putAll(toColumns(objectToSave));
        String sql = new QueryInsertExtractor(tableName, doc).getQueryForSQL(getDBType());
        logger.logSQLQuery(sql);
        sqlSessionTemplate.insert(NS + "insert", sql);
    }

    @Override
    public int update(Query query, Update update, Class<?> entityClass) {
        return update(query, update, tableOf(entityClass));
    }

    @Override
    public int update(Query query, Update update, String tableName) {
        String sql = new QueryUpdateExtractor(tableName, query, update).getQueryForSQL(getDBType());
        logger.logSQLQuery(sql);
        return sqlSessionTemplate.update(NS + "update", sql);
    }

    @Override
    public int delete(Query query, Class<?> entityClass) {
        return delete(query, tableOf(entityClass));
    }

    @Override
    public int delete(Query query, String tableName) {
        String sql = new QueryDeleteExtractor(tableName, query).getQueryForSQL(getDBType());
        logger.logSQLQuery(sql);
        return sqlSessionTemplate.delete(NS + "delete", sql);
    }

    /**
     * SqlSessionTemplate 由Spring管理会话,这里无需释放;共享对象调用后仍可使用
     */
    @Override
    public void destroy() {
        // nothing to release
    }

    // ---------------- 转换 ----------------

    protected String tableOf(Class<?> clazz) {
        return AbstractEntityBean.fetchAnnotationTableName(clazz);
    }

    /**
     * 对象转为列值: Map 原样;bean 取全部实例字段(含父类),跳过 static、@Transient、transient
     * 以及从表集合(元素为实体对象的集合)
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> toColumns(Object obj) {
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        Map<String, Object> cols = new LinkedHashMap<String, Object>();
        Set<String> names = new HashSet<String>();
        for (Class<?> cl = obj.getClass(); cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || field.getAnnotation(Transient.class) != null || !names.add(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object v = field.get(obj);
                    if (isSlaveCollection(v)) {
                        continue;
                    }
                    cols.put(field.getName(), v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return cols;
    }

    private boolean isSlaveCollection(Object v) {
        if (v instanceof Collection && !(v instanceof JSON)) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof AbstractEntityBean) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 行转为对象(列名不区分大小写匹配字段)
     */
    protected <T> T toBean(Map<String, Object> row, Class<T> clazz) {
        if (Map.class.isAssignableFrom(clazz)) {
            return clazz.cast(row);
        }
        JSONObject json = new JSONObject(row.size());
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof LocalDateTime) {
                v = Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
            } else if (v instanceof LocalDate) {
                v = Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            json.put(e.getKey(), v);
        }
        return json.toJavaObject(clazz);
    }
}
