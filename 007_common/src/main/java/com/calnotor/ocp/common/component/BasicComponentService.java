/*
 * Generic create/read/update/delete service for one entity type T, driven by static metadata the
 * entity class declares (ID_KEY, UNIQUE_KEYS, RETURN_FIELDS, DEPENDENCY, and the optional
 * ORDER_FLD and ORDER_DIR), read by reflection, plus the table name from the entity's annotation.
 * Write requests arrive as JSON and are parsed into a bean. The bean gets a fresh id or update
 * members from the session and goes to the inherited doAdd, doUpdate, doDelete or
 * execUpdate/execDelete calls, while the overridden validation hooks add reference checks driven
 * by DEPENDENCY. Read requests add the session's ent_id and choose a bean or a field-projected map
 * search by whether "fields" is given, then pass results through filter. When DEPENDENCY names
 * parent_id the records form a tree: add(), an update() that changes parent_id, and delete()
 * recompute the parent's is_parent flag, and deleting a parent is refused.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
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
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 
 * BasicComponentService 基础类,表名取自实体注解,ID_KEY 为数据表ID字段
 * 
 */
public class BasicComponentService<T extends AbstractEntityBean> extends BasicComponent implements
        BaseServiceIntf
{
    
    /**
     * Field name of a record's parent link; a DEPENDENCY entry under this key is what switches on
     * the tree handling (is_parent upkeep and the delete guard).
     */
    final static String PARENT_ID_KEY = "parent_id";
    
    /**
     * Resolved once per instance from the concrete subclass's binding of T, so each subclass must
     * bind T to a concrete entity class; every metadata getter below falls back to this class when
     * given null.
     */
    final Class<T> beanClass = GenericTypeResolver.resolveTypeArgument(getClass(),
            BasicComponentService.class);
    
    protected Class<T> getBeanClass()
    {
        return beanClass;
    }
    
    /**
     * Table name comes from the annotation on T; it is also the key under which get, search and
     * getchildren wrap their results and under which save looks for a batch array.
     */
    protected String getBeanTable()
    {
        return AbstractEntityBean.fetchAnnotationTableName(getBeanClass());
    }
    
    protected String getIdKey() throws IllegalArgumentException, IllegalAccessException
    {
        return getIdKey(null);
    }
    
    /**
     * Reads the static ID_KEY string of T, or of cl when given, which names the primary-key field;
     * fld.get(null) works because the field is static. ID_KEY is treated as required: there is no
     * null branch here, unlike the lookups below.
     */
    protected String getIdKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
    {
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "ID_KEY");
        
        return (String) fld.get(null);
    }
    
    /**
     * ORDER_FLD and ORDER_DIR are optional static strings; an entity that does not declare them
     * yields null rather than an error.
     */
    protected String getOrderFld(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
    {
        
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "ORDER_FLD");
        if (fld == null) {
            return null;
        }
        
        return (String) fld.get(null);
    }
    
    protected String getOrderDir(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
    {
        
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "ORDER_DIR");
        if (fld == null) {
            return null;
        }
        
        return (String) fld.get(null);
    }
    
    protected String[] getUniqueKeys() throws IllegalArgumentException, IllegalAccessException
    {
        return getUniqueKeys(null);
    }
    
    /**
     * UNIQUE_KEYS is the optional static array handed to doAdd and doUpdate as their uniques
     * argument; it is null when the entity does not declare it.
     */
    protected String[] getUniqueKeys(Class<?> cl) throws IllegalArgumentException,
            IllegalAccessException
    {
        
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "UNIQUE_KEYS");
        if (fld == null) {
            return null;
        }
        
        return (String[]) fld.get(null);
    }
    
    protected String[] getReturnFields() throws IllegalArgumentException, IllegalAccessException
    {
        return getReturnFields(null);
    }
    
    /**
     * RETURN_FIELDS names extra bean fields whose values doSave and copy read back after a write
     * and add to each result object next to the id.
     */
    protected String[] getReturnFields(Class<?> cl) throws IllegalArgumentException,
            IllegalAccessException
    {
        
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "RETURN_FIELDS");
        if (fld == null) {
            return null;
        }
        
        return (String[]) fld.get(null);
    }
    
    /**
     * DEPENDENCY maps a bean field name to the record it references, either as a string
     * "table:idkey[,field=value...]" or as the referenced entity Class, whose own ID_KEY and
     * annotated table are then used; null when undeclared.
     */
    @SuppressWarnings({
            "unchecked"
    })
    protected Map<String, Object> getDependency(Class<?> cl) throws IllegalArgumentException,
            IllegalAccessException
    {
        
        Field fld = AbstractEntityBean.fetchDeclaredField((cl == null) ? getBeanClass() : cl,
                "DEPENDENCY");
        if (fld == null) {
            return null;
        }
        
        return (Map<String, Object>) fld.get(null);
    }
    
    /**
     * The reflective handle on the primary-key field, found by the name that ID_KEY holds; add,
     * doSave and copy use it to overwrite the id with a new UniqueID value.
     */
    protected Field getIdField() throws IllegalArgumentException, IllegalAccessException
    {
        
        return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getIdKey());
    }
    
    /**
     * For each DEPENDENCY entry, checks that the bean's value names an existing row of the
     * referenced table within the same ent_id, and throws ServiceException 10006 if not. For
     * fields ending in _id it also copies the referenced row's code and name into the bean's
     * matching _code and _name (or bare) fields. A null storage skips everything; keys limits the
     * check to those fields, and null means every entry, as on insert.
     */
    protected void checkDependency(FStorageOperations storage, AbstractEntityBean bean,
            Set<String> keys) throws Exception
    {
        
        if (storage == null) {
            return;
        }
        
        // 取DEPENDENCY属性
        Map<String, Object> dependencys = getDependency(bean.getClass());
        if (dependencys == null) {
            return;
        }
        
        // 获取全部依赖键值
        Set<String> depkeys = dependencys.keySet();
        
        // 逐个检查属性的依赖关系
        for (String key : depkeys) {
            
            // 跳过无效的KEY
            Object depobj = dependencys.get(key);
            if (depobj == null) {
                continue;
            }
            // On update only the fields sent in the request are checked; references the request
            // does not touch are not looked up again.
            if (keys != null && !keys.contains(key)) {
                continue;
            }
            
            // 收集依赖键值对应的表和检查键值
            Field depfld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), key);
            
            // 跳过空值
            Object depval = depfld.get(bean);
            // Spring's StringUtils.isEmpty is true for null and for the empty string, so an unset
            // or blank reference is accepted without a lookup.
            if (StringUtils.isEmpty(depval)) {
                continue;
            }
            
            // 依赖KEY为数值且为0或负数时则直接置0
            if ((depval instanceof Long) || (depval instanceof Integer)) {
                if (Long.parseLong(depval.toString()) <= 0) {
                    depfld.set(bean, 0);
                    continue;
                }
            }
            
            String deptable = null;
            String idkey = null;
            String[] ohkey = null;
            
            // 取依赖表对象字符串
            if (depobj instanceof String) {
                
                // 格式 表名:主键[,字段=值...]
                String[] ss = ((String) depobj).split(":");
                
                // 取表名
                if (ss.length > 0) {
                    deptable = ss[0].trim();
                }
                
                // 取检查键值/条件
                if (ss.length > 1) {
                    ohkey = ss[1].split(",");
                    // 依赖项的主键名
                    idkey = ohkey[0].trim();
                }
                
            }
            // 依赖对应类对象时,间接取表名和检查键值
            else if (depobj instanceof Class) {
                
                // For a Class value the referenced class's ID_KEY and annotated table name are
                // used; this form allows no extra conditions.
                idkey = (String) AbstractEntityBean.fetchDeclaredField((Class<?>) depobj, "ID_KEY")
                        .get(null);
                deptable = AbstractEntityBean.fetchAnnotationTableName((Class<?>) depobj);
            }
            
            // 检查依赖项合法性
            if (StringUtils.isEmpty(idkey)) {
                throw new ServiceException("10005", "{0} 's dependency {1} is illegal key in {2}",
                        key, idkey,
                        MessageSourceHelper.getMessage(deptable, bean.getLang()));
            }
            
            // 检查表中是否存在主健值对应的数据行
            Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(idkey).is(depval);
            
            if (ohkey != null && ohkey.length > 1) {
                
                for (int i = 1; i < ohkey.length; i++) {
                    // Each extra condition must be name=value; pieces without '=' are ignored, and
                    // the value is compared as a trimmed string, not as a number.
                    String[] ss = ohkey[i].split("=");
                    if (ss.length > 1) {
                        criteria = criteria.and(ss[0].trim()).is(ss[1].trim());
                    }
                }
            }
            Query query = new Query(criteria);
            // Only the key is projected, plus code and name when the copy-back below needs them.
            query.fields().include(idkey);
            
            // 若对应的是ID查询时则取code和name
            if (key.endsWith("_id")) {
                query.fields().include("code");
                query.fields().include("name");
            }
            
            Map<String, Object> depbean = storage.selectOne(query, deptable);
            // No matching row: error 10006 carries the field, its value, the key name and the
            // localized table name.
            if (depbean == null) {
                throw new ServiceException("10006", "{0} [{1}] does not exist with {2} of {3}", key,
                        depval, idkey,
                        MessageSourceHelper.getMessage(deptable, bean.getLang()));
            }
            
            // 若对应的是ID查询时则回写code和name
            if (key.endsWith("_id")) {
                
                if (!StringUtils.isEmpty(depbean.get("code"))) {
                    // String.replace swaps every "_id" occurrence, e.g. "shop_id" becomes
                    // "shop_code"; a null from the field lookup means the bean has no such field
                    // and the copy is skipped.
                    String codekey = key.replace("_id", "_code");
                    
                    Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
                    if (codefld != null) {
                        codefld.set(bean, depbean.get("code"));
                        // On update the filled-in field is added to keys so it is written along
                        // with the changed reference; on insert keys is null and nothing is added.
                        if (keys != null && !keys.contains(codekey)) {
                            keys.add(codekey);
                        }
                    }
                }
                
                if (!StringUtils.isEmpty(depbean.get("name"))) {
                    // The name goes to the "<x>_name" field if the bean has one, and the continue
                    // then skips the fallback; otherwise it goes to the bare "<x>" field, e.g.
                    // "shop_id" tries "shop_name" and then "shop".
                    String codekey = key.replace("_id", "_name");
                    
                    Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
                    if (codefld != null) {
                        codefld.set(bean, depbean.get("name"));
                        if (keys != null && !keys.contains(codekey)) {
                            keys.add(codekey);
                        }
                        continue;
                    }
                    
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
    
    /**
     * Decided by this service's own bean class; true only when its DEPENDENCY map has a parent_id
     * entry.
     */
    protected boolean haveParentDependency() throws IllegalArgumentException, IllegalAccessException
    {
        
        // 取依赖性配置
        Map<String, Object> dependencys = getDependency(null);
        
        // 若依赖对象为parent_id则返回true
        if (dependencys != null && dependencys.keySet().contains(PARENT_ID_KEY)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Runs the inherited insert checks first, then validates every DEPENDENCY reference (keys is
     * null) and fills in referenced code and name fields.
     */
    @Override
    protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id,
            String... uniques) throws Exception
    {
        
        // 增加默认的合法性检查
        super.onAddValid(storage, bean, id, uniques);
        
        // 增加依赖性检查
        checkDependency(storage, bean, null);
    }
    
    /**
     * 添加一条数据行
     * 
     * @param session 会话信息
     * @param param 添加数据
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse add(ServiceSession session, String param) throws Exception
    {
        
        // 检查权限参数
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        
        // 检查传入参数
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        
        // 参数转换
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
        
        // 初始化其它控制参数
        getIdField().set(bean, UniqueID.getUniqueID());
        bean.initInsertMember(session);
        
        // 执行添加操作并修改父节点属性
        String idkey = getIdKey();
        long id = doAdd(bean, idkey, getUniqueKeys());
        
        // 更新isparent节点
        updateIsParent(bean);
        
        // 返回结果
        JSONObject respdata = new JSONObject();
        respdata.put(idkey, id);
        
        return ServiceResponse.buildSuccess(respdata);
    }
    
    /**
     * Same as the insert hook but limited to keys, the fields present in the update request;
     * checkDependency may add the _code and _name fields it fills in to keys.
     */
    @Override
    protected AbstractEntityBean onUpdateValid(FStorageOperations storage, AbstractEntityBean bean,
            Set<String> keys, String id, String... uniques) throws Exception
    {
        
        // 增加默认的合法性检查
        AbstractEntityBean original = super.onUpdateValid(storage, bean, keys, id, uniques);
        
        // 增加依赖性检查
        checkDependency(storage, bean, keys);
        
        return original;
    }
    
    /**
     * 更新一条数据行
     * 
     * @param session 会话信息
     * @param param 修改数据
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse update(ServiceSession session, String param) throws Exception
    {
        
        // 检查权限参数
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        
        // 检查传入参数
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        
        // 参数转换
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
        
        // 初始化其它控制参数
        bean.initUpdateMember(session);
        
        // 只处理需要更新的字段,未在KEY中的字段不会更新
        Set<String> keys = new HashSet<String>((JSON.parseObject(param)).keySet());
        
        // 执行修改操作
        String idkey = getIdKey();
        Object id = null;
        
        // 当包含parent_id的依赖时,若修改了parent_id,需要更新其上下级节点的is_parent属性
        if (haveParentDependency() && keys.contains(PARENT_ID_KEY)) {
            AbstractEntityBean original = execUpdate(bean, keys, idkey, getUniqueKeys());
            
            // 更新主节点的is_parent属性
            updateIsParent(bean);
            
            // 更新原父节点的is_parent属性
            if (original != null) {
                updateIsParent(original);
                
                // 取主键值
                Field fld = bean.fetchDeclaredField(idkey);
                // The id is read with getLong, which reads only primitive fields of long or
                // narrower integral type.
                id = fld.getLong(original);
            }
        }
        else {
            id = doUpdate(bean, keys, idkey, getUniqueKeys());
        }
        
        // 返回结果
        JSONObject respdata = new JSONObject();
        respdata.put(idkey, id);
        
        return ServiceResponse.buildSuccess(respdata);
    }
    
    /**
     * Delete guard for tree entities: after the inherited checks, a stored record whose is_parent
     * is true cannot be deleted (error 10007). The guard is skipped when there is no storage, when
     * DEPENDENCY has no parent_id entry, or when the inherited check returns no record.
     */
    @Override
    public AbstractEntityBean onDeleteValid(FStorageOperations storage, AbstractEntityBean bean,
            String id, String... keys) throws Exception
    {
        
        // 增加默认的合法性检查
        AbstractEntityBean original = super.onDeleteValid(storage, bean, id, keys);
        
        if (storage == null) {
            return original;
        }
        
        // 取依赖性配置
        Map<String, Object> dependencys = getDependency(bean.getClass());
        if (dependencys == null || !dependencys.keySet().contains(PARENT_ID_KEY)) {
            return original;
        }
        
        // 删除前必需确保存在
        if (original != null) {
            
            // Here id holds the name of the key field, not a key value; the value of that field on
            // the request bean goes into the error message.
            Field idfld = bean.fetchDeclaredField(id);
            // is_parent is read from the stored record, not from the request, and getBoolean reads
            // only a primitive boolean field.
            if (bean.fetchDeclaredField("is_parent").getBoolean(original)) {
                throw new ServiceException("10007", "{0} {1} [{2}] is parent,can not delete",
                        MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(),
                                bean.getLang()),
                        id, idfld.get(bean));
            }
        }
        
        return original;
    }
    
    /**
     * Delete by id. For tree entities execDelete returns a record whose parent then has is_parent
     * recomputed, e.g. removing the last child of node 42 sets node 42's is_parent to false. For
     * other entities the response id is doDelete's result.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse delete(ServiceSession session, String param) throws Exception
    {
        
        // 检查权限参数
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        
        // 检查传入参数
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        
        // 参数转换
        T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
        
        // 初始化其它控制参数
        bean.initUpdateMember(session);
        
        // 执行删除操作
        String idkey = getIdKey();
        Object id = null;
        
        // 当含上下级关系时,删除后需要更新其父节点的is_parent属性
        if (haveParentDependency()) {
            AbstractEntityBean original = execDelete(bean, idkey);
            
            // 更新父节点的is_parent属性
            if (original != null) {
                updateIsParent(original);
                
                // 取主键值
                Field fld = bean.fetchDeclaredField(idkey);
                id = fld.getLong(original);
            }
        }
        else {
            id = doDelete(bean, idkey);
        }
        
        // 返回结果
        JSONObject respdata = new JSONObject();
        respdata.put(idkey, id);
        
        return ServiceResponse.buildSuccess(respdata);
    }
    
    /**
     * Recomputes is_parent on the parent of bean. It looks for any one record of the same ent_id
     * with that parent_id, then writes true if one exists and false otherwise. It does nothing
     * without a parent_id dependency or for a root, that is a numeric parent_id of 0 or less or an
     * empty string.
     */
    protected void updateIsParent(AbstractEntityBean bean) throws Exception
    {
        
        String idkey = getIdKey();
        
        // 若本对象不需要检查上下级关系
        if (!haveParentDependency()) {
            return;
        }
        
        // 取上级ID
        Object parent_id = bean.fetchDeclaredField(PARENT_ID_KEY).get(bean);
        if ((parent_id instanceof Long) || (parent_id instanceof Integer)) {
            if (Long.parseLong(parent_id.toString()) <= 0) {
                return;
            }
        }
        else if (parent_id instanceof String) {
            if (StringUtils.isEmpty(parent_id)) {
                return;
            }
        }
        
        // 查询父节点是否仍然存在下级节点
        JSONObject json = new JSONObject();
        json.put("ent_id", bean.getEnt_id());
        json.put(PARENT_ID_KEY, parent_id);
        // One match is enough; the search only has to tell "has children" from "has none".
        T childbean = (T) doSearchOne(json, getBeanClass());
        
        // 更新上级节点的isparent属性
        json.clear();
        json.put("ent_id", bean.getEnt_id());
        json.put(idkey, parent_id);
        json.put("is_parent", (childbean != null));
        // The update bean holds only ent_id, the id and is_parent, and those three names form the
        // key set passed to doUpdate.
        doUpdate(JSON.toJavaObject(json, getBeanClass()), json.keySet(),
                idkey);
    }
    
    /**
     * Batch entry point. The UserDataRangeSrv flag is turned off before anything else, even for
     * requests then rejected. It accepts a JSON array, an object holding the array under the table
     * name (e.g. {"t_shop":[...]}), or a single object wrapped into a one-element array; any other
     * JSON value gives 50003.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse save(ServiceSession session, String param) throws Exception
    {
        UserDataRangeSrv.setlocalisrange(false);
        
        // 检查权限参数
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        // 检查传入参数
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        
        // 将数据转换为JSON数组对象
        JSONArray jsonarray = null;
        Object obj = JSON.parse(param);
        if (obj instanceof JSONArray) {
            jsonarray = (JSONArray) obj;
        }
        else if (obj instanceof JSONObject) {
            jsonarray = ((JSONObject) obj).getJSONArray(getBeanTable());
            if (jsonarray == null) {
                jsonarray = new JSONArray();
                jsonarray.add(obj);
            }
        }
        if (jsonarray == null) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        
        // 逐个KV数据进行处理
        JSONArray returnarray = doSave(session, jsonarray);
        
        return ServiceResponse.buildSuccess(returnarray);
    }
    
    // 逐个KV数据进行处理,flag为I新增,U修改,D删除
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session,JSONArray jsonarray) throws Exception
    {
        JSONArray returnarray = new JSONArray();
        String flag = "flag";
        String idkey = getIdKey();
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);
            
            if (!json.containsKey(flag)) {
                returnarray.add(new JSONObject());
                continue;
            }
            
            T bean = (T) StorageUtils.parseBeanObject(json, getBeanClass());
            if ("I".equalsIgnoreCase(json.getString(flag))) {
                
                // 补齐编号,新增单据,为单据设置唯一编号
                getIdField().set(bean, UniqueID.getUniqueID());
                
                // 初始化配置信息参数
                bean.initInsertMember(session);
                
                // 增加记录
                JSONObject jsn = new JSONObject();
                jsn.put(idkey, doAdd(bean, idkey, getUniqueKeys()));
                
                // 获取需要返回的字段信息
                String[] rtnfields = getReturnFields();
                // StringUtils.isEmpty is false for any non-null array, so an empty RETURN_FIELDS
                // array just adds nothing.
                if (!StringUtils.isEmpty(rtnfields)) {
                    for (String rtnfield : rtnfields) {
                        
                        Field fld = bean.fetchDeclaredField(rtnfield);
                        // Read after doAdd returns, so the values are whatever the bean holds
                        // after the write call.
                        Object obj = fld.get(bean);
                        jsn.put(rtnfield, obj);
                    }
                }
                
                returnarray.add(jsn);
            }
            else if ("U".equalsIgnoreCase(json.getString(flag))) {
                
                // 初始化配置信息参数
                bean.initUpdateMember(session);
                
                // 修改前的单据检查
                checkBillUpdate(session, bean);
                
                // 修改记录
                JSONObject jsn = new JSONObject();
                jsn.put(idkey, doUpdate(bean, json.keySet(), idkey, getUniqueKeys()));
                
                // 获取需要返回的字段信息
                String[] rtnfields = getReturnFields();
                if (!StringUtils.isEmpty(rtnfields)) {
                    for (String rtnfield : rtnfields) {
                        
                        Field fld = bean.fetchDeclaredField(rtnfield);
                        Object obj = fld.get(bean);
                        jsn.put(rtnfield, obj);
                    }
                }
                
                returnarray.add(jsn);
            }
            else if ("D".equalsIgnoreCase(json.getString(flag))) {
                
                // 初始化配置信息参数
                bean.initUpdateMember(session);
                
                // 删除记录
                JSONObject jsn = new JSONObject();
                jsn.put(idkey, doDelete(bean, idkey));
                
                returnarray.add(jsn);
            }
        }
        
        return returnarray;
    }
    
    /**
     * Empty hook called for each U element of doSave before doUpdate; an override can throw to
     * stop that update.
     */
    public void checkBillUpdate(ServiceSession session, AbstractEntityBean bean) throws Exception
    {
        
    }
    
    /**
     * Single-record read by id. The request must carry a non-empty value under the id key, else
     * 50004, and ent_id is overwritten with the session's. With "fields" a map projection is
     * returned, otherwise the full bean; a miss gives 10003, and a hit is wrapped as {table:
     * record}. ServiceException becomes a failure response, while other exceptions propagate.
     */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        
        try {
            // 检查权限参数
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            
            // 检查传入参数
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            
            // 检查关键字
            String idkey = getIdKey();
            String table = getBeanTable();
            
            if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty",
                        table, idkey);
            }
            
            // 查询单条记录
            jsonparam.put("ent_id", session.getEnt_id());
            Object obj = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = doSearchOne(jsonparam, getBeanClass());
            }
            else {
                obj = doSearchOneForMap(jsonparam, getBeanClass());
            }
            
            // 检查单一数据对象是否存在
            if (obj == null) {
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table, idkey,
                        jsonparam.getLong(idkey));
            }
            
            // 过滤敏感信息
            obj = filter(obj, getBeanClass());
            
            // 转换数据类型
            JSONObject respdata = new JSONObject();
            respdata.put(table, obj);
            
            return ServiceResponse.buildSuccess(respdata);
            
        }
        catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
                    ex.getErrorArgs());
        }
    }
    
    /**
     * Same checks and ent_id scoping as get, but for many records; the inherited search writes the
     * total count into total.
     */
    @Override
    public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        
        try {
            // 检查权限参数
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            
            // 检查传入参数
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            
            // 查询符合条件的全部记录
            jsonparam.put("ent_id", session.getEnt_id());
            StringBuffer total = new StringBuffer();
            java.util.List<?> list = null;
            
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                list = doSearch(jsonparam, getBeanClass(), total);
            }
            else {
                list = doSearchForMap(jsonparam, getBeanClass(), total);
            }
            
            // 过滤敏感信息
            list = (java.util.List<?>) filter(list, getBeanClass());
            
            // 转换数据类型
            JSONObject respdata = new JSONObject();
            // total must hold a number here since it is parsed, giving a response like
            // {"total_results":25,"t_shop":[...]}.
            respdata.put("total_results", Long.parseLong(total.toString()));
            respdata.put(getBeanTable(), list);
            
            return ServiceResponse.buildSuccess(respdata);
        }
        catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
                    ex.getErrorArgs());
        }
    }
    
    /**
     * Same lookup as get without the session, parameter and id checks. WriteDateUseDateFormat
     * turns dates into formatted strings before the text is parsed back into a JSONObject, and a
     * missing record serializes to "null" and parses back to null.
     */
    protected JSON getPrintData(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        
        // 查询单条记录
        jsonparam.put("ent_id", session.getEnt_id());
        Object obj = null;
        if (StringUtils.isEmpty(jsonparam.get("fields"))) {
            obj = doSearchOne(jsonparam, getBeanClass());
        }
        else {
            obj = doSearchOneForMap(jsonparam, getBeanClass());
        }
        return JSONObject.parseObject(
                JSON.toJSONString(obj, SerializerFeature.WriteDateUseDateFormat));
    }
    
    /**
     * session and jsonparam are read directly, so both must be non-null. billno and billmoduleid
     * are copied even when the lookup fails; a ServiceException from the lookup is only logged,
     * leaving querydata unset.
     */
    public PrintCtx print(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        
        PrintCtx printCtx = new PrintCtx();
        
        printCtx.setBillno(jsonparam.getString("billno"));
        printCtx.setBillmoduleid(jsonparam.getString("billmoduleid"));
        printCtx.setEnt_id(session.getEnt_id());
        
        // 取打印数据
        JSON data = null;
        try {
            data = getPrintData(session, jsonparam);
            if (data != null) {
                printCtx.setQuerydata(data.toJSONString());
            }
        }
        catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
        }
        return printCtx;
    }
    
    /**
     * Lists the direct children of a node: the id value moves to parent_id and the id key is
     * removed, e.g. {"shop_id":42} becomes {"parent_id":42,"ent_id":...}. No total is requested,
     * so the response holds only the list under the table name.
     */
    @Override
    public ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam)
            throws Exception
    {
        
        try {
            // 检查权限参数
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            
            // 检查传入参数
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            
            // 检查关键字
            String idkey = getIdKey();
            String table = getBeanTable();
            
            if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty",
                        table, idkey);
            }
            jsonparam.put("ent_id", session.getEnt_id());
            jsonparam.put(PARENT_ID_KEY, jsonparam.get(idkey));
            jsonparam.remove(idkey);
            java.util.List<?> list = null;
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                list = doSearch(jsonparam, getBeanClass(), null);
            }
            else {
                list = doSearchForMap(jsonparam, getBeanClass(), null);
            }
            
            // 过滤敏感信息
            list = (java.util.List<?>) filter(list, getBeanClass());
            
            // 转换数据类型
            JSONObject respdata = new JSONObject();
            respdata.put(table, list);
            
            return ServiceResponse.buildSuccess(respdata);
        }
        catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
                    ex.getErrorArgs());
        }
    }
    
    // 按fields参数指定的显示字段导出Excel
    @Override
    public Object export(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        
        // 检查权限参数
        if (session == null) {
            throw new ServiceException("50001", "session is empty");
        }
        
        // 检查传入参数
        if (StringUtils.isEmpty(jsonparam)) {
            throw new ServiceException("50003", "param is empty");
        }
        if (StringUtils.isEmpty(jsonparam.get("fields"))) {
            throw new ServiceException("50000", "{0} {1} is empty", "", "fields");
        }
        
        // 分析导出参数
        StringBuffer flds = new StringBuffer();
        java.util.List<String> fldlst = new java.util.ArrayList<String>();
        java.util.Map<String, String> disps = new java.util.HashMap<String, String>();
        java.util.Map<String, String> fmts = new java.util.HashMap<String, String>();
        analyzeExportFields(jsonparam.getString("fields"), flds, fldlst, disps, fmts);
        
        // 查询符合条件的全部记录
        jsonparam.put("fields", flds.toString());
        jsonparam.put("ent_id", session.getEnt_id());
        StringBuffer total = null;
        // A negative page_size or page_no removes both paging keys and no total is requested;
        // otherwise paging stays and a total buffer is passed.
        if ((jsonparam.containsKey("page_size") && jsonparam.getInteger("page_size") < 0)
                || (jsonparam.containsKey("page_no") && jsonparam.getInteger("page_no") < 0)) {
            jsonparam.remove("page_size");
            jsonparam.remove("page_no");
        }
        else {
            total = new StringBuffer();
        }
        
        java.util.List<java.util.Map<String, Object>> list = doSearchForMap(jsonparam, getBeanClass(), total);
        
        return createExportXLS(list, fldlst, disps, fmts);
    }
    
    /**
     * Reads each uploaded workbook into a JSON array and concatenates them in list order under
     * outkey, which defaults to "exceldata". param is optional and may set outkey, fields and
     * maxrow; maxrow stays -1 when absent. Names ending in .xlsx, in any letter case, use the XLSX
     * reader and all others the XLS reader; an empty file list yields {outkey: null}.
     */
    public Object importexcel(ServiceSession session, String param,
            java.util.List<FileImportObject> list) throws Exception
    {
        
        String outkey = "exceldata";
        String fields = null;
        long maxrow = -1;
        
        // 取传入JSON字符串中outkey字段返回KEY,缺省为exceldata
        if (!StringUtils.isEmpty(param)) {
            JSONObject json = JSON.parseObject(param);
            
            if (!StringUtils.isEmpty(json.get("outkey"))) {
                outkey = json.getString("outkey");
            }
            
            // 导入字段信息
            if (!StringUtils.isEmpty(json.get("fields"))) {
                fields = json.getString("fields");
            }
            
            // 导入最大行数
            if (!StringUtils.isEmpty(json.get("maxrow"))) {
                maxrow = Long.parseLong(json.get("maxrow").toString());
            }
            
        }
        
        JSONArray array = null;
        for (FileImportObject fio : list) {
            
            JSONArray ary = null;
            if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
                ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
            }
            else {
                ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);
            }
            
            // 收集多个文件的信息
            if (array != null) {
                array.addAll(ary);
            }
            else {
                array = ary;
            }
        }
        
        // 构建返回类型
        JSONObject json = new JSONObject();
        json.put(outkey, array);
        
        return json;
    }
    
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception
    {
    	
		// 创建响应结果和全局变量：
    	JSONArray returnarray = new JSONArray();
		ServiceResponse response = get(session,jsonparam);
		 //获得response的data,再转JSONObject
        JSONObject data = (JSONObject) response.getData();
        if (data == null) {
            return response;
        }
        String datas=data.toJSONString();
        // The data is {table: record}, so cutting from just after the first ':' to before the
        // final '}' leaves the record's own JSON, e.g. {"t_shop":{...}} gives {...}; this relies
        // on the table name containing no ':'.
        int s= getFirstMatchingIndex(datas,":");
        String subst=datas.substring(s+1, datas.length()-1);
        String pass_tables=null;
        JSONObject json =JSON.parseObject(subst); 
        
        JSONObject newjson = new JSONObject();
        JSONArray newJsonArray = null;
        json.remove("billno");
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
        
        
        //处理tid,部分单据复制时不复制其明细表
        if(json.containsKey("tid")) {
        	json.remove("tid");
        	String moduleid=json.getString("billmoduleid");
            String ruleid = confCustRuleId(json);
            if(moduleid.equals("6003101")) {
            	pass_tables = "coupontdetail";
            }else if(moduleid.equals("6006020")){
            	pass_tables = "baccnttypedet";
            }
            if(ruleid != null) {
            	//生成自定义单号
                BillCommonServiceImpl<?> billCommon = new BillCommonServiceImpl<>();
                String tid = billCommon.doApplyBillNo(session.getEnt_id(), ruleid, moduleid, null, null);
                json.put("tid", tid);
            }
        }
        
        
        json.put("inputer", session.getUser_code());
        // inputer_name takes the form "[code]name", e.g. "[u01]" followed by the user's name.
        json.put("inputer_name", "[" + session.getUser_code() + "]" + session.getUser_name());
        json.put("billstatus", "N");
        
        // keySet is a live view of json, so removing pass_tables here removes that detail table
        // from json itself and from the copy.
        Set<String> keySet = json.keySet();
        if(!StringUtils.isEmpty(pass_tables)) {
        	keySet.remove(pass_tables);
        }
        for (String key : keySet) {
        	String detailjson = json.get(key).toString();
        	// A value whose text contains "[{" is treated as an array of detail rows, and each row
        	// loses ph_key, billno, ph_timestamp and cancelflag; other values are copied as they
        	// are.
        	if(detailjson.contains("[{")) {
        		JSONArray jsonArray = JSON.parseArray(detailjson);
        		newJsonArray = new JSONArray();
        		for(int i=0;i<jsonArray.size();i++) {
        			JSONObject parseObject = JSON.parseObject(jsonArray.get(i).toString());
        			parseObject.remove("ph_key");
        			parseObject.remove("billno");
        			parseObject.remove("ph_timestamp");
        			parseObject.remove("cancelflag");		
        			newJsonArray.add(parseObject);
        		}
        		if(!newjson.containsKey(key)) {
        			newjson.put(key, newJsonArray);
        		}
        	}else {
        		if(!newjson.containsKey(key)) {
        			newjson.put(key, json.get(key));
        		}
        	}
		}
        T bean = (T) StorageUtils.parseBeanObject(newjson, getBeanClass());
        String idkey = getIdKey();
        getIdField().set(bean, UniqueID.getUniqueID());
        bean.initInsertMember(session);
        JSONObject jsn = new JSONObject();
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
        
        
        return ServiceResponse.buildSuccess(returnarray);
    }
    
    /**
     * Maps a record's billmoduleid to a bill-number rule id by exact string match; any other
     * module id gives null, and copy then leaves tid unset.
     */
    public String confCustRuleId(JSONObject json) {
    	String moduleid=json.getString("billmoduleid");
    	String ruleid=null;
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
        return ruleid;
	}
    
    /**
     * Naive substring search returning the index where query first occurs in input, or -1. Example
     * "abcabd" with "abd": the mismatch at 'c' restarts at index 1, the match completes with
     * inputIndex 6, and 6 - 3 = 3 is returned. For a one-character query both branches give
     * inputIndex - 1, and an empty query yields -1.
     */
    private int getFirstMatchingIndex(String input, String query) {
        char[] inputChars = input.toCharArray();
        char[] queryChars = query.toCharArray();
 
        // 获取字符串阵列的长度
        int inputLength = input.length();
        int queryLength = query.length();
 
        int inputIndex = 0;
        int queryIndex = 0;
 
        // 当还没到最后时
        while (inputIndex < inputLength && queryIndex < queryLength) {
            // 若相应元素相同，则继续比较下一个
            if (inputChars[inputIndex] == queryChars[queryIndex]) {
                queryIndex++;
                inputIndex++;
            }
            else {
                // 否则继续比较下一趟，下一趟的开始比较字符比当前趟的开始位置向后推1个元素
                inputIndex = inputIndex - queryIndex + 1;
                // 位置不相符，所以字符串2从头开始比
                queryIndex = 0;
            }
        }
 
        // 若完全匹配，则返回相应的开始下标，否则返回-1
        // 若字符串2长度大于1个字符，返回开始匹配的字符串1的下标
        // 若只有1个字符，则返回该字符的下标
        // 若没有字符完全匹配，返回-1表示没找到
        int index = queryIndex == queryLength ? (queryLength > 1 ? (inputIndex - queryLength)
                : (inputIndex - 1))
                : -1;
        return index;
    }
    
    /**
     * Identity hook that get, search and getchildren pass their results through; an override can
     * strip fields from a record or a list before it is returned.
     */
    protected Object filter(Object data, Class<?> clz)
    {
        return data;
    }
}
