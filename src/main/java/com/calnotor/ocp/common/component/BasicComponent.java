package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.trigger.TbTriggerFactory;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.parser.QueryExtractor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 组件基类: 存储对象的取得与日志; 增删改查引擎(doAdd / doUpdate / doDelete / doSearch ...)
 */
public class BasicComponent {

    /** 业务库存储对象 */
    public static final String StorageOperation       = "StorageOperation";
    /** 全局(配置)库存储对象 */
    public static final String GlobalStorageOperation = "GlobalStorageOperation";

    protected Logger logger = null;

    /** 本服务使用的存储对象名称(setStorageOperation_other 指定, 缺省 StorageOperation) */
    private String storageOperation_other = StorageOperation;

    public void setStorageOperation_other(String name) {
        this.storageOperation_other = name;
    }

    /** 表触发器(TbTriggerFactory), 增删改前后调用 */
    private TbTriggerFactory tbTriggerFactory() {
        return SpringBeanFactory.getBean(TbTriggerFactory.class);
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    /**
     * 业务库存储对象
     */
    public FStorageOperations getStorageOperations() {
        return getStorageOperations(storageOperation_other, FStorageOperations.class);
    }

    /**
     * 业务库存储对象,按类型取
     */
    public <T> T getStorageOperations(Class<T> clazz) {
        return getStorageOperations(storageOperation_other, clazz);
    }

    /**
     * 指定名称的存储对象
     */
    public <T> T getStorageOperations(String name, Class<T> clazz) {
        return SpringBeanFactory.getBean(name, clazz);
    }

    /**
     * 全局(配置)库存储对象
     */
    public <T> T getGlobalStorageOperations(Class<T> clazz) {
        return getStorageOperations(GlobalStorageOperation, clazz);
    }

    // ---------------- 参数检查 ----------------

    /**
     * 取参数 key 的值(转为默认值的类型); 为空时 required 报错, 否则返回默认值
     */
    public <V> V getParamWithCheck(JSONObject json, String key, boolean required, V def) {
        return DataUtils.getJsonData(json, key, required, def);
    }

    /**
     * 检查会话与参数不为空
     */
    public void checkPara(ServiceSession session, JSONObject jsonparam) {
        if (session == null) {
            throw new ServiceException("50001", "session is empty");
        }
        if (jsonparam == null || jsonparam.isEmpty()) {
            throw new ServiceException("50003", "param is empty");
        }
    }

    // ---------------- 增删改 ----------------

    /**
     * 新增: 主键值为0时分配主键, 校验主键与唯一键后插入, 返回主键值
     */
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        FStorageOperations storage = getStorageOperations();
        Field idfld = bean.fetchDeclaredField(id);
        Object idval = idfld.get(bean);
        if (idval == null || "0".equals(idval.toString())) {
            idfld.set(bean, idfld.getType() == String.class ? String.valueOf(UniqueID.getUniqueID()) : UniqueID.getUniqueID());
        }
        onAddValid(storage, bean, id, uniques);
        String table = bean.fetchAnnotationTableName();
        tbTriggerFactory().inserBefore(table, bean);
        storage.insert(bean);
        tbTriggerFactory().inserAfter(table, bean);
        postBeanChangeEvent("I", null, bean);
        Object v = idfld.get(bean);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /**
     * 新增时校验: 主键值不为空, 主键与唯一键(每组逗号分隔的字段)的值不重复
     */
    protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques)
            throws Exception {
        checkKeyValues(bean, id);
        checkUniques(storage, bean, null, null, id, id);
        checkUniques(storage, bean, null, null, id, uniques);
    }

