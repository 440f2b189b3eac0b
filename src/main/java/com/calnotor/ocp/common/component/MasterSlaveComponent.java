/*
 * Adds master-detail handling to the generic component service for entities whose class has a
 * static MASTER_SLAVE_KEY field. List-typed fields whose element class also has such a field are
 * treated as child tables. Adds, batch saves and deletes run on the master first and then reach
 * the child rows, linking them through the named key columns. Queries turn "table:field"
 * conditions into $in filters on the master key. After the master query, each master record gets
 * its child lists, with optional per-child paging and extra "$alias" child searches.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Generic over the master entity type; subclasses hook in through beforeMasterSave,
 * afterMasterSave and doDeleteBefore, all of which do nothing here.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MasterSlaveComponent<T extends AbstractEntityBean> extends BasicComponentService<T> implements MasterSlaveIntf {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    // Inserts the master through the parent, then inserts every new child found in the bean's
    // child lists; the returned value is always the master id from the parent insert.
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        long masterid = super.doAdd(bean, id, uniques);
        Field fld = getMasterSlaveField(bean.getClass());
        if (fld == null) {
            return masterid;
        }

        // MASTER_SLAVE_KEY holds the name of the master field whose value links the children; it
        // is read with a null receiver, so it must be a static field.
        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {
            return masterid;
        }

        // 获得主表主键值
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);

        Map<String, Class<?>> flds = getSlaveFields(bean.getClass());
        for (String key : flds.keySet()) {
            // Child list fields may be private, so access is forced before reading the list.
            fld = bean.fetchDeclaredField(key);
            fld.setAccessible(true);
            Object obj = fld.get(bean);
            if (obj == null) {
                continue;
            }

            Class<?> clazz = flds.get(key);
            // On a child class, MASTER_SLAVE_KEY names the child column that stores the master's
            // link value; getSlaveFields only returns classes where this is non-empty.
            String slavekey = (String) getMasterSlaveField(clazz).get(null);

            List<AbstractEntityBean> detlist = (List) obj;
            for (AbstractEntityBean slaveBean : detlist) {
                // 设置主键，从表主键为0，表示是新加单据
                Object detkey = slaveBean.fetchDeclaredField(getIdKey(clazz)).get(slaveBean);
                // Only rows with a null or zero id are inserted; a row carrying an existing id
                // such as 17 is logged and skipped, never updated here.
                if (detkey != null && !"0".equals(detkey.toString())) {
                    getLogger().info("数据行状态不正确:" + detkey.toString());
                    continue;
                }

                // 重置从表主键为0
                slaveBean.fetchDeclaredField(getIdKey(clazz)).set(slaveBean, 0);

                // 设置从表记录主表关联字段值
                slaveBean.fetchDeclaredField(slavekey).set(slaveBean, masterval);

                // 初始主表字段
                slaveBean.initInsertMember(bean);

                // Calls the parent doAdd directly, so this override's child cascade is not run for
                // the child bean itself; any ids of the inserted children are discarded.
                super.doAdd(slaveBean, getIdKey(clazz), getUniqueKeys(clazz));
            }
        }

        return masterid;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {

        // 主子表保存前置操作
        jsonarray = beforeMasterSavebatch(session, jsonarray);

        // The before-hook runs first, then the parent saves every master record, and the
        // after-hook runs before any child row is written.
        JSONArray returnarray = super.doSave(session, jsonarray);

        // 主子表保存后置操作
        afterMasterSavebatch(session, jsonarray);

        Field fld = getMasterSlaveField(getBeanClass());
        if (fld == null) {
            return returnarray;
        }

        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {
            return returnarray;
        }

        // Child rows are handled only for master records whose flag is "U" (any case); masters
        // with any other flag value are skipped by this loop.
        String flag = "flag";

        Map<String, Class<?>> flds = getSlaveFields(getBeanClass());
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);

            if (!"U".equalsIgnoreCase(json.getString(flag))) {
                continue;
            }

            // 解析从表对象
            for (String key : flds.keySet()) {
                if (!json.containsKey(key)) {
                    continue;
                }

                JSONArray slaveArray = json.getJSONArray(key);
                // 过滤掉非增删改从表记录
                slaveArray.removeIf(o -> !((JSONObject) o).containsKey(flag));
                // 将增删改排序，先处理删、再新增、后更新
                slaveArray.sort(Comparator.comparing(obj -> (((JSONObject) obj).getString(flag))));

                for (int j = 0; j < slaveArray.size(); j++) {
                    JSONObject slavejson = slaveArray.getJSONObject(j);
                    if (!slavejson.containsKey(flag)) {
                        continue;
                    }

                    Class<?> clazz = flds.get(key);
                    String slavekey = (String) getMasterSlaveField(clazz).get(null);
                    // Each child JSON object is turned into a bean of the child class before its
                    // link and audit fields are set.
                    AbstractEntityBean slaveBean = (AbstractEntityBean) StorageUtils.parseBeanObject(slavejson, clazz);

                    // 设置从表记录主表关联字段值
                    slaveBean.fetchDeclaredField(slavekey).set(slaveBean, json.get(masterkey));

                    if ("I".equalsIgnoreCase(slavejson.getString(flag))) {
                        // 设置主键，从表主键为0，表示是新加单据
                        AbstractEntityBean.fetchDeclaredField(clazz, getIdKey(clazz)).set(slaveBean, 0);

                        // 初始主表字段
                        slaveBean.initInsertMember(session);

                        super.doAdd(slaveBean, getIdKey(clazz), getUniqueKeys(clazz));
                    } else if ("U".equalsIgnoreCase(slavejson.getString(flag))) {
                        slaveBean.initUpdateMember(session);
                        // The keys present in the child JSON, including the flag key, are passed
                        // as the set of fields to update.
                        super.doUpdate(slaveBean, slavejson.keySet(), getIdKey(clazz), getUniqueKeys(clazz));
                    } else if ("D".equalsIgnoreCase(slavejson.getString(flag))) {

                        // 修改用户信息
                        slaveBean.initUpdateMember(session);

                        // 自定义-删除前扩展逻辑
                        doDeleteBefore(slaveBean, session);

                        // 执行删除操作
                        super.doDelete(slaveBean, getIdKey(clazz));
                    }
                }
            }
        }

        return returnarray;
    }

    // For a master entity, removes all rows of each child table that match the enterprise and the
    // master's link value, then deletes the master through the parent; other entities go straight
    // to the parent delete.
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {

        Field fld = getMasterSlaveField(bean.getClass());
        if (fld == null) {
            return super.doDelete(bean, id, keys);
        }

        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {
            return super.doDelete(bean, id, keys);
        }

        // 获得主表主键值
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);
        // A null or empty link value is rejected with 50004 before anything is deleted.
        if (StringUtils.isEmpty(masterval)) {
            throw new ServiceException("50004", "{0} {1} is empty", bean.fetchAnnotationTableName(), masterkey);
        }

        // A storage template is obtained for this call and released in the finally block, even
        // when a child delete throws.
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            Map<String, Class<?>> flds = getSlaveFields(bean.getClass());
            for (String key : flds.keySet()) {

                Class<?> clazz = flds.get(key);
                String slavekey = (String) getMasterSlaveField(clazz).get(null);

                // 删除从表相关记录
                Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(slavekey).is(masterval);
                Query query = new Query(criteria);

                storage.delete(query, clazz);
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

        // The master row is deleted only after all child tables have been cleared.
        return super.doDelete(bean, id, keys);
    }

    // Rewrites one "childtable:childfield" condition into a condition on the master key. Example:
    // with "item:sku" = "A1", child rows with sku A1 whose link values are 5 and 9 give masterkey
    // {"$in":[5,9]}. The key must contain a colon, which the callers check.
    private void formatSlaveCondition(Object ent_id, JSONObject jsonparam, Class<?> objClass, String masterkey, String qkey) throws Exception {
        String[] ss = qkey.split(":");
        String slvtable = ss[0];
        String slvfield = ss[1];

        Class<?> slvclass = getSlaveClass(slvtable, objClass);
        // Fails with 50000 when the table is not a child of the master class or has no such field.
        if (slvclass == null || AbstractEntityBean.fetchDeclaredField(slvclass, slvfield) == null) {
            throw new ServiceException("50000", "{0} is not a field of a slave table", qkey);
        }
        // Reads the name of the child link column, which is the only field fetched from the child
        // query below.
        String slvkey = (String) getMasterSlaveField(slvclass).get(null);
        // 从表条件(按从表字段类型)查出从表的关联值, 主表按这些值查询
        JSONObject slvparam = new JSONObject();
        slvparam.put("ent_id", ent_id);
        // The child query uses the caller's enterprise id plus the original condition value, typed
        // by the child class.
        slvparam.put(slvfield, jsonparam.get(qkey));
        Query slvquery = StorageUtils.createQueryFormJson(slvparam, slvclass);
        slvquery.fields().include(slvkey);
        List<Object> instr = new ArrayList<>();
        for (Map<String, Object> row : getStorageOperations().select(slvquery, slvtable)) {
            instr.add(row.get(slvkey));
        }

        // The "table:field" key is removed before the master key is added, so the master query
        // never sees it.
        jsonparam.remove(qkey);

        // When the master key has no condition yet, the collected values become a plain $in
        // filter.
        if (!jsonparam.containsKey(masterkey)) {
            JSONObject json = new JSONObject();
            json.put("$in", instr);
            jsonparam.put(masterkey, json);
        } else {
            Object obj = jsonparam.get(masterkey);
            // An existing object condition, e.g. {"$gt":3}, is kept by moving both into $and:
            // [{key:{$in:[5,9]}}, {key:{$gt:3}}], appended to any $and already present.
            if (obj instanceof JSONObject) {
                JSONArray array = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("$in", instr);
                JSONObject jsn = new JSONObject();
                jsn.put(masterkey, json);
                array.add(jsn);
                jsn = new JSONObject();
                jsn.put(masterkey, obj);
                array.add(jsn);
                JSONArray ary;
                if ((ary = jsonparam.getJSONArray("$and")) == null) {
                    jsonparam.put("$and", array);
                } else {
                    ary.addAll(array);
                }
                jsonparam.remove(masterkey);
            } else {
                // A scalar condition such as 7 becomes {"$in":[5,9], "=":7} under the master key.
                JSONObject json = new JSONObject();
                json.put("$in", instr);
                json.put("=", obj);
                jsonparam.put(masterkey, json);
            }
        }
    }

    // Finds the child class by its annotated table name, not by the field name; returns null when
    // no child table matches.
    private Class<?> getSlaveClass(String slvtable, Class<?> objClass) throws Exception {
        Map<String, Class<?>> flds = getSlaveFields(objClass);
        for (String key : flds.keySet()) {
            Class<?> clazz = flds.get(key);
            if (slvtable.equals(AbstractEntityBean.fetchAnnotationTableName(clazz))) {
                return clazz;
            }
        }
        return null;
    }

    // Runs the master query after rewriting child-table conditions, then fills each master
    // record's child lists with one child query per record and child field.
    @Override
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {

        String slavetables = null;

        // ignorefilter defaults to "N", which applies filter() to master and child lists; the key
        // is removed so it is not used as a query condition.
        String ignorefilter = getParamWithCheck(jsonparam, "ignorefilter", false, "N");
        if (jsonparam.containsKey("ignorefilter")) {
            jsonparam.remove("ignorefilter");
        }

        // slavetables is widened by makeSlavetables so every list field not already named is
        // appended.
        if (!StringUtils.isEmpty(jsonparam.get("slavetables"))) {
            slavetables = (String) jsonparam.get("slavetables");
            slavetables = makeSlavetables(objClass, slavetables);
            jsonparam.remove("slavetables");
        }

        String masterkey = null;
        Field fld = getMasterSlaveField(objClass);
        if (fld != null) {
            masterkey = (String) fld.get(null);
        }

        // 处理从表条件
        if (jsonparam != null && !StringUtils.isEmpty(masterkey)) {
            List<String> removekeys = new ArrayList<>();

            // Matching keys are collected first because formatSlaveCondition removes and adds
            // keys, which would break iteration over the same key set.
            for (String qkey : jsonparam.keySet()) {
                if (qkey.indexOf(":") <= 0) {
                    continue;
                }
                removekeys.add(qkey);
            }

            for (String qkey : removekeys) {
                // The top-level ent_id is used for child lookups, also for conditions inside $or
                // and $and.
                formatSlaveCondition(jsonparam.get("ent_id"), jsonparam, objClass, masterkey, qkey);
            }

            if (jsonparam.containsKey("$or") && (jsonparam.get("$or") instanceof JSONArray)) {
                JSONArray arr_or = jsonparam.getJSONArray("$or");
                for (int i = 0; i < arr_or.size(); i++) {
                    removekeys.clear();
                    JSONObject json = arr_or.getJSONObject(i);
                    for (String qkey : json.keySet()) {
                        if (qkey.indexOf(":") <= 0) {
                            continue;
                        }
                        removekeys.add(qkey);
                    }
                    for (String qkey : removekeys) {
                        formatSlaveCondition(jsonparam.get("ent_id"), json, objClass, masterkey, qkey);
                    }
                }
            }

            // $and is scanned after the top-level rewrite, so entries that rewrite appended are
            // checked too.
            if (jsonparam.containsKey("$and") && (jsonparam.get("$and") instanceof JSONArray)) {
                JSONArray arr_and = jsonparam.getJSONArray("$and");
                for (int i = 0; i < arr_and.size(); i++) {
                    removekeys.clear();
                    JSONObject json = arr_and.getJSONObject(i);
                    for (String qkey : json.keySet()) {
                        if (qkey.indexOf(":") <= 0) {
                            continue;
                        }
                        removekeys.add(qkey);
                    }
                    for (String qkey : removekeys) {
                        formatSlaveCondition(jsonparam.get("ent_id"), json, objClass, masterkey, qkey);
                    }
                }
            }
        }

        // A null or empty master result is returned as is, with no filtering or child loading.
        List<?> masterList = super.doGet(jsonparam, objClass, total);
        if (masterList == null || masterList.size() <= 0) {
            return masterList;
        }


        if ("N".equals(ignorefilter)) {
            masterList = (List) filter(masterList, objClass);
        }


        if (StringUtils.isEmpty(masterkey)) {
            return masterList;
        }

        // Master link fields are paired by position with the child link fields resolved from the
        // child's key.
        Field[] masterFlds = AbstractEntityBean.fetchDeclaredFields(objClass, masterkey);

        if (!StringUtils.isEmpty(slavetables)) {
            // With slavetables set, beans are turned into maps so child lists and totals can be
            // stored under arbitrary keys.
            masterList = makelist(masterList);
        }

        Map<String, Class<?>> flds = getSlaveFields(objClass);

        for (String key : flds.keySet()) {

            int page_no = -1;
            int page_size = -1;
            String slaveField = null;

            // With neither fields nor slavetables, each child is loaded with all fields, except
            // when a total is requested, in which case child loading is skipped.
            if (StringUtils.isEmpty(jsonparam.get("fields")) && StringUtils.isEmpty(slavetables)) {
                // 既无主表fields也无slavetables时不设置从表fields；按条件统计总数时跳过从表查询
                if (total != null) {
                    continue;
                }
            } else {
                String slavetable = null;
                // 从表查询字段根据slavetables设置
                if (!StringUtils.isEmpty(slavetables)) {
                    // This is a plain substring test, so the key is selected whenever its text
                    // appears anywhere in the spec.
                    if (slavetables.indexOf(key) < 0) {
                        continue;
                    }
                    slavetable = slavetables;
                } else {
                    if (jsonparam.getString("fields").indexOf(key) < 0) {
                        continue;
                    }
                    slavetable = jsonparam.getString("fields");
                }

                // Page settings are taken out of the child field list. For example
                // "sku,qty,page_no=2,page_size=10" leaves fields "sku,qty", page 2, size 10; with
                // only a page size, the page defaults to 1.
                slaveField = StorageUtils.parseChildParamKeyFields(slavetable, key);
                if (!StringUtils.isEmpty(slaveField)) {
                    StringBuffer sb = new StringBuffer();
                    String[] ss = slaveField.split(",");
                    for (int i = 0; i < ss.length; i++) {
                        if (ss[i].toLowerCase().startsWith("page_no=")) {
                            page_no = Integer.parseInt(ss[i].split("=")[1]);
                        } else if (ss[i].toLowerCase().startsWith("page_size=")) {
                            page_size = Integer.parseInt(ss[i].split("=")[1]);
                        } else {
                            sb.append(ss[i] + ",");
                        }
                    }

                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }
                    slaveField = sb.toString();

                    if (page_size > 0 && page_no <= 0) {
                        page_no = 1;
                    }
                }
            }

            Class<?> clazz = flds.get(key);
            String slavekey = (String) getMasterSlaveField(clazz).get(null);
            Field slavefld = AbstractEntityBean.fetchDeclaredField(objClass, key);

            Field[] slavekeys = AbstractEntityBean.fetchDeclaredFields(clazz, slavekey);

            slavefld.setAccessible(true);
            // One child query is issued per master record for this child field.
            for (Object obj : masterList) {//逐一查询每一个主单
                // A total buffer is created only when both page_no and page_size are positive.
                StringBuffer sbtotal = null; //从表指定字段，检索时，也要支持分页，返回总数，要支持total_results参数
                JSONObject json = new JSONObject();

                if (page_no > 0 && page_size > 0) {
                    json.put("page_no", page_no);
                    json.put("page_size", page_size);
                    sbtotal = new StringBuffer();
                }

                // Children are ordered by the child class's order field and direction, or by its
                // id key when no order field is set.
                String orderFld = "";
                orderFld = getOrderFld(clazz);
                if (!StringUtils.isEmpty(orderFld)) {
                    json.put("order_field", orderFld);
                    String orderDir = "";
                    orderDir = getOrderDir(clazz);
                    if (!StringUtils.isEmpty(orderDir)) {
                        json.put("order_direction", orderDir);
                    }
                } else {
                    json.put("order_field", getIdKey(clazz));
                }

                if (!StringUtils.isEmpty(slaveField)) {
                    json.put("fields", slaveField);
                }

                // For bean rows, a field list triggers a map search that is converted back to
                // child objects; otherwise a bean search is used. No total is stored on beans.
                if (obj instanceof AbstractEntityBean) {
                    AbstractEntityBean bean = (AbstractEntityBean) obj;

                    json.put("ent_id", bean.getEnt_id());

                    for (int i = 0; i < masterFlds.length; i++) {
                        Field masterFld = masterFlds[i];
                        Object masterval = masterFld.get(bean);
                        json.put((slavekeys[i].getName()), masterval);
                    }

                    if (!StringUtils.isEmpty(slaveField)) {
                        List<?> lst = super.doSearchForMap(json, clazz, sbtotal);
                        if ("N".equals(ignorefilter)) {
                            lst = (List) filter(lst, clazz);
                        }
                        if (lst != null) {
                            slavefld.set(bean, StorageUtils.toJavaObject(lst, clazz));
                        }

                    } else {
                        List<?> lst = super.doSearch(json, clazz, sbtotal);
                        if ("N".equals(ignorefilter)) {
                            lst = (List) filter(lst, clazz);
                        }
                        slavefld.set(bean, lst);
                    }
                } else if (obj instanceof Map) {
                    // For map rows, ent_id comes from the row when present, else from the request,
                    // and the paged total is stored under "<child>_total_results".
                    Map<String, Object> map = (Map<String, Object>) obj;

                    json.put("ent_id", map.containsKey("ent_id") ? map.get("ent_id") : jsonparam.get("ent_id"));

                    for (int i = 0; i < masterFlds.length; i++) {
                        Field masterFld = masterFlds[i];
                        json.put((slavekeys[i].getName()), map.get(masterFld.getName()));
                    }
                    List<?> lst = super.doSearchForMap(json, clazz, sbtotal);
                    if ("N".equals(ignorefilter)) {
                        lst = (List) filter(lst, clazz);
                    }
                    map.put(key, lst);

                    if (sbtotal != null) {
                        map.put(key + "_" + "total_results", Long.parseLong(sbtotal.toString()));
                    }
                }

            }
        }

        //返回无从表信息，直接返回
        if (StringUtils.isEmpty(slavetables)) {
            return masterList;
        }

        // Handles specs such as "$recent:slave=items|status=1": the child field "items" is
        // searched with status=1 plus the link value, and the result goes under "recent" and
        // "recent_total_results".
        String[] slavearr = slavetables.split(",");
        for (String spec : slavearr) {
            String[] specarr = spec.split(":");
            // Specs without a colon or not starting with '$' are skipped here.
            if (specarr.length <= 1 || specarr[0].charAt(0) != '$') {
                continue;
            }

            // speckey is the name after '$' that the results are stored under on each master row.
            String speckey = specarr[0].substring(1);
            if (specarr[1].indexOf("slave") < 0) {
                continue;
            }

            String[] param = specarr[1].split("\\|");
            JSONObject searchparam = new JSONObject();
            String tablename = null;
            for (String para : param) {
                String[] par = para.split("=");
                // slave设置表名，其余参数作为查询条件
                if (par.length > 1) {
                    if (par[0].equals("slave")) {
                        tablename = par[1];
                    } else {
                        searchparam.put(par[0], par[1]);
                    }
                }
            }

            if (StringUtils.isEmpty(tablename)) {
                continue;
            }

            // The "slave=" value is looked up among the child field names, not table names.
            Class<?> clazz = flds.get(tablename);
            String slavekey = (String) getMasterSlaveField(clazz).get(null);

            StringBuffer sbtotal = new StringBuffer();
            for (Object obj : masterList) {
                // Only map rows receive these extra lists; after makelist every kept row is a map.
                if (!(obj instanceof Map)) {
                    continue;
                }
                Map<String, Object> map = (Map<String, Object>) obj;

                // searchparam is reused for every master row, so each iteration overwrites the
                // link value and ent_id.
                searchparam.put(slavekey, map.get(masterkey));
                searchparam.put("ent_id", map.containsKey("ent_id") ? map.get("ent_id") : jsonparam.get("ent_id"));
                List<?> lst = super.doSearchForMap(searchparam, clazz, sbtotal);
                if ("N".equals(ignorefilter)) {
                    lst = (List) filter(lst, clazz);
                }
                map.put(speckey, lst);
                map.put(speckey + "_" + "total_results", Long.parseLong(sbtotal.toString()));
            }

        }

        return masterList;
    }

    // Maps Mongo-style and symbolic operators, in any case, to SQL operator text, e.g. "$gte" or
    // ">=" to ">="; unknown operators are returned unchanged.
    protected String convertOperator(String s) {
        if ("$in".equalsIgnoreCase(s) || "in".equalsIgnoreCase(s)) {
            return "in";
        } else if ("$nin".equalsIgnoreCase(s) || "notin".equalsIgnoreCase(s)) {
            return "not in";
        } else if ("$is".equalsIgnoreCase(s) || "==".equalsIgnoreCase(s) || "=".equalsIgnoreCase(s)) {
            return "=";
        } else if ("$ne".equalsIgnoreCase(s) || "<>".equalsIgnoreCase(s) || "!=".equalsIgnoreCase(s)) {
            return "<>";
        } else if ("like".equalsIgnoreCase(s)) {
            return "like";
        } else if ("$gt".equalsIgnoreCase(s) || ">".equalsIgnoreCase(s)) {
            return ">";
        } else if ("$gte".equalsIgnoreCase(s) || ">=".equalsIgnoreCase(s)) {
            return ">=";
        } else if ("$lt".equalsIgnoreCase(s) || "<".equalsIgnoreCase(s)) {
            return "<";
        } else if ("$lte".equalsIgnoreCase(s) || "<=".equalsIgnoreCase(s)) {
            return "<=";
        } else {
            return s;
        }
    }

    // Every caller treats a null result as a class without a master-child link.
    protected Field getMasterSlaveField(Class<?> cl) {
        return AbstractEntityBean.fetchDeclaredField(cl, "MASTER_SLAVE_KEY");
    }

    // Scans only fields declared on the class itself, keyed by field name, and keeps a field when
    // its first type argument has a non-empty MASTER_SLAVE_KEY. Being a HashMap, the order in
    // which children are processed is unspecified.
    protected Map<String, Class<?>> getSlaveFields(Class<?> masterClazz) throws Exception {
        Map<String, Class<?>> map = new HashMap<>();

        Field[] fields = masterClazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            // 获得成员变量的类型
            Type type = field.getGenericType();

            // 判断从表成员变量为泛型
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                type = parameterizedType.getActualTypeArguments()[0];

                Field fld = getMasterSlaveField(((Class) type));
                if (fld != null) {
                    String slavekey = (String) fld.get(null);
                    if (!StringUtils.isEmpty(slavekey)) {
                        map.put(field.getName(), ((Class) type));
                    }
                }
            }
        }
        return map;
    }

    // Empty hook called before each child delete in doSave, after the audit fields are set.
    @Transactional(propagation = Propagation.REQUIRED)
    public void doDeleteBefore(AbstractEntityBean bean, ServiceSession session) throws Exception {
    }

    // Appends every parameterized field not already named. For example, "items:sku" with list
    // fields items and notes becomes "items:sku,notes". The surrounding commas make the lookup
    // match whole names, either bare or followed by ':'.
    public String makeSlavetables(Class<?> objClass, String slavetables) throws Exception {
        String tempSlavetables = "," + slavetables + ",";
        String result = slavetables;
        Field[] fields = objClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // 获得成员变量的类型
            Type type = field.getGenericType();
            // 判断从表成员变量为泛型
            if (type instanceof ParameterizedType) {
                String fieldname = getfieldname(field.getName());
                if (tempSlavetables.indexOf("," + fieldname + ",") >= 0 || tempSlavetables.indexOf("," + fieldname + ":") >= 0) {
                    continue;
                } else {
                    result += "," + fieldname;
                }

            }
        }
        return result;

    }

    // Returns the text after the last dot in the given name.
    private String getfieldname(String fieldname) {
        if (fieldname.split("[.]").length == 0) {
            return "";
        } else {
            String[] sa = fieldname.split("[.]");
            return sa[sa.length - 1];
        }
    }


    // Converts bean rows to maps, keeps map rows as they are and drops rows of any other type.
    private List<Map<String, Object>> makelist(List<?> masterList) throws Exception {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object obj : masterList) {
            if (obj instanceof AbstractEntityBean) {
                Map<String, Object> row = (Map) Utils.toNormalJSONObject(obj);
                result.add(row);
            } else if (obj instanceof Map) {
                Map<String, Object> map = (Map) obj;
                result.add(map);
            }
        }
        return result;
    }

    // The value returned by beforeMasterSave is ignored, so an override must change the given JSON
    // object in place.
    public JSONArray beforeMasterSavebatch(ServiceSession session, JSONArray jsonarray) throws Exception {
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);
            beforeMasterSave(session, json);
        }
        return jsonarray;
    }

    public JSONObject beforeMasterSave(ServiceSession session, JSONObject json) throws Exception {
        return json;
    }

    // Runs afterMasterSave for each master record, after the parent save and before child rows are
    // written.
    public void afterMasterSavebatch(ServiceSession session, JSONArray jsonarray) throws Exception {
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);
            afterMasterSave(session, json);
        }
    }

    public void afterMasterSave(ServiceSession session, JSONObject json) throws Exception {

    }

    // Replaces the incoming type with "Master" when the new bean's class is exactly the
    // component's bean class and "Slave" otherwise, then passes the event on.
    @Override
    public void postBeanChangeEvent(String oper, String usercode, String username,
                                    AbstractEntityBean originalbean, AbstractEntityBean newbean, String type) throws Exception {
        String beanType = "";
        if (newbean.getClass().equals(this.getBeanClass())) {
            beanType = "Master";
        } else {
            beanType = "Slave";
        }
        super.postBeanChangeEvent(oper, usercode, username, originalbean, newbean, beanType);
    }

    // Searches one child table by its field name given in "slave". The remaining parameters are
    // the conditions, and ent_id defaults to the session's. The total is returned as a string.
    @Override
    public ServiceResponse getslave(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 从表成员名
        if (StringUtils.isEmpty(jsonparam.get("slave"))) {
            throw new ServiceException("10000", "{0} is null", "slave");
        }
        String slave = jsonparam.getString("slave");
        jsonparam.remove("slave");
        StringBuffer sbtotal = new StringBuffer();
        if (StringUtils.isEmpty(jsonparam.get("ent_id"))) {
            jsonparam.put("ent_id", session.getEnt_id());
        }
        Map<String, Class<?>> flds = getSlaveFields(this.getBeanClass());
        Class<?> clazz = flds.get(slave);
        List<?> lst = super.doSearchForMap(jsonparam, clazz, sbtotal);
        JSONObject json = new JSONObject();
        json.put(slave, lst);
        json.put("total_results", sbtotal.toString());
        return ServiceResponse.buildSuccess(json);
    }
}
