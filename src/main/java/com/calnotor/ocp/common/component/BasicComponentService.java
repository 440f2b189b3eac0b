/*
 * Generic create, read, update and delete service for one entity type, resolved from the generic
 * argument a subclass binds. Per-entity settings are read by reflection from static fields on the
 * entity class: ID_KEY, UNIQUE_KEYS, RETURN_FIELDS, DEPENDENCY and MASTER_SLAVE_KEY. These
 * settings drive the inherited doAdd, doUpdate and doDelete calls and the onAddValid,
 * onUpdateValid and onDeleteValid hooks. A DEPENDENCY entry checks each referenced row against its
 * lookup table and copies its code and name into the bean. A parent_id dependency makes every
 * write recompute the is_parent flag on the affected parent rows. Query, export, Excel import,
 * print, rule-based numbering and record-copy endpoints share the same session, ent_id and filter
 * handling.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.component.excel.ExcelFactory;
import com.calnotor.ocp.common.component.excel.ExcelImpData;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.print.PrintCtx;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 系统组件服务类
 *
 * @param <T>
 */
public class BasicComponentService<T extends AbstractEntityBean> extends BasicComponent implements BaseServiceIntf {

    /**
     * 主属性键
     */
    final static String PARENT_ID_KEY = "parent_id";

    /**
     * Rule service that turns a rule id plus context JSON into one or more generated codes; used
     * by genRuleCodeBatch and by the tid regeneration in copy.
     */
    @Autowired
    private GlobRuleSrv globrulesrv;