    /**
     * 修改: 按 keys 更新字段, 返回主键值
     */
    public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
        execUpdate(bean, keys, id, uniques);
        return bean.fetchDeclaredField(id.split(",")[0].trim()).get(bean);
    }

    /**
     * 修改: 按 keys 更新字段, 条件为 id 的各字段(逗号分隔, 可带时间戳等作为乐观锁)及 ent_id;
     * 没有记录被更新时报错。返回修改前的记录
     */
    public AbstractEntityBean execUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques)
            throws Exception {
        FStorageOperations storage = getStorageOperations();
        AbstractEntityBean original = onUpdateValid(storage, bean, keys, id, uniques);
        Set<String> upkeys = new HashSet<String>(keys);
        upkeys.remove("ent_id");
        for (String key : id.split(",")) {
            upkeys.remove(key.trim());
        }
        Update update = StorageUtils.createUpdateFormBean(bean, upkeys);
        tbTriggerFactory().updateBefore(bean.fetchAnnotationTableName(), original, bean);
        if (!update.getUpdateObject().isEmpty()
                && storage.update(createKeyQuery(bean, null, id), update, bean.getClass()) <= 0) {
            throw new ServiceException("10008", "{0} [{1}] has been changed, please reload", bean.fetchAnnotationTableName(),
                    keyValues(bean, id));
        }
        tbTriggerFactory().updateAfter(bean.fetchAnnotationTableName(), original, bean);
        postBeanChangeEvent("U", original, bean);
        return original;
    }

    /**
     * 修改时校验: 条件值不为空, 记录存在, 修改的唯一键不与其它记录重复; 返回修改前的记录
     */
    protected AbstractEntityBean onUpdateValid(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys,
                                               String id, String... uniques) throws Exception {
        checkKeyValues(bean, id);
        AbstractEntityBean original = storage.selectOne(createKeyQuery(bean, null, id.split(",")[0]), bean.getClass());
        if (original == null) {
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", bean.fetchAnnotationTableName(), id,
                    keyValues(bean, id));
        }
        checkUniques(storage, bean, original, keys, id, uniques);
        return original;
    }

    /**
     * 删除, 返回主键值
     */
    public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
        execDelete(bean, id, keys);
        return bean.fetchDeclaredField(id).get(bean);
    }

    /**
     * 删除: 条件为 id、keys 各字段及 ent_id; 没有记录被删除时报错。返回删除前的记录
     */
    public AbstractEntityBean execDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
        FStorageOperations storage = getStorageOperations();
        AbstractEntityBean original = onDeleteValid(storage, bean, id, keys);
        onDeleteValid(original, id, keys);
        tbTriggerFactory().deleteBefore(bean.fetchAnnotationTableName(), original);
        if (storage.delete(createKeyQuery(bean, id, keys), bean.getClass()) <= 0) {
            throw new ServiceException("10008", "{0} [{1}] has been changed, please reload", bean.fetchAnnotationTableName(),
                    keyValues(bean, id));
        }
        tbTriggerFactory().deleteAfter(bean.fetchAnnotationTableName(), original);
        postBeanChangeEvent("D", original, bean);
        return original;
    }

    /**
     * 删除时校验: 条件值不为空, 记录存在; 返回删除前的记录
     */
    protected AbstractEntityBean onDeleteValid(FStorageOperations storage, AbstractEntityBean bean, String id,
                                               String... keys) throws Exception {
        checkKeyValues(bean, id);
        AbstractEntityBean original = storage.selectOne(createKeyQuery(bean, id), bean.getClass());
        if (original == null) {
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", bean.fetchAnnotationTableName(), id,
                    keyValues(bean, id));
        }
        return original;
    }

    /**
     * 删除时校验(删除前的记录): 默认不校验, 子类检查引用
     */
    public void onDeleteValid(AbstractEntityBean bean, String id, String... keys) throws Exception {
    }

    /**
     * 批量插入(BatchInsService)
     */
    public <E> void batchInsert(FMybatisTemplate storage, Class<?> objClass, List<E> list, int batch_rows)
            throws Exception {
        SpringBeanFactory.getBean(BatchInsService.class).batchInsert(storage, objClass, list, batch_rows);
    }

    /**
     * 发布对象变更事件(oper: I/U/D; type: 由子类区分主从), 事件内容为 JSONObject
     */
    public void postBeanChangeEvent(String oper, String usercode, String username, AbstractEntityBean originalbean,
                                    AbstractEntityBean newbean, String type) throws Exception {
        JSONObject event = new JSONObject();
        event.put("oper", oper);
        event.put("usercode", usercode);
        event.put("username", username);
        event.put("table", newbean.fetchAnnotationTableName());
        event.put("original", originalbean);
        event.put("bean", newbean);
        event.put("type", type);
        SpringBeanFactory.getContext().publishEvent(event);
    }

    private void postBeanChangeEvent(String oper, AbstractEntityBean originalbean, AbstractEntityBean newbean)
            throws Exception {
        ServiceSession session = ServiceRestReflect.getLocale().get();
        postBeanChangeEvent(oper, session == null ? null : session.getUser_code(),
                session == null ? null : session.getUser_name(), originalbean, newbean, "");
    }

    // ---------------- 查询 ----------------

    /**
     * 查询对象列表; total 不为空时写入符合条件的总数
     */
    @SuppressWarnings("unchecked")
    protected <E> List<E> doSearch(JSONObject jsonparam, Class<E> objClass, StringBuffer total) throws Exception {
        List<?> list = doGet(jsonparam, objClass, total);
        for (Object o : list) {
            if (!objClass.isInstance(o)) {
                return (List<E>) StorageUtils.toJavaObject(list, objClass);
            }
        }
        return (List<E>) list;
    }

    /**
     * 查询记录(Map)列表; total 不为空时写入符合条件的总数
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
            throws Exception {
        List<Map<String, Object>> rtn = new ArrayList<Map<String, Object>>();
        for (Object o : doGet(jsonparam, objClass, total)) {
            rtn.add(o instanceof Map ? (Map<String, Object>) o : (Map<String, Object>) Utils.toNormalJSONObject(o));
        }
        return rtn;
    }

    /**
     * 查询一个对象, 没有时为 null
     */
    protected Object doSearchOne(JSONObject jsonparam, Class<?> objClass) throws Exception {
        List<?> list = doSearch(jsonparam, objClass, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 查询一条记录(Map), 没有时为 null
     */
    protected Map<String, Object> doSearchOneForMap(JSONObject jsonparam, Class<?> objClass) throws Exception {
        List<Map<String, Object>> list = doSearchForMap(jsonparam, objClass, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按 JSON 条件查询(StorageUtils.createQueryFormJson): 指定 fields 时返回 Map, 否则返回对象;
     * total 不为空时写入符合条件的总数(不计分页)
     */
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {
        FStorageOperations storage = getStorageOperations();
        String table = AbstractEntityBean.fetchAnnotationTableName(objClass);
        Query query = StorageUtils.createQueryFormJson(jsonparam, objClass);
        if (total != null) {
            total.setLength(0);
            total.append(count(storage, query, table));
        }
        if (jsonparam != null && !StringUtils.isEmpty(jsonparam.get(StorageUtils.FIELDS))) {
            return storage.select(query, table);
        }
        return storage.select(query, objClass);
    }

    /**
     * 符合查询条件的记录数
     */
    protected long count(FStorageOperations storage, Query query, String table) {
        if (storage instanceof FMybatisTemplate) {
            FMybatisTemplate fso = (FMybatisTemplate) storage;
            String where = new QueryExtractor(table, query).getWhereForSQL(fso.getDBType());
            List<Map<String, Object>> rows = fso.getSqlSessionTemplate().selectList("mybatis.sql.select",
                    "select count(*) total_results from " + table + (where.isEmpty() ? "" : " where " + where));
            return rows.isEmpty() ? 0 : Long.parseLong(String.valueOf(rows.get(0).values().iterator().next()));
        }
        return storage.select(Query.of(query).skip(0).limit(0), table).size();
    }

    // ---------------- 导出 ----------------

    /**
     * 解析导出字段: "字段[:标题[:格式]],..." 或 JSON 数组 [{"field","title","format"}];
     * flds 得到查询字段, fldlst 字段顺序, disps 标题, fmts 格式
     */
    protected void analyzeExportFields(String fields, StringBuffer flds, List<String> fldlst, Map<String, String> disps,
                                       Map<String, String> fmts) {
        List<String[]> items = new ArrayList<String[]>();
        if (fields.trim().startsWith("[")) {
            for (Object o : JSON.parseArray(fields)) {
                JSONObject json = (JSONObject) o;
                items.add(new String[]{json.getString("field"), json.getString("title"), json.getString("format")});
            }
        } else {
            for (String item : fields.split(",")) {
                items.add(item.split(":", 3));
            }
        }
        for (String[] item : items) {
            String fld = item[0].trim();
            if (fld.isEmpty() || fldlst.contains(fld)) {
                continue;
            }
            fldlst.add(fld);
            flds.append(flds.length() > 0 ? "," : "").append(fld);
            disps.put(fld, item.length > 1 && !StringUtils.isEmpty(item[1]) ? item[1] : fld);
            if (item.length > 2 && !StringUtils.isEmpty(item[2])) {
                fmts.put(fld, item[2]);
            }
        }
    }

    /**
     * 生成导出的 excel(html 表格)
     */
    protected String createExportXLS(List<Map<String, Object>> list, List<String> fldlst, Map<String, String> disps,
                                     Map<String, String> fmts) {
        return ExcelUtils.buildExcelHtml(fldlst, disps, fmts, list, null);
    }

    // ---------------- 内部 ----------------

    private void checkKeyValues(AbstractEntityBean bean, String id) throws IllegalAccessException {
        for (String key : id.split(",")) {
            Field fld = bean.fetchDeclaredField(key);
            Object val = fld == null ? null : fld.get(bean);
            if (StringUtils.isEmpty(val) || "0".equals(val.toString())) {
                throw new ServiceException("50004", "{0} {1} is empty", bean.fetchAnnotationTableName(), key);
            }
        }
    }

    private String keyValues(AbstractEntityBean bean, String id) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder();
        for (String key : id.split(",")) {
            sb.append(sb.length() > 0 ? "," : "").append(bean.fetchDeclaredField(key.trim()).get(bean));
        }
        return sb.toString();
    }

    /**
     * 按 ent_id 及各字段(逗号分隔)的值构造条件
     */
    private Query createKeyQuery(AbstractEntityBean bean, String id, String... keys) throws IllegalAccessException {
        Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
        List<String> all = new ArrayList<String>();
        if (id != null) {
            all.add(id);
        }
        if (keys != null) {
            all.addAll(Arrays.asList(keys));
        }
        for (String s : all) {
            for (String key : s.split(",")) {
                Field fld = bean.fetchDeclaredField(key.trim());
                if (fld != null && !"ent_id".equals(key.trim())) {
                    criteria = criteria.and(key.trim()).is(fld.get(bean));
                }
            }
        }
        return new Query(criteria);
    }

    /**
     * 唯一键校验: 每组(逗号分隔的字段)值相同的其它记录存在时报错;
     * 修改时(original 不为空)只校验包含修改字段的组, 未修改的字段取原值
     */
    private void checkUniques(FStorageOperations storage, AbstractEntityBean bean, AbstractEntityBean original,
                              Set<String> keys, String id, String... uniques) throws IllegalAccessException {
        if (uniques == null) {
            return;
        }
        String table = bean.fetchAnnotationTableName();
        for (String unique : uniques) {
            if (StringUtils.isEmpty(unique)) {
                continue;
            }
            Criteria criteria = new Criteria();
            List<Object> vals = new ArrayList<Object>();
            boolean changed = original == null;
            for (String key : unique.split(",")) {
                key = key.trim();
                Field fld = bean.fetchDeclaredField(key);
                if (fld == null) {
                    continue;
                }
                boolean set = original == null || keys == null || keys.contains(key);
                changed = changed || (set && !"ent_id".equals(key));
                Object val = fld.get(set ? bean : original);
                criteria = vals.isEmpty() ? Criteria.where(key).is(val) : criteria.and(key).is(val);
                vals.add(val);
            }
            if (vals.isEmpty() || !changed) {
                continue;
            }
            if (original != null) {
                String idkey = id.split(",")[0].trim();
                criteria = criteria.and(idkey).ne(bean.fetchDeclaredField(idkey).get(original));
            }
            Query query = new Query(criteria);
            query.limit(1);
            if (!storage.select(query, table).isEmpty()) {
                throw new ServiceException("10001", "{0} {1} [{2}] already exists", table, unique,
                        StringUtils.collectionToCommaDelimitedString(vals));
            }
        }
    }
}