    /**
     * Resolved once per instance from the concrete subclass's binding of T. Spring returns null
     * when the argument cannot be resolved, and every reflective lookup below that defaults to the
     * bean class would then have no class to read.
     */
    final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(),
            BasicComponentService.class);

    /**
     * 返回bean的class类型
     *
     * @return
     */
    protected Class<T> getBeanClass() {
        return this.beanClass;
    }

    /**
     * 返回bean的表名
     *
     * @return
     */
    protected String getBeanTable() {

        // The table name comes from the entity class's table annotation; it is also the JSON key
        // under which get, search, getchildren and save nest their rows.
        return AbstractEntityBean.fetchAnnotationTableName(getBeanClass());
    }

    /**
     * 获取主属性
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected String getIdKey() throws IllegalArgumentException, IllegalAccessException {

        // Passing null makes the overload fall back to the resolved bean class.
        return getIdKey(null);
    }

    /**
     * 获取主属性
     *
     * @param cl
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected String getIdKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // ID_KEY is a static field, hence get(null); its value is the name of the primary-key
        // property, not the key value itself.
        return (String) AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "ID_KEY").get(null);
    }

    /**
     * 获取默认排序字段
     *
     * @param cl
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected String getOrderFld(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // A missing ORDER_FLD field yields null instead of an exception, so entities may omit a
        // default sort.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "ORDER_FLD");
        if (fld == null) {
            return null;
        }
        return (String) fld.get(null);
    }

    /**
     * 获取默认排序方向
     *
     * @param cl
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected String getOrderDir(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // Same null-tolerant static lookup as getOrderFld, here for the default sort direction.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "ORDER_DIR");
        if (fld == null) {
            return null;
        }
        return (String) fld.get(null);
    }

    /**
     * 获取唯一键属性
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected String[] getUniqueKeys() throws IllegalArgumentException, IllegalAccessException {

        return getUniqueKeys(null);
    }

    /**
     * 获取唯一键属性
     *
     * @param cl
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected String[] getUniqueKeys(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // Entities without UNIQUE_KEYS get null, which is passed straight on to doAdd and doUpdate
        // as the unique-key list.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "UNIQUE_KEYS");
        if (fld == null) {
            return null;
        }
        return (String[]) fld.get(null);
    }

    /**
     * 获取<look>属性
     *
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected String[] getReturnFields() throws IllegalArgumentException, IllegalAccessException {

        return getReturnFields(null);
    }

    /**
     * 获取<look>属性
     *
     * @param cl
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected String[] getReturnFields(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // RETURN_FIELDS lists the properties echoed back after an insert or update in doSave and
        // copy; null means only the id is returned.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "RETURN_FIELDS");
        if (fld == null) {
            return null;
        }
        return (String[]) fld.get(null);
    }

    /**
     * 属性取值依赖配置，key=依赖属性,value=依赖类
     *
     * @param cl
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected Map<String, Object> getDependency(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // DEPENDENCY maps a property name either to a class, whose table and ID_KEY are used, or
        // to a string of the form table:idkey,cond=value,... that checkDependency parses.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "DEPENDENCY");
        if (fld == null) {
            return null;
        }
        return (Map<String, Object>) fld.get(null);
    }

    /**
     * 获取主属性字段对象
     *
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected Field getIdField() throws IllegalArgumentException, IllegalAccessException {

        // The returned Field is the property named by ID_KEY; add, doSave and copy write a fresh
        // UniqueID into it.
        return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getIdKey());
    }

    /**
     * 获取主从属性
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected String getMasterSlaveKey() throws IllegalArgumentException, IllegalAccessException {

        return getMasterSlaveKey(null);
    }

    /**
     * 获取主从属性
     *
     * @param cl
     * @return
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    protected String getMasterSlaveKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {

        // Unlike the optional settings above, MASTER_SLAVE_KEY has no null guard; get and the
        // reference-checking onDeleteValid depend on it.
        return (String) AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "MASTER_SLAVE_KEY")
                .get(null);
    }

    /**
     * 检查类依赖关系
     *
     * @param bean
     * @throws Exception
     */
    protected void checkDependency(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys)
            throws Exception {

        // Without storage nothing can be looked up, so the whole check is skipped.
        if (storage == null) {
            return;
        }

        // Configuration is taken from the bean's runtime class, not the resolved bean class, so a
        // bean of another entity type is checked against its own DEPENDENCY map.
        Map<String, Object> dependencys = getDependency(bean.getClass());
        if (dependencys == null) {
            return;
        }

        Set<String> depkeys = dependencys.keySet();
        for (String key : depkeys) {
            Object depobj = dependencys.get(key);
            if (depobj == null) {
                continue;
            }
            // keys is null on insert, so every dependency is checked; on update only properties
            // present in the request are checked.
            if (keys != null && !keys.contains(key)) { // 只检查需要更新的属性
                continue;
            }

            // 获取依赖的值
            Field depfld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), key);
            // The referencing value is read reflectively from the bean; empty values are skipped
            // just below and never looked up.
            Object depval = depfld.get(bean);

            // 值为空忽略，数值<=0时置为0
            if (StringUtils.isEmpty(depval)) {
                continue;
            }
            // Numeric ids at or below zero mean no reference. For example, a Long value of -1 is
            // reset to 0 and no lookup is made.
            if ((depval instanceof Long || depval instanceof Integer) && Long.parseLong(depval.toString()) <= 0) {
                depfld.set(bean, 0);
                continue;
            }

            String deptable = null;
            String idkey = null;
            String ohkey[] = null;

            // String spec example: "unit:id,status=Y" gives deptable "unit", idkey "id" and an
            // extra condition status = "Y". A spec without a colon leaves idkey null and fails
            // below.
            if (depobj instanceof String) { // 依赖表名:依赖主键,依赖条件=依赖值
                String ss[] = ((String) depobj).split(":");
                if (ss.length > 0) {
                    deptable = ss[0].trim();
                }

                if (ss.length > 1) {
                    ohkey = ss[1].split(","); // 第一个是主键，后面都是条件
                    idkey = ohkey[0].trim();
                }
            } else if (depobj instanceof Class) { //依赖类
                // For a class spec the key and table come from that class's own ID_KEY and table
                // annotation, exactly as getIdKey and getBeanTable do for this service.
                idkey = (String) AbstractEntityBean.fetchDeclaredField((Class<?>) depobj, "ID_KEY").get(null);
                deptable = AbstractEntityBean.fetchAnnotationTableName((Class<?>) depobj);
            }
            // Error 10005 reports the bad configuration; the table name is localised through
            // MessageSourceHelper using the bean's language.
            if (StringUtils.isEmpty(idkey)) {
                throw new ServiceException("10005", "{0} 's dependency {1} is illegal key in {2}", key, idkey,
                        MessageSourceHelper.getMessage(deptable, bean.getLang()));
            }

            // 构造查询条件
            Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(idkey).is(depval);

            // 添加关联表附加条件
            if (ohkey != null && ohkey.length > 1) {
                // Index 0 is the key, so conditions start at index 1. Each item is split on "="
                // and items without "=" are ignored. Values are matched as trimmed strings, so
                // "status= Y" compares with "Y".
                for (int i = 1; i < ohkey.length; i++) {
                    String[] ss = ohkey[i].split("=");
                    if (ss.length > 1) {
                        criteria = criteria.and(ss[0].trim()).is(ss[1].trim());
                    }
                }
            }
            // The query always carries the bean's ent_id, so references are resolved only within
            // the same enterprise.
            Query query = new Query(criteria);

            // 设置查询时返回属性
            query.fields().include(idkey);
            // Properties ending in _id also fetch the referenced code and name so they can be
            // copied onto the bean below.
            if (key.endsWith("_id")) {
                query.fields().include("code");
                query.fields().include("name");
            }

            // 从关联表数据库获取数据
            Map<String, Object> depbean = storage.selectOne(query, deptable);
            // A missing referenced row aborts the add or update with error 10006, naming the
            // property, its value and the lookup table.
            if (depbean == null) { // 查询不到，抛出异常
                throw new ServiceException("10006", "{0} [{1}] does not exist with {2} of {3}", key, depval, idkey,
                        MessageSourceHelper.getMessage(deptable, bean.getLang()));
            }
            if (key.endsWith("_id")) {
                // 设置关联 code
                if (!StringUtils.isEmpty(depbean.get("code"))) {
                    // String.replace rewrites every "_id" occurrence, e.g. "shop_id" becomes
                    // "shop_code"; the copy happens only if the bean declares that field.
                    String codekey = key.replace("_id", "_code");
                    Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
                    if (codefld != null) {
                        codefld.set(bean, depbean.get("code"));
                        // The derived property is added to the caller's key set, so an update also
                        // persists the refreshed code or name alongside the checked id.
                        if (keys != null && !keys.contains(codekey)) {
                            keys.add(codekey);
                        }
                    }
                }
                // 设置关联 name
                if (!StringUtils.isEmpty(depbean.get("name"))) {
                    String codekey = key.replace("_id", "_name");
                    Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
                    if (codefld != null) {
                        codefld.set(bean, depbean.get("name"));
                        if (keys != null && !keys.contains(codekey)) {
                            keys.add(codekey);
                        }
                    } else {
                        // Fallback when no *_name field exists: the name goes into the property
                        // with "_id" stripped, e.g. "shop_id" goes to "shop".
                        codekey = key.replace("_id", "");
                        codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
                        if (codefld != null) {
                            codefld.set(bean, depbean.get("name"));
                            if (keys != null && !keys.contains(codekey)) {
                                keys.add(codekey);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 是否包含主属性依赖
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected boolean haveParentDependency() throws IllegalArgumentException, IllegalAccessException {
        // Looks only at the resolved bean class's configuration; a parent_id entry there turns on
        // is_parent maintenance in update, delete and updateIsParent.
        Map<String, Object> dependencys = getDependency(null);
        if (dependencys != null && dependencys.keySet().contains(PARENT_ID_KEY)) {
            return true;
        }
        return false;
    }

    /*
     * 添加时校验，检查ent_id、主属性值、唯一键属性值
     */
    @Override
    protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques)
            throws Exception {

        // The inherited ent_id, id and unique-key checks run first. Then every dependency is
        // verified, because keys is passed as null.
        super.onAddValid(storage, bean, id, uniques);

        /*
         * 新增时：如果属性有取其他表的值，验证是否正确; 关联数据不存在则抛出异常
         */
        checkDependency(storage, bean, null);
    }

    /**
     * 新增实体对象
     *
     * @param session
     * @param param   实体对象OPData(json)
     * @throws ServiceException
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse add(ServiceSession session, String param) throws Exception {

        /*
         * 检查参数，如果为空，则抛出异常参数为空
         */
        if (session == null) {
            // buildFailure receives the null session as given; 50001 is the empty-session code and
            // 50003, below, the empty-parameter code used throughout.
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        // Any id sent by the client is overwritten with a new UniqueID on the next line, before
        // initInsertMember fills the insert bookkeeping fields.
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());

        // 执行增加
        getIdField().set(bean, UniqueID.getUniqueID());
        bean.initInsertMember(session);
        String idkey = getIdKey();
        // doAdd receives the primary-key name and unique keys for validation and returns the
        // stored id as a long.
        long id = doAdd(bean, idkey, getUniqueKeys());

        // 更新是否为父节点
        updateIsParent(bean);

        // 返回成功、上下文提示，data中包含<look>属性
        JSONObject respdata = new JSONObject();
        // The response data is a single-entry object keyed by the id property name, e.g. {"id":
        // <new id>} when ID_KEY is "id".
        respdata.put(idkey, id);
        return ServiceResponse.buildSuccess(respdata);
    }

    /*
     * 修改时校验，检查ent_id、主属性值、唯一键属性值
     */
    @Override
    protected AbstractEntityBean onUpdateValid(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys,
                                               String id, String... uniques) throws Exception {

        // The original row returned by the inherited check is passed on to update and delete for
        // parent bookkeeping.
        AbstractEntityBean original = super.onUpdateValid(storage, bean, keys, id, uniques);

        /*
         * 修改时：如果属性有取其他表的值，验证是否正确; 关联数据不存在则抛出异常
         */
        checkDependency(storage, bean, keys);

        return original;
    }

    /**
     * 修改实体对象
     *
     * @param session
     * @param param   实体对象OPData(json)
     * @throws ServiceException
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse update(ServiceSession session, String param) throws Exception {

        /*
         * 检查参数，如果为空，则抛出异常参数为空
         */
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());

        // 执行更新
        bean.initUpdateMember(session);
        // Only top-level keys actually sent in the request are updated. checkDependency may add
        // *_code and *_name keys to this set.
        Set<String> keys = new HashSet<String>(JSON.parseObject(param).keySet());
        String idkey = getIdKey();

        /*
         * 更新是否为父节点
         */
        Object id = null;
        // The parent path runs only when both the entity config and the request involve parent_id.
        // execUpdate returns the stored row as it was before the change, so both the new parent
        // (from bean) and the old parent (from original) get is_parent recomputed.
        if (haveParentDependency() && keys.contains(PARENT_ID_KEY)) {
            AbstractEntityBean original = execUpdate(bean, keys, idkey, getUniqueKeys());
            updateIsParent(bean);
            if (original != null) {
                updateIsParent(original);
                Field fld = bean.fetchDeclaredField(idkey);
                // The response id is read from the original row via getLong; if execUpdate returns
                // null, id stays null in the response.
                id = fld.getLong(original);
            }
        } else {
            // Ordinary path: doUpdate performs validation and the write itself and returns the id.
            id = doUpdate(bean, keys, idkey, getUniqueKeys());
        }

        /*
         * 返回成功、上下文提示，data中包含<look>属性
         */
        JSONObject respdata = new JSONObject();
        respdata.put(idkey, id);
        return ServiceResponse.buildSuccess(respdata);
    }

    /*
     * 删除时校验，检查ent_id、主属性值、唯一键属性值
     * 存在下级时不允许删除
     */
    @Override
    public AbstractEntityBean onDeleteValid(FStorageOperations storage, AbstractEntityBean bean, String id,
                                            String... keys) throws Exception {

        // The inherited check runs first; the parent test below only applies when the bean class
        // declares a parent_id dependency.
        AbstractEntityBean original = super.onDeleteValid(storage, bean, id, keys);

        if (storage != null) {
            Map<String, Object> dependencys = getDependency(bean.getClass());
            if (dependencys == null || !dependencys.keySet().contains(PARENT_ID_KEY)) {
                return original;
            }

            // 依赖为主属性，判断是否存在下级
            if (original != null) {
                // Here id is the name of the primary-key property, as passed by the caller, not
                // its value; the message reports the bean's value of that field.
                Field idfld = bean.fetchDeclaredField(id);
                // A stored row whose is_parent flag is true still has children, so deleting it is
                // refused with error 10007.
                if (bean.fetchDeclaredField("is_parent").getBoolean(original)) {
                    throw new ServiceException("10007", "{0} {1} [{2}] is parent,can not delete", MessageSourceHelper
                            .getMessage(bean.fetchAnnotationTableName(), bean.getLang()), id, idfld.get(bean));
                }
            }
        }
        return original;
    }

    /**
     * 删除实体对象
     *
     * @param session
     * @param param   实体对象:key(json)
     * @throws ServiceException
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse delete(ServiceSession session, String param) throws Exception {

        /*
         * 检查参数，如果为空，则抛出异常参数为空
         */
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());

        bean.initUpdateMember(session);
        String idkey = getIdKey();

        // 执行删除
        Object id = null;
        // With a parent dependency, execDelete returns the deleted row so that its parent's
        // is_parent flag can be recomputed after the child is gone.
        if (haveParentDependency()) {
            AbstractEntityBean original = execDelete(bean, idkey);
            if (original != null) {
                updateIsParent(original);
                Field fld = bean.fetchDeclaredField(idkey);
                id = fld.getLong(original);
            }
        } else {
            // Without a parent dependency, doDelete handles the whole deletion and returns the id.
            id = doDelete(bean, idkey);
        }

        // 返回成功、上下文提示，data中包含<look>属性
        JSONObject respdata = new JSONObject();
        respdata.put(idkey, id);
        return ServiceResponse.buildSuccess(respdata);
    }

    /**
     * 在保存前实现业务逻辑，不自定义默认直接返回原行。
     *
     * @param bean
     * @throws Exception
     */
    protected AbstractEntityBean beforeInsert(AbstractEntityBean bean) throws Exception {

        // Called only from doSave's insert branch, before the new id is assigned; add and copy do
        // not call it.
        return bean;
    }

    /**
     * 在保存后实现业务逻辑，默认不做处理。
     *
     * @param bean
     * @throws Exception
     */
    protected void afterInsert(AbstractEntityBean bean) throws Exception {

    }

     /**
     * 在修改后实现业务逻辑，默认不做处理。
     *
     * @param bean
     * @throws Exception
     */
     protected  void afterUpdate(AbstractEntityBean bean) throws Exception {
		
	 } 
	 
	 /**
     * 在删除后实现业务逻辑，默认不做处理。
     *
     * @param bean
     * @throws Exception
     */
     protected  void afterDelete(AbstractEntityBean bean) throws Exception {
		
	  } 

    /**
     * 更新是否为父节点，在保存后触发
     *
     * @param bean
     */
    protected void updateIsParent(AbstractEntityBean bean) throws Exception {

        // The id property name is read before the early return, so a missing ID_KEY fails even for
        // entities without a parent dependency.
        String idkey = getIdKey();
        // 判断是否存在子属性，否则直接返回
        if (!haveParentDependency()) {
            // Entities without a parent_id dependency have no hierarchy to maintain.
            return;
        }

        // 更新parent状态
        Object parent_id = bean.fetchDeclaredField(PARENT_ID_KEY).get(bean);
        // Root rows carry a parent id of zero, a negative number or an empty string; they have no
        // parent row to update.
        if ((parent_id instanceof Long || parent_id instanceof Integer) && Long.parseLong(parent_id.toString()) <= 0) {
            return;
        }
        if (parent_id instanceof String && StringUtils.isEmpty(parent_id)) {
            return;
        }

        // 查询该parent_id是否有下级
        JSONObject json = new JSONObject();
        json.put("ent_id", bean.getEnt_id());
        json.put(PARENT_ID_KEY, parent_id);
        // Looks for any one row of the same enterprise with this parent_id; the row's existence,
        // not its content, decides the flag.
        T childbean = (T) doSearchOne(json, getBeanClass());

        // 更新该属性是否为父
        json.clear();
        // Example: parent_id 42 with at least one child row gives an update of the row whose id is
        // 42 to is_parent=true. With no child row left, it is set to false.
        json.put("ent_id", bean.getEnt_id());
        json.put(idkey, parent_id);
        json.put("is_parent", childbean != null);
        // Only ent_id, the id key and is_parent are written, through the three-argument doUpdate
        // that takes no unique-key list.
        doUpdate(JSON.toJavaObject(json, getBeanClass()), json.keySet(), idkey);
    }

    /**
     * 生成单据号码
     *
     * @param session
     * @param jsonparam{ruleid:单据号规则ID,prestr:前缀,"level":"层次类型"}
     * @return
     * @throws Exception
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse genRuleCode(ServiceSession session, JSONObject jsonparam) throws Exception {

        /*
         * 检查参数，如果为空，则抛出异常参数为空
         */
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        // ruleid is not checked here; prestr and level default to empty strings when absent.
        String ruleid = jsonparam.getString("ruleid");
        JSONObject json = new JSONObject();

        // 获取传入的参数
        String prestr = StringUtils.isEmpty(jsonparam.get("prestr")) ? "" : jsonparam.getString("prestr");
        String level = StringUtils.isEmpty(jsonparam.get("level")) ? "" : jsonparam.getString("level");
        JSONObject beanjson = new JSONObject();
        // An optional object nested under the table-name key supplies bean fields that the rule
        // can draw values from.
        if (!StringUtils.isEmpty(jsonparam.get(this.getBeanTable()))) {
            beanjson = (JSONObject) jsonparam.get(this.getBeanTable());
        }
        AbstractEntityBean entity = StorageUtils.parseBeanObject(beanjson, getBeanClass());
        // An ent_id of 0 in the nested data means unset, so the session's enterprise is used
        // instead.
        if (entity.getEnt_id() == 0 && session.getEnt_id() != null) {
            entity.setEnt_id(session.getEnt_id());
        }

        // 生成一个单号
        List<String> codes = genRuleCodeBatch(entity, ruleid, prestr, level, 1);
        // Exactly one code is requested, so only the first element is returned under "code".
        json.put("code", codes.get(0));
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * 生成单号
     *
     * @param bean
     * @param ruleid
     * @param prestr
     * @param level
     * @return
     * @throws Exception
     */
    @Override
    public String genRuleCode(AbstractEntityBean bean, String ruleid, String prestr, String level) throws Exception {

        // Single-code convenience wrapper over the batch method, with nums fixed at 1.
        List<String> codes = genRuleCodeBatch(bean, ruleid, prestr, level, 1);
        return codes.get(0);
    }

    /**
     * 生成多个单据号
     *
     * @param bean
     * @param ruleid
     * @param prestr
     * @param level
     * @param nums
     * @return
     * @throws Exception
     */
    @Override
    public List<String> genRuleCodeBatch(AbstractEntityBean bean, String ruleid, String prestr, String level, int nums)
            throws Exception {

        // 将bean转换为json
        JSONObject json = (JSONObject) JSONObject.toJSON(bean);

        // 按规则批量生成单号
        return globrulesrv.doGenRuleCodeBatch(bean.getEnt_id(), ruleid, prestr, level, nums, json);
    }

    /**
     * 生成唯一ID
     *
     * @param session
     * @param jsonparam
     * @return {data: 唯一ID}
     */
    @Override
    public ServiceResponse genUniqueID(ServiceSession session, JSONObject jsonparam) {

        // Ignores its arguments and returns a fresh UniqueID under "data".
        JSONObject json = new JSONObject();
        json.put("data", UniqueID.getUniqueID());
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * Batch entry point: accepts a JSON array of rows, each tagged with a flag, and applies them
     * in one transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse save(ServiceSession session, String param) throws Exception {

        // Runs before the argument checks, so the range check is switched off even when this call
        // returns a failure.
        UserDataRangeSrv.setlocalisrange(false);// 禁用userdatarange验证

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        /*
         * jsonarray: 第一种：array 第二种：{table:[]}或{}
         */
        JSONArray jsonarray = null;
        // Three accepted shapes: a bare array; an object holding the array under the table-name
        // key; or a single row object, which is wrapped into a one-element array.
        Object obj = JSON.parse(param);
        if (obj instanceof JSONArray) {
            jsonarray = (JSONArray) obj;
        } else if (obj instanceof JSONObject) {
            jsonarray = ((JSONObject) obj).getJSONArray(getBeanTable());
            if (jsonarray == null) {
                jsonarray = new JSONArray();
                jsonarray.add(obj);
            }
        }
        if (jsonarray == null) {
            // Input that parses to neither an array nor an object, such as a plain number, is
            // rejected with 50003.
            return ServiceResponse.buildFailure(session, "50003");
        }

        // 处理单据体
        JSONArray returnarray = doSave(session, jsonarray);

        return ServiceResponse.buildSuccess(returnarray);
    }

    /**
     * Returns one result object per processed row. Rows without a flag get an empty object; a flag
     * other than I, U or D adds no entry.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {

        JSONArray returnarray = new JSONArray();
        String flag = "flag";
        String idkey = getIdKey();
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);
            if (!json.containsKey(flag)) {
                returnarray.add(new JSONObject());
                continue;
            }

            // 将json中的对象值取出。
            T bean = (T) StorageUtils.parseBeanObject(json, getBeanClass());

            JSONObject jsn = null;
            // 按flag执行增加(I)、修改(U)或删除(D), 返回主属性及返回属性
            if ("I".equalsIgnoreCase(json.getString(flag))) {
                // beforeInsert runs before the id is assigned, so any id the hook sets is replaced
                // by the UniqueID on the next line.
                bean = (T) beforeInsert(bean);
                getIdField().set(bean, UniqueID.getUniqueID());
                bean.initInsertMember(session);
                jsn = new JSONObject();
                // Result for an inserted row: its new id, plus each RETURN_FIELDS property read
                // back from the bean after doAdd.
                jsn.put(idkey, doAdd(bean, idkey, getUniqueKeys()));
                String[] rtnfields = getReturnFields();
                if (!StringUtils.isEmpty(rtnfields)) {
                    for (String rtnfield : rtnfields) {
                        Field fld = bean.fetchDeclaredField(rtnfield);
                        Object obj = fld.get(bean);
                        jsn.put(rtnfield, obj);
                    }
                }
                returnarray.add(jsn);
                afterInsert(bean);
            } else if ("U".equalsIgnoreCase(json.getString(flag))) {
                bean.initUpdateMember(session);
                jsn = new JSONObject();
                // The row's own keys, including the flag key itself, are passed to doUpdate as the
                // set of properties to update.
                jsn.put(idkey, doUpdate(bean, json.keySet(), idkey, getUniqueKeys()));
                String[] rtnfields = getReturnFields();
                if (!StringUtils.isEmpty(rtnfields)) {
                    for (String rtnfield : rtnfields) {
                        Field fld = bean.fetchDeclaredField(rtnfield);
                        Object obj = fld.get(bean);
                        jsn.put(rtnfield, obj);
                    }
                }
                returnarray.add(jsn);
                afterUpdate(bean);
            } else if ("D".equalsIgnoreCase(json.getString(flag))) {
                bean.initUpdateMember(session);
                jsn = new JSONObject();
                // Deletes return only the id; no return fields are read.
                jsn.put(idkey, doDelete(bean, idkey));
                returnarray.add(jsn);
				// afterDelete runs after doDelete for the row; the insert and update branches call
				// their after-hooks the same way.
				afterDelete(bean);
            }
        }

        return returnarray;
    }

    /**
     * 查询单个实体对象
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

        try {
            /*
             * 检查参数，如果为空，则抛出异常参数为空
             */
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            // ignorefilter "N" means the result is passed through the filter hook before it is
            // returned.
            String ignorefilter = getParamWithCheck(jsonparam, "ignorefilter", false, "N");

            /*
             * 检查主属性和主从属性，都为空则返回失败
             */
            String idkey = getIdKey();
            String table = getBeanTable();
            String masterkey = getMasterSlaveKey();
            // A lookup needs a non-empty value for either the primary key or the master-slave key;
            // otherwise it fails with 50004.
            if (!(jsonparam.containsKey(idkey) && !StringUtils.isEmpty(jsonparam.get(idkey)))
                    && !(jsonparam.containsKey(masterkey) && !StringUtils.isEmpty(jsonparam.get(masterkey)))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table, idkey);
            }

            Object obj = null;
            // ent_id is always replaced with the session's value, so the query is confined to the
            // caller's enterprise.
            jsonparam.put("ent_id", session.getEnt_id());
            // Without a "fields" list the full bean is loaded; with one, a map holding only those
            // fields is returned.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = doSearchOne(jsonparam, getBeanClass());
            } else {
                obj = doSearchOneForMap(jsonparam, getBeanClass());
            }
            if (obj == null) {
                // The message reports the primary-key value, which is null when the lookup used
                // only the master-slave key.
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table, idkey,
                        jsonparam.getLong(idkey));
            }
            if ("N".equals(ignorefilter)) {
                obj = filter(obj, getBeanClass());
            }

            // 返回成功、上下文提示，data中包含tablename[bean.class]
            JSONObject respdata = new JSONObject();
            respdata.put(table, obj);
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * 查询实体对象
     *
     * @param session
     * @param jsonparam查询条件
     * @throws ServiceException
     */
    @Override
    public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {

        try {
            /*
             * 检查参数，如果为空，则抛出异常参数为空
             */
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            String ignorefilter = getParamWithCheck(jsonparam, "ignorefilter", false, "N");
            jsonparam.put("ent_id", session.getEnt_id());

            // Receives the total match count from doSearch, which is parsed into total_results
            // below.
            StringBuffer total = new StringBuffer();

            List<?> list = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                list = doSearch(jsonparam, getBeanClass(), total);
            } else {
                list = doSearchForMap(jsonparam, getBeanClass(), total);
            }
            if ("N".equals(ignorefilter)) {
                list = (List<?>) filter(list, getBeanClass());
            }

            /*
             * 返回成功、上下文提示，data中包含tablename[bean.class]、total_results
             */
            JSONObject respdata = new JSONObject();
            // total_results is the overall count reported by the search, while the list holds the
            // returned rows.
            respdata.put("total_results", Long.parseLong(total.toString()));
            respdata.put(getBeanTable(), list);
            return ServiceResponse.buildSuccess(respdata);

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * 获取打印数据
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    protected JSON getPrintData(ServiceSession session, JSONObject jsonparam) throws Exception {

        // Same bean-or-map choice as get, but with no key check and no filter.
        Object obj = null;
        jsonparam.put("ent_id", session.getEnt_id());
        if (StringUtils.isEmpty(jsonparam.get("fields"))) {
            obj = doSearchOne(jsonparam, getBeanClass());
        } else {
            obj = doSearchOneForMap(jsonparam, getBeanClass());
        }
        // The object is serialized with dates written in date format, then re-parsed, so the print
        // data carries formatted date strings instead of timestamps.
        return JSONObject
                .parseObject(JSON.toJSONString(obj, SerializerFeature.WriteDateUseDateFormat));
    }

    /**
     * 构建模板打印
     *
     * @param session
     * @param jsonparam {billno, billmoduleid, ...}
     * @return
     * @throws Exception
     */
    public PrintCtx print(ServiceSession session, JSONObject jsonparam) throws Exception {

        // Bill number and module id are copied from the request; the enterprise comes from the
        // session.
        PrintCtx printCtx = new PrintCtx();
        printCtx.setBillno(jsonparam.getString("billno"));
        printCtx.setBillmoduleid(jsonparam.getString("billmoduleid"));
        printCtx.setEnt_id(session.getEnt_id());
        JSON data = null;
        // A ServiceException is only logged; the context is then returned without query data.
        try {
            data = getPrintData(session, jsonparam);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
        }
        if (data != null) {
            printCtx.setQuerydata(data.toJSONString());
        }
        return printCtx;
    }

    /**
     * 按照主属性@PARENT_ID_KEY,获取下级属性 GetChildren
     *
     * @param session
     * @param jsonparam {主属性 = xxx }
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam) throws Exception {

        try {
            /*
             * 检查参数，如果为空，则抛出异常参数为空
             */
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            String ignorefilter = getParamWithCheck(jsonparam, "ignorefilter", false, "N");
            // Removed here so the flag is not sent to doSearch as a query condition.
            jsonparam.remove("ignorefilter");

            /*
             * 检查主属性属性值
             */
            String idkey = getIdKey();
            String table = getBeanTable();
            if (!(jsonparam.containsKey(idkey) && !StringUtils.isEmpty(jsonparam.get(idkey)))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table, idkey);
            }

            jsonparam.put("ent_id", session.getEnt_id());
            // The requested id becomes the parent_id condition. For example, {id: 42} turns into a
            // query for rows with parent_id 42, that is, the direct children only.
            jsonparam.put(PARENT_ID_KEY, jsonparam.get(idkey));
            jsonparam.remove(idkey);

            List<?> list = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                // A null total buffer means no count is collected, and the response has no
                // total_results.
                list = doSearch(jsonparam, getBeanClass(), null);
            } else {
                list = doSearchForMap(jsonparam, getBeanClass(), null);
            }
            if ("N".equals(ignorefilter)) {
                list = (List<?>) filter(list, getBeanClass());
            }

            /*
             * 返回成功、上下文提示，data包含返回记录：tablename[bean.class]
             */
            JSONObject respdata = new JSONObject();
            respdata.put(table, list);
            return ServiceResponse.buildSuccess(respdata);

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * 导出数据, 仅支持excel格式导出
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public Object export(ServiceSession session, JSONObject jsonparam) throws Exception {

        // Unlike the query endpoints, export throws on bad input instead of returning a failure
        // response.
        if (session == null) {
            throw new ServiceException("50001", "session is empty");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            throw new ServiceException("50003", "param is empty");
        }

        if (StringUtils.isEmpty(jsonparam.get("fields"))) {
            throw new ServiceException("50000", "{0} {1} is empty", "", "fields");
        }

        StringBuffer flds = new StringBuffer();
        List<String> fldlst = new ArrayList<String>();
        Map<String, String> disps = new HashMap<String, String>();
        Map<String, String> fmts = new HashMap<String, String>();
        // Splits the requested field spec into four parts: the query field list, the column order,
        // the display names and the formats used to build the sheet.
        analyzeExportFields(jsonparam.getString("fields"), flds, fldlst, disps, fmts);
        jsonparam.put("fields", flds.toString());
        jsonparam.put("ent_id", session.getEnt_id());

        /*
         * 获取查询的数据
         */
        StringBuffer total = null;
        // A negative page_size or page_no removes paging so that every matching row is exported;
        // the count buffer is left null in that case.
        if ((jsonparam.containsKey("page_size") && jsonparam.getInteger("page_size") < 0) || (jsonparam.containsKey("page_no") && jsonparam.getInteger("page_no") < 0)) {
            jsonparam.remove("page_size");
            jsonparam.remove("page_no");
        } else {
            total = new StringBuffer();
        }
        List<Map<String, Object>> list = this.doSearchForMap(jsonparam, getBeanClass(), total);

        // Builds the spreadsheet from the rows, using the column order, headers and formats parsed
        // above.
        return createExportXLS(list, fldlst, disps, fmts);
    }

    /*
     * 解析导入的表单
     */
    public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {

        String outkey = "exceldata";
        String fields = null;
        // -1 is passed on to the Excel readers when the request sets no row limit.
        long maxrow = -1;

        if (!StringUtils.isEmpty(param)) {
            JSONObject json = JSON.parseObject(param);
            if (!StringUtils.isEmpty(json.get("outkey"))) {
                outkey = json.getString("outkey");
            }
            if (!StringUtils.isEmpty(json.get("fields"))) {
                fields = json.getString("fields");
            }
            if (!StringUtils.isEmpty(json.get("maxrow"))) {
                maxrow = Long.parseLong(json.get("maxrow").toString());
            }
        }

        JSONArray array = null;
        for (FileImportObject fio : list) {
            JSONArray ary = null;
            // Files ending in .xlsx, case-insensitively, use the XLSX reader; any other name is
            // read as the older XLS format.
            if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
                ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
            } else {
                ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);
            }
            // Rows from all uploaded files are concatenated in list order. With an empty file list
            // the output key maps to null.
            if (array != null) {
                array.addAll(ary);
            } else {
                array = ary;
            }
        }

        JSONObject json = new JSONObject();
        json.put(outkey, array);
        return json;
    }

    /**
     * 通过Disruptor发布导入事件(单行导入, excelComponent 按名称调用)
     */
    public Object importExcelSingle(ServiceSession session, Object param, JSONObject json) throws Exception {
        // A new thread pool and ring buffer are built for each call and shut down before the
        // method returns.
        ExecutorService executor = Executors.newCachedThreadPool();
        EventFactory<ExcelImpData> factory = new ExcelFactory();
        // 必须指定为2的n次方
        int bufferSize = 1024;
        Disruptor<ExcelImpData> disruptor = new Disruptor<ExcelImpData>(factory, bufferSize, executor);
        disruptor.start();
        RingBuffer<ExcelImpData> ringBuffer = disruptor.getRingBuffer();
        // param must be a JSONObject; its initvar entry, the value returned by beforeExcelImport,
        // is forwarded to the publisher. The default excelpublishEvent publishes nothing.
        excelpublishEvent(ringBuffer, session, param, json, ((JSONObject) param).get("initvar"));
        // The executor is shut down first, then the disruptor; the json argument is returned
        // unchanged by this method itself.
        executor.shutdown();
        disruptor.shutdown();
        return json;
    }

    /**
     * 通用消息发布方法(将JSONObject对象发布到RingBuffer中保存), 子类实现
     */
    public void excelpublishEvent(RingBuffer<ExcelImpData> ringBuffer, ServiceSession session, Object param,
                                  JSONObject json, Object obj) {

    }

    /**
     * excel 导入前的操作, 返回值作为 initvar 传给各行
     */
    public Object beforeExcelImport(ServiceSession session, String param) throws Exception {
        return null;
    }

    /**
     * excel 导入后的操作
     */
    public void afterExcelImport(ServiceSession session, String param) throws Exception {

    }

    /**
     * 单据复制
     * @param session
     * @param jsonparam 单据查询条件
     * @return
     * @throws Exception
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception {

        JSONArray returnarray = new JSONArray();
        // Reuses get, so the source row is looked up with the session's ent_id and passed through
        // the filter hook.
        ServiceResponse response = this.get(session, jsonparam);
        // On a failed lookup the response carries no data, and that failure response is returned
        // unchanged.
        JSONObject data = (JSONObject) response.getData();//获取主表单据
        if (data == null) {
            return response;
        }
        String datas = data.toJSONString();
        // The response data has the shape {"table": {...}}. Cutting after the first colon and
        // dropping the last brace leaves the inner row, e.g. {"t":{"a":1}} becomes {"a":1}.
        int s = getFirstMatchingIndex(datas, ":");
        String subst = datas.substring(s+1,datas.length()-1);//获取主表有效数据
        String pass_tables = null;

        JSONObject json = JSONObject.parseObject(subst);
        JSONObject newjson = new JSONObject();
        JSONArray newJsonArray = null;

        //清空单号
        json.remove("billno");
        // Numbering, status, audit, cancel and inputer fields are dropped so the copy starts as a
        // new, unaudited bill.
        json.remove("billsgno");
        json.remove("ph_key");
        json.remove("billstatus");
        json.remove("ph_timestamp");
        json.remove("auditor");
        json.remove("auditor_name");
        json.remove("auditdate");
        json.remove("canceler");
        json.remove("canceler_name");
        json.remove("canceldate");
        json.remove("inputer");
        json.remove("inputer_name");


        // tid is regenerated only for the module ids listed below; for any other module the copy
        // simply has no tid.
        if(json.containsKey("tid")){
            json.remove("tid");
            //获取新的单据号
            String moduleid =  json.getString("billmoduleid");
            String ruleid =  null;
            if(moduleid.equals("6006002")){
                ruleid = "mztid";
            }else if(moduleid.equals("6006003")){
                ruleid = "lptid";
            }else if(moduleid.equals("6006004")){
                ruleid = "zktid";
            }else if(moduleid.equals("6006005")){
                ruleid = "mjtid";
            }else if(moduleid.equals("6006006")){
                ruleid = "gmtid";
            }else if(moduleid.equals("6006007")){
                ruleid = "qytid";
            }else if(moduleid.equals("6006008")){
                ruleid = "thtid";
            }else if(moduleid.equals("6006020")){
                ruleid = "qbtid";
            }else if(moduleid.equals("6006009")){
                ruleid = "tctid";
            }
            // For the listed modules, the named child table is excluded from the copy.
            if (moduleid.equals("6003101")){
                pass_tables = "coupontdetail";
            }else if(moduleid.equals("6006020")){
                pass_tables = "baccnttypedet";
            }
            if(ruleid!=null){
                // The module id is the only context passed to the rule, and exactly one code is
                // requested.
                String tid = globrulesrv.doGenRuleCodeBatch(session.getEnt_id(), ruleid, null, null, 1,
                        Collections.<String, Object>singletonMap("moduleid", moduleid)).get(0);
                json.put("tid",tid);
            }
        }
        // The copying user becomes the inputer, with the name shown as [code]name, and the new
        // bill starts with status N.
        json.put("inputer",session.getUser_code());
        json.put("inputer_name","["+session.getUser_code()+"]"+session.getUser_name());
        json.put("billstatus","N");

        // keySet is a live view of the JSON's map, so removing the excluded table name drops that
        // child table from json itself.
        Set<String> keySet = json.keySet();
        if(!StringUtils.isEmpty(pass_tables)) {
            keySet.remove(pass_tables);
        }
        for (String key:keySet){
            String detailjson = json.get(key).toString();
            // Values whose text contains "[{" are treated as arrays of child rows. Each row loses
            // its key, bill number, timestamp and cancel flag so it is saved as new.
            if (detailjson.contains("[{")) {
                JSONArray jsonArray = JSONArray.parseArray(detailjson);
                newJsonArray = new JSONArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject parseObject = JSONObject.parseObject(jsonArray.get(i).toString()) ;
                    parseObject.remove("ph_key");
                    parseObject.remove("billno");
                    parseObject.remove("ph_timestamp");
                    parseObject.remove("cancelflag");
                    newJsonArray.add(parseObject);
                }
                if (!newjson.containsKey(key)) {//先把旧参数赋值给新参数
                    newjson.put(key,newJsonArray);
                }
            } else {
                if (!newjson.containsKey(key)) {
                    newjson.put(key, json.get(key));
                }
            }

        }

        //生成主表对应实体类，并生成新的id,赋值主表数据
        T bean = (T) StorageUtils.parseBeanObject(newjson, getBeanClass());
        // The copied main row gets a fresh UniqueID and new insert bookkeeping before beforeCopy
        // runs.
        String idkey = getIdKey();
        getIdField().set(bean, UniqueID.getUniqueID());
        bean.initInsertMember(session);

        JSONObject jsn = new JSONObject();
        // beforeCopy runs after the new id is set and just before doAdd, so subclasses can adjust
        // any field of the copy.
        bean =(T) beforeCopy(bean);
        jsn.put(idkey, doAdd(bean, idkey, getUniqueKeys()));
        String[] rtnfields = getReturnFields();
        if (!StringUtils.isEmpty(rtnfields)) {
            for (String rtnfield : rtnfields) {
                Field fld = bean.fetchDeclaredField(rtnfield);
                Object obj = fld.get(bean);
                jsn.put(rtnfield, obj);
            }
        }

        // Result shape matches a doSave insert: a one-element array holding the new id and the
        // return fields.
        returnarray.add(jsn);
        return ServiceResponse.buildSuccess(returnarray);
    }

    /**
     * 在复制保存前实现业务逻辑，不自定义默认直接返回原行。
     *
     * @param bean
     * @throws Exception
     */
    protected AbstractEntityBean beforeCopy(AbstractEntityBean bean) throws Exception {

        return bean;
    }

    /**
     * Naive substring search returning the start index of the first match, or -1. For ":" in
     * {"t":1} the colon at index 4 matches, and inputIndex-1 gives 4.
     */
    private  int getFirstMatchingIndex(String input, String query) {
        char[] inputChars = input.toCharArray();
        char[] queryChars = query.toCharArray();
        int inputLength = input.length();
        int queryLength = query.length();
        int inputIndex = 0, queryIndex = 0;
        while (inputIndex < inputLength && queryIndex < queryLength) {
            if (inputChars[inputIndex] == queryChars[queryIndex]) {
                queryIndex++;
                inputIndex++;
            } else {
                // On a mismatch, the search restarts one character after the position where the
                // partial match began.
                inputIndex = inputIndex - queryIndex + 1;
                queryIndex = 0;
            }
        }
        // The two branches agree: after a full match, inputIndex points just past the match, so
        // start = inputIndex - queryLength, which equals inputIndex - 1 when the query is one
        // character long.
        return (queryIndex == queryLength) ? (queryLength > 1 ? inputIndex - queryLength : inputIndex - 1) : -1;
    }

    /**
     * 数据过滤
     *
     * @param data 需要过滤的数据
     * @param clz  数据类型
     * @return
     */
    protected Object filter(Object data, Class<?> clz) {

        //默认无需过滤
        return data;
    }

    /**
     * Reports whether colval is referenced: the referencing tables come from the
     * select_tablecolcheck statement, and each one is then probed with selectdeletecheck.
     */
    public Map<String, Object> getIsUseFlag(FMybatisTemplate storage,String tabname,String tabcol,String colval){
        String isuse="N";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tabname", tabname);
        map.put("tabcol", tabcol);
        map.put("colval", colval);
        // No referencing-table configuration means the value counts as unused.
        List<Map<String,Object>> tablist = storage.getSqlSessionTemplate().selectList("select_tablecolcheck",map);
        if(tablist==null||tablist.isEmpty()){
            isuse = "N";
        }else{
            for (Map<String,Object> tab:tablist) {
                tab.put("colval",colval);
                Map<String,Object> mapisuse = new HashMap<String,Object>();
                mapisuse = (Map<String, Object>)storage.getSqlSessionTemplate().selectOne("selectdeletecheck",tab);
                // The loop stops at the first table reporting Y, or at the first probe that
                // returns nothing. In the second case isuse keeps the value set by the previous
                // table.
                if(mapisuse== null) {
                    break;
                }else{
                    isuse =  mapisuse.get("isuse").toString();
                    if("Y".equals(isuse)) {
                        break;
                    }else{
                        isuse="N";
                    }
                }
            }
        }
        // The result is the input map (tabname, tabcol, colval) with isuse added as Y or N.
        map.put("isuse",isuse);
        return map;
    }

    /*
     * 删除时校验：查询引用表中有没有使用选中值
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onDeleteValid(AbstractEntityBean bean, String id, String... keys) throws Exception {

        // Runs in its own transaction and refuses the delete when any configured referencing table
        // still holds the row's master-slave key value.
        FMybatisTemplate storage = null;
        String tabname = AbstractEntityBean.fetchAnnotationTableName(bean.getClass());
        Object colval = null;

        try {
            // The referenced value is the bean's master-slave key property; entities where it is
            // empty skip the check entirely.
            String tabcol = getMasterSlaveKey(bean.getClass());
            if (StringUtils.isEmpty(tabcol)) {
                return; // 没有主从属性: 无引用可查
            }
            Field fld = bean.fetchDeclaredField(tabcol);
            colval = fld.get(bean);
            // A separate global storage is fetched by name; it is released in the finally block on
            // every exit path.
            storage  = getStorageOperations("GlobalStorageOperation", FMybatisTemplate.class);

            // 构造查询条件
            Criteria criteria = Criteria.where("tabname").is(tabname).and("colname").is(tabcol);

            // 生成查询正文
            Query query = new Query(criteria);

            // The tablecolcheck rows matched by tabname and colname name the referencing table
            // (ctabname) and its column (ccolname).
            String tablecolcheck = "tablecolcheck";

            // 查询引用该列的表配置
            List<Map<String,Object>> tablist = storage.select(query,tablecolcheck);
            // The check is skipped when the bean's key value is null or no referencing table is
            // configured.
            if(colval != null&&!StringUtils.isEmpty(tablist)&&tablist.size()>0){
                for (Map<String,Object> tab:tablist) {
                    tab.put("colval",colval);
                    String ccolname = String.valueOf(tab.get("ccolname"));
                    // Only existence matters, so the probe fetches at most one row and only the
                    // referencing column.
                    Query usequery = new Query(Criteria.where(ccolname).is(colval));
                    usequery.fields().include(ccolname);
                    usequery.limit(1);
                    List<Map<String,Object>> uselist = storage.select(usequery, String.valueOf(tab.get("ctabname")));
                    // The first referencing table with a matching row aborts the delete with error
                    // 10004.
                    if(!StringUtils.isEmpty(uselist)&&uselist.size()>0){
                        throw new ServiceException("10004","has {0} [{1}] use it,can not delete",tabname,colval);
                    }
                }
            }
        }catch (ServiceException e){
            // Any ServiceException raised inside the try, including one from storage, is rethrown
            // as the same 10004 "in use" error.
            throw new ServiceException("10004", "has {0} [{1}] use it,can not delete", tabname, colval);
        }finally {
            if (storage != null) {
                // The storage fetched above is destroyed whether the check passed, returned early
                // or threw.
                storage.destroy();
            }
        }



    }
}
