/*
 * Extends the basic component service with master/slave (header/detail) handling. A class takes
 * part through a static MASTER_SLAVE_KEY string: on a master it names the key property, and on a
 * slave it names the foreign-key property. Slave rows live in the master's generic list
 * properties. Inserts, saves and deletes run the inherited operation on the master and cascade to
 * each slave table inside one required transaction, and deletes remove slave rows before the
 * master. Reads first turn "table:field" conditions into master-key filters by querying the slave
 * table, then run the master query and fill each returned row's slave lists, optionally paged,
 * field-limited or filtered. getSlaveFields and getMasterSlaveField supply the slave-property map
 * and key names to every operation.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class MasterSlaveComponent<T extends AbstractEntityBean> extends BasicComponentService<T> implements BaseServiceIntf {

    /**
     * Inserts the master through the parent first, then inserts every non-null slave list on the
     * bean, linking each slave row to the master by copying the master key value into the slave's
     * foreign-key field. Only the parent's result for the master is returned.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean,String id,String ... uniques) throws Exception {

        long masterid = super.doAdd(bean,id,uniques);

        //是否有从表数据

        //主键字段
        Field fld = this.getMasterSlaveField(bean.getClass());
        // Beans whose class has no MASTER_SLAVE_KEY field, or an empty one, are inserted as plain
        // single-table rows.
        if( fld == null ) return masterid;

        // Read with a null instance, so MASTER_SLAVE_KEY must be a static field; its value is the
        // name of the master key property, whose value is read after the master insert.
        String masterkey = (String) fld.get(null);
        if( StringUtils.isEmpty(masterkey) ) return masterid;

        //获取主表主键数据
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);

        //从表
        Map<String, Class<?>> flds = getSlaveFields(bean.getClass());
        for (String key : flds.keySet()) {
            //从表数据属性
            fld = bean.fetchDeclaredField(key);
            fld.setAccessible(true);
            Object obj = fld.get(bean);

            // A null list means no slave rows for this property; an empty list also inserts
            // nothing.
            if (obj == null) continue;

            //从表类型
            Class<?> clazz = flds.get(key);
            // On the slave class the same static field names its foreign-key property, which
            // receives the master key value below.
            String slavekey = (String) this.getMasterSlaveField(clazz).get(null);

            List<AbstractEntityBean> detlist = (List<AbstractEntityBean>) obj;
            for (AbstractEntityBean slaveBean : detlist) {
                //从表主键是0
                Object detkey = slaveBean.fetchDeclaredField(super.getIdKey(clazz)).get(slaveBean);
                // Only rows whose id is null or "0" count as new; any other id is logged and the
                // row is skipped, so this path inserts no slave row that already has an id.
                if( detkey != null && !"0".equals(detkey.toString())) {
                    super.getLogger().info("数据行状态不正确:" + detkey.toString());
                    continue;
                }
                // A null id is set to 0 before the insert, matching the "0" convention for new
                // rows.
                slaveBean.fetchDeclaredField(super.getIdKey(clazz)).set(slaveBean,0);
                //设置从表外键值
                slaveBean.fetchDeclaredField(slavekey).set(slaveBean, masterval);
                // Insert members are initialised from the master bean, since doAdd receives no
                // session.
                slaveBean.initInsertMember(bean);
                //插入从表数据
                super.doAdd(slaveBean,super.getIdKey(clazz),this.getUniqueKeys(clazz));
            }
        }
        return masterid;
    }

    /**
     * Saves master rows through the parent, then applies slave changes carried in the input, but
     * only under master rows flagged "U" (case-insensitive); slave arrays under inserted or
     * deleted masters are not processed here. The parent's result is returned unchanged.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session,JSONArray jsonarray) throws Exception {

        //主表逻辑
        JSONArray ja = super.doSave(session, jsonarray);

        //从表

        //主键字段
        Field fld = this.getMasterSlaveField(this.getBeanClass());
        if( fld == null ) return ja;

        String masterkey = (String) fld.get(null);
        if( StringUtils.isEmpty(masterkey) ) return ja;

        //标志字段
        String flag = "flag";

        Map<String,Class<?>> flds = this.getSlaveFields(this.getBeanClass());

        //从表逻辑
        for(int i = 0;i < jsonarray.size(); i ++) {
            JSONObject json = jsonarray.getJSONObject(i);
            //仅处理主表为更新的行
            if( "U".equalsIgnoreCase(json.getString(flag)) ){
                for(String key : flds.keySet()) {
                    if( !json.containsKey(key) ) continue;

                    //从表数据
                    JSONArray ary = json.getJSONArray(key);
                    for (int j = 0; ary != null && j < ary.size(); j++) {
                        JSONObject jo = ary.getJSONObject(j);
                        // Slave rows without a flag key are left untouched; rows whose flag is not
                        // I, U or D fall through every branch below and are also ignored.
                        if( !jo.containsKey(flag)) continue;

                        //类型
                        Class<?> clazz = flds.get(key);
                        String slavekey = (String) this.getMasterSlaveField(clazz).get(null);

                        // The JSON row is converted to an instance of the slave class before the
                        // foreign key and audit members are set on it.
                        AbstractEntityBean slaveBean = (AbstractEntityBean) StorageUtils.parseBeanObject(jo, clazz);
                        //赋值外键值
                        slaveBean.fetchDeclaredField(slavekey).set(slaveBean, json.get(masterkey));

                        //根据标志调用方法
                        if( "I".equalsIgnoreCase(jo.getString(flag))) {
                            //自动将主键置0
                            AbstractEntityBean.fetchDeclaredField(clazz,super.getIdKey(clazz)).set(slaveBean, 0);

                            slaveBean.initInsertMember(session);
                            // Whatever id the client sent for an "I" row has just been overwritten
                            // with 0, so the row is always inserted as new.
                            super.doAdd(slaveBean,super.getIdKey(clazz),this.getUniqueKeys(clazz));
                        }
                        else if("U".equalsIgnoreCase(jo.getString(flag))){
                            slaveBean.initUpdateMember(session);
                            // The request row's key set, including the flag key, is passed as the
                            // set of properties to update.
                            super.doUpdate(slaveBean,jo.keySet(),super.getIdKey(clazz),this.getUniqueKeys(clazz));
                        }
                        else if("D".equalsIgnoreCase(jo.getString(flag))) {
                            slaveBean.initUpdateMember(session);
                            // The hook runs after update members are set and before the delete;
                            // the delete calls the parent directly, so this class's cascading
                            // doDelete is not applied to a slave row.
                            this.dodeletebefore(slaveBean,session);
                            super.doDelete(slaveBean,super.getIdKey(clazz));
                        }
                    }
                }
            }
        }

        return ja;
    }


    /**
     * Empty hook called by doSave for each slave row flagged "D", just before that row is deleted;
     * subclasses can override it, and an exception thrown here stops that delete.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void dodeletebefore (AbstractEntityBean bean,ServiceSession session) throws Exception {

    }


    /**
     * Deletes the slave rows first, one query per slave table, then deletes the master through the
     * parent. Without a master key definition, it is a plain parent delete.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {

        //主键字段
        Field fld = this.getMasterSlaveField(bean.getClass());
        if( fld == null )  return super.doDelete(bean, id, keys);

        String masterkey = (String) fld.get(null);
        if( StringUtils.isEmpty(masterkey) ) return super.doDelete(bean, id, keys);

        //主表主键取值
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);
        // The master key value is the slave delete condition, so null or an empty string raises
        // ServiceException 50004 carrying the table name and key name.
        if( StringUtils.isEmpty(masterval)) {
            throw new ServiceException("50004", "{0} {1} is empty", bean.fetchAnnotationTableName(), masterkey);
        }

        // One storage template serves the whole slave loop and is released in finally, so it is
        // destroyed even when a delete throws.
        FMybatisTemplate storage = null;
        try {
            storage = this.getStorageOperations(FMybatisTemplate.class);

            //删除从表
            Map<String, Class<?>> flds = this.getSlaveFields(bean.getClass());
            for (String key : flds.keySet()) {
                //从表类型
                Class<?> clazz = flds.get(key);

                //从表外键
                String slavekey = (String) this.getMasterSlaveField(clazz).get(null);

                //删除从表条件
                Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
                // Each slave table is cleared by a single query: rows with the master's ent_id
                // whose foreign-key field equals the master key value.
                criteria = criteria.and(slavekey).is(masterval);

                Query query = new Query(criteria);
                //删除从表数据
                storage.delete(query, clazz);
            }
        }
        finally {
            if (storage != null) {
                storage.destroy();
            }
        }

        //删除主表
        return super.doDelete(bean,id,keys);
    }


    /**
     * Rewrites one "table:field" condition key in jsonparam into a condition on the master key. It
     * queries the named slave table within ent_id for rows matching the field value, collects
     * their master-key values and replaces the key with an $in filter, merged with any existing
     * master-key condition. jsonparam is modified in place.
     */
    private void formatSlaveCondition(Object ent_id, JSONObject jsonparam, Class<?> objClass, String masterkey, String qkey) throws Exception {

        //子表的查询条件

        String[] ss = qkey.split(":");
        // Callers pass only keys with a colon after the first character, so ss has at least two
        // parts; text after a second colon is ignored.
        String slvtable = ss[0];
        String slvfield = ss[1];

        Class<?> slvclass = null;
        // The table part is matched against each slave class's annotated table name; there is no
        // break, so the last match wins if two slave properties share a table.
        for (Class<?> clazz : getSlaveFields(objClass).values()) {
            if (slvtable.equals(AbstractEntityBean.fetchAnnotationTableName(clazz))) {
                slvclass = clazz;
            }
        }
        // An unknown table or field raises ServiceException 50000 instead of reaching the master
        // query.
        if (slvclass == null || AbstractEntityBean.fetchDeclaredField(slvclass, slvfield) == null) {
            throw new ServiceException("50000", "{0} is not a field of a slave table", qkey);
        }
        // 从表条件(按从表字段类型)查出从表的关联值, 主表按这些值查询
        JSONObject slvparam = new JSONObject();
        slvparam.put("ent_id", ent_id);
        slvparam.put(slvfield, jsonparam.get(qkey));
        Query slvquery = StorageUtils.createQueryFormJson(slvparam, slvclass);
        // Only the master-key column is projected; each row's value under the master key's name is
        // collected, duplicates included.
        slvquery.fields().include(masterkey);
        List<Object> instr = new ArrayList<>();
        for (Map<String, Object> row : getStorageOperations().select(slvquery, slvtable)) {
            instr.add(row.get(masterkey));
        }

        //移除特殊字段
        jsonparam.remove(qkey);
        // 如果主表没有关联字段的查询,添加 $in语句
        if (!jsonparam.containsKey(masterkey)) {
            // With master key billno and slave rows yielding "A" and "B", {"items:sku":"X"}
            // becomes {"billno":{"$in":["A","B"]}}.
            JSONObject json = new JSONObject();
            json.put("$in", instr);
            jsonparam.put(masterkey, json);
        } else {
            Object obj = jsonparam.get(masterkey);
            // An operator object such as {"$ne":"aaa"} cannot share the key with $in, so both go
            // into $and as separate conditions (appended if $and already exists), and the plain
            // key is removed.
            if (obj instanceof JSONObject) {
                //{"transferno":{"$ne":"aaa"},"transferno:aaa":"bbb"} ==> {"$and":[{"transferno":{"$in":values}},{"transferno":{"$ne":"aaa"}}]}
                JSONArray array = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("$in", instr);
                JSONObject jsn = new JSONObject();
                jsn.put(masterkey, json);

                array.add(jsn);
                jsn = new JSONObject();
                jsn.put(masterkey, obj);
                array.add(jsn);
                JSONArray ary = jsonparam.getJSONArray("$and");
                if (ary == null) {
                    jsonparam.put("$and", array);
                } else {
                    ary.addAll(array);
                }
                //移除原先主表关联条件
                jsonparam.remove(masterkey);
            } else {
                //{"transferno":"abc","transferno:aaa":"bbb"} ==> {"transferno": {"=":"abc","$in":values}}
                JSONObject json = new JSONObject();
                // A scalar condition is kept as "=" beside $in, e.g.
                // {"billno":"A","items:sku":"X"} with slave values ["A","B"] becomes
                // {"billno":{"$in":["A","B"],"=":"A"}}.
                json.put("$in", instr);
                json.put("=", obj);
                jsonparam.put(masterkey, json);
            }
        }

    }


    /**
     * Runs the master query after rewriting slave-table conditions, then attaches slave data to
     * each result row. The request keys consumed here are slavetables (which slave lists to load,
     * with field, paging and $-alias specs), subCondition (extra filters per slave property), and
     * colon keys at the top level and inside $or and $and.
     */
    @Override
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass,StringBuffer total) throws Exception {

        //需要获取的从表列表,逗号分隔
        String slavetables = null;

        JSONObject subJson = new JSONObject();

        // 将param中的slavetables移除后面需要获取从表表属性
        if(!StringUtils.isEmpty(jsonparam.get("slavetables"))) {
            slavetables = (String) jsonparam.get("slavetables");
            // The list is extended with every generic-typed property not already named, and the
            // key is removed before the parent query runs.
            slavetables = makeSlavetables(objClass,slavetables);
            jsonparam.remove("slavetables");
        }

        // subCondition is set aside and later looked up by slave property name, so its value must
        // be an object keyed by property name.
        if(!StringUtils.isEmpty(jsonparam.get("subCondition"))){
            subJson.put("subCondition",jsonparam.get("subCondition"));
            jsonparam.remove("subCondition");
        }


        //主键字段
        String masterkey = null;
        Field fld = this.getMasterSlaveField(objClass);
        if( fld != null ) {
            masterkey = (String) fld.get(null);
        }

        //先构造子表的查询条件
        if (jsonparam != null && !StringUtils.isEmpty(masterkey) ) {
            //获取要匹配的字段
            List<String> removekeys = new ArrayList<String>();
            // Colon keys are gathered first and rewritten in a second loop because
            // formatSlaveCondition removes and adds keys in jsonparam while its key set would be
            // iterated. A key starting with ':' is not treated as a slave condition.
            for (String qkey : jsonparam.keySet()) {
                if (qkey.indexOf(":") <= 0) continue;
                //例如: {"transferno:subbranch" : "01"}
                removekeys.add(qkey);
            }
            for (String qkey : removekeys) {
                this.formatSlaveCondition(jsonparam.get("ent_id"), jsonparam, objClass, masterkey, qkey);
            }

            // Each $or branch is rewritten in place, using the top-level ent_id for the slave
            // lookup.
            if( jsonparam.containsKey("$or") &&  jsonparam.get("$or") instanceof JSONArray) {

                JSONArray arr_or = jsonparam.getJSONArray("$or");

                for(int i = 0;i < arr_or.size();i ++) {

                    removekeys.clear();
                    JSONObject json = arr_or.getJSONObject(i);
                    for (String qkey : json.keySet()) {
                        if (qkey.indexOf(":") <= 0) continue;
                        //例如: {"$or":[{"transferno:subbranch" : "01"},{"transferno":"abc"}]
                        removekeys.add(qkey);
                    }
                    for (String qkey : removekeys) {
                        this.formatSlaveCondition(jsonparam.get("ent_id"), json, objClass, masterkey, qkey);
                    }

                }

            }

            // $and is scanned after the top level, so entries that formatSlaveCondition just
            // appended are scanned too; they hold only the master key and are left unchanged.
            if( jsonparam.containsKey("$and") &&  jsonparam.get("$and") instanceof JSONArray) {

                JSONArray arr_and = jsonparam.getJSONArray("$and");

                for(int i = 0;i < arr_and.size();i ++) {

                    removekeys.clear();
                    JSONObject json = arr_and.getJSONObject(i);
                    for (String qkey : json.keySet()) {
                        if (qkey.indexOf(":") <= 0) continue;
                        //例如: {"$and":[{"transferno:subbranch" : "01"},{"transferno":"abc"}]
                        removekeys.add(qkey);
                    }
                    for (String qkey : removekeys) {
                        this.formatSlaveCondition(jsonparam.get("ent_id"), json, objClass, masterkey, qkey);
                    }

                }

            }

        }

        // The parent may fill total with a count; an empty result, or a class without a master
        // key, skips all slave loading.
        List<?> masterList = super.doGet(jsonparam, objClass,total);

        if(masterList == null || masterList.size() <= 0) return masterList;

        //没有主键则不再处理从表
        if( StringUtils.isEmpty(masterkey) ) return masterList;

        //主表主键数据
        Field[] masterFlds = AbstractEntityBean.fetchDeclaredFields(objClass,masterkey);

        //若有指定获取从表的表信息(slavetables) 则需要得到主表的详细数据，将主表数据转换为list
        if(!StringUtils.isEmpty(slavetables))
            masterList = makelist(masterList);
        //从表属性及从表外键
        Map<String,Class<?>> flds = this.getSlaveFields(objClass);
        for(String key : flds.keySet()) {
            //子表限制获取条件
            int page_no = -1;
            int page_size = -1;
            String slaveField = null;
            //没有指定字段和slavetables时,查询总数则不获取从表数据
            if(StringUtils.isEmpty(jsonparam.get("fields")) && StringUtils.isEmpty(slavetables)) {
                // With neither fields nor slavetables in the request, every slave property is
                // loaded for a normal query, but none when a total is requested.
                if (total != null) continue;
            } else {
                String slavetable = null;
                if(!StringUtils.isEmpty(slavetables)) {
                    // Selection uses a plain substring test on the whole spec string, not a token
                    // match.
                    if (slavetables.indexOf(key) < 0) continue;
                    slavetable = slavetables;
                }
                else {
                    if(jsonparam.getString("fields").indexOf(key) < 0) continue;
                    slavetable = jsonparam.getString("fields");
                }
                // The spec for this property is extracted, then split on commas into page_no= and
                // page_size= settings and the remaining field names.
                slaveField = StorageUtils.parseChildParamKeyFields(slavetable,key);
                if(!StringUtils.isEmpty(slaveField)) {
                    StringBuffer sb = new StringBuffer();
                    String[] ss = slaveField.split(",");
                    //解析子表分页参数,其余为查询字段
                    for(int i = 0 ;i < ss.length; i ++) {
                        if(ss[i].toLowerCase().startsWith("page_no=")) {
                            // A non-numeric paging value makes parseInt throw
                            // NumberFormatException.
                            page_no = Integer.parseInt(ss[i].split("=")[1]);
                        }
                        else
                        if(ss[i].toLowerCase().startsWith("page_size=")) {
                            page_size = Integer.parseInt(ss[i].split("=")[1]);
                        }
                        else {
                            sb.append(ss[i] + ",");
                        }
                    }
                    // Example: the spec "sku,qty,page_size=10" gives slaveField "sku,qty",
                    // page_size 10 and then page_no 1, because a page size without a page number
                    // starts at page 1.
                    if(sb.length() > 0) sb.setLength(sb.length()-1);
                    slaveField = sb.toString();
                    //如果指定了page_size 必须指定page_no
                    if(page_size > 0 && page_no <= 0) page_no = 1;
                }
            }

            //从表类型
            Class<?> clazz = flds.get(key);
            //从表外键
            String slavekey = (String) this.getMasterSlaveField(clazz).get(null);

            //从表属性
            Field slavefld = AbstractEntityBean.fetchDeclaredField(objClass,key);
            //从表外键属性,默认与主表外键名称相同
            Field[] slavekeys = AbstractEntityBean.fetchDeclaredFields(clazz,slavekey);

            //可访问私有属性
            slavefld.setAccessible(true);

            //从表数据查询
            for(Object obj : masterList){

                StringBuffer sbtotal = null;

                JSONObject json = new JSONObject();

                //设置从表查询的数据行数
                if(page_no > 0 && page_size > 0) {
                    // Paging is applied only when both values are positive, and only then is a
                    // buffer created to receive each slave query's total.
                    json.put("page_no",page_no);
                    json.put("page_size",page_size);
                    sbtotal = new StringBuffer();
                }
                // subCondition entries for this property are merged into the slave query and can
                // override the paging keys just set.
                if(subJson.containsKey("subCondition")){
                    JSONObject subCondition = subJson.getJSONObject("subCondition").getJSONObject(key);
                    if(subCondition != null) {
                        json.putAll(subCondition);
                    }
                }

                // 添加默认order排序规则
                String orderFld = this.getOrderFld(clazz);
                // Slave rows are ordered by the class's configured order field and direction if
                // one is set, otherwise by its id key.
                if(!StringUtils.isEmpty(orderFld)){
                    json.put("order_field",orderFld);
                    String orderDir = this.getOrderDir(clazz);
                    if(!StringUtils.isEmpty(orderDir)) {
                        json.put("order_direction",orderDir);
                    }
                }
                else {
                    json.put("order_field",this.getIdKey(clazz));
                }

                //无指定查询字段则查询所有的字段
                if(!StringUtils.isEmpty(slaveField)) {
                    json.put("fields", slaveField);
                }

                // Bean rows occur only when slavetables is absent, because makelist turns every
                // row into a map; the list is stored straight into the slave property, and no
                // total is recorded.
                if( obj instanceof AbstractEntityBean) {
                    AbstractEntityBean bean = (AbstractEntityBean) obj;
                    //设置ent_id
                    json.put("ent_id",bean.getEnt_id());
                    //构造获取从表结果集需要的参数
                    //主表外键值
                    for(int i = 0;i < masterFlds.length; i ++) {
                        // Master and slave key fields are paired by position, so slavekeys needs
                        // at least as many entries as masterFlds; the i-th master key value fills
                        // the i-th slave key name.
                        Field masterFld = masterFlds[i];
                        Object masterval = masterFld.get(bean);
                        json.put(slavekeys[i].getName(),masterval);
                    }

                    //获取map
                    if(!StringUtils.isEmpty(slaveField)) {
                        // When specific fields are requested, slave rows are fetched as maps and
                        // converted to slave-class objects before assignment.
                        List<?> lst = super.doSearchForMap(json,clazz,sbtotal);
                        if( lst != null ) {
                            //设置从表数据
                            slavefld.set(bean,StorageUtils.toJavaObject(lst,clazz));
                        }
                    }
                    else {
                        //设置从表数据
                        List<?> lst = super.doSearch(json,clazz,sbtotal);
                        slavefld.set(bean,lst);
                    }
                }
                else if( obj instanceof Map) {
                    // For map rows, ent_id comes from the row when present and from the request
                    // otherwise, and key values are read by master field name.
                    Map map = (Map) obj;
                    json.put("ent_id", map.containsKey("ent_id") ? map.get("ent_id") : jsonparam.get("ent_id"));
                    //构造获取从表结果集需要的参数
                    //主表外键值
                    for(int i = 0;i <  masterFlds.length; i ++) {
                        Field masterFld = masterFlds[i];
                        json.put(slavekeys[i].getName(),map.get(masterFld.getName()));
                    }
                    //设置从表数据
                    List<?> lst = super.doSearchForMap(json,clazz,sbtotal);
                    // The slave list is stored under the property name, and when paging applies
                    // the parsed total is stored as <property>_total_results.
                    map.put(key,lst);
                    if(sbtotal != null) {
                        map.put(key + "_total_results",Long.parseLong(sbtotal.toString()));
                    }
                }
            }

        }

        //按slavetables中$开头的定义获取从表数据
        if(!StringUtils.isEmpty(slavetables)) {
            //格式例: "slavetables":"$slave1:slave=wmswaveitem|page_no=1"
            String[] slavearr = slavetables.split(",");

            // Each spec starting with '$' loads an extra slave list under an alias; e.g.
            // "$lines:slave=items|page_no=1" queries property items with page_no "1" and stores
            // the rows as "lines" and the count as "lines_total_results".
            for(String spec : slavearr) {
                String[] specarr = spec.split(":");
                // Specs without a colon, or not starting with '$', are skipped by this loop.
                if(specarr.length > 1 && specarr[0].charAt(0) == '$') {
                    String speckey = specarr[0].substring(1);
                    if(specarr[1].indexOf("slave") >= 0) {
                        //获取指定slavetable 的 slave
                        String[] param = specarr[1].split("\\|");
                        // Pairs without '=' are dropped; slave= names the slave property, looked
                        // up by property name in the slave map, and every other pair is passed as
                        // a string query parameter.
                        JSONObject searchparam = new JSONObject();
                        String tablename = null;
                        for(String para : param) {
                            String[] par = para.split("=");
                            if(par.length > 1) {
                                if(par[0].equals("slave") ) {
                                    tablename = par[1];
                                }
                                else {
                                    searchparam.put(par[0],par[1]);
                                }
                            }
                        }

                        if(!StringUtils.isEmpty(tablename)) {
                            Class<?> clazz = flds.get(tablename);
                            String slavekey = (String) this.getMasterSlaveField(clazz).get(null);
                            StringBuffer sbtotal = new StringBuffer();
                            // Every row here is a map, because a non-empty slavetables made
                            // makelist convert the results; searchparam and the total buffer are
                            // reused across rows, with the key and ent_id overwritten each time.
                            for(Object obj : masterList) {
                                if( obj instanceof Map) {
                                    Map map = (Map) obj;
                                    searchparam.put(slavekey, map.get(masterkey));
                                    searchparam.put("ent_id",map.containsKey("ent_id") ? map.get("ent_id") : jsonparam.get("ent_id"));
                                    List<?> lst = super.doSearchForMap(searchparam, clazz, sbtotal);
                                    map.put(speckey, lst);
                                    map.put(speckey + "_total_results",Long.parseLong(sbtotal.toString()));
                                }
                            }
                        }
                    }
                }
            }
        }

        return masterList;
    }

    /**
     * Maps Mongo-style and symbolic comparison operators, case-insensitively, to SQL operator
     * text, e.g. "$GTE" gives ">=" and "notin" gives "not in"; an unrecognised string is returned
     * unchanged.
     */
    protected String convertOperator(String s) {
        if( "$in".equalsIgnoreCase(s) || "in".equalsIgnoreCase(s) ) return "in";
        else if( "$nin".equalsIgnoreCase(s) || "notin".equalsIgnoreCase(s) ) return "not in";
        else if( "$is".equalsIgnoreCase(s) || "==".equalsIgnoreCase(s) || "=".equalsIgnoreCase(s)) return "=";
        else if("$ne".equalsIgnoreCase(s) || "<>".equalsIgnoreCase(s) || "!=".equalsIgnoreCase(s)) return "<>";
        else if("like".equalsIgnoreCase(s)) return "like";
        else if("$gt".equalsIgnoreCase(s) || ">".equalsIgnoreCase(s)) return ">";
        else if( "$gte".equalsIgnoreCase(s) || ">=".equalsIgnoreCase(s)) return ">=";
        else if("$lt".equalsIgnoreCase(s) || "<".equalsIgnoreCase(s) ) return "<";
        else if("$lte".equalsIgnoreCase(s) || "<=".equalsIgnoreCase(s)) return "<=";
        else return s;
    }

    //获取主表外键属性
    protected Field getMasterSlaveField(Class<?> cl) {
        // Callers treat a null result as the class having no master/slave role.
        return AbstractEntityBean.fetchDeclaredField(cl, "MASTER_SLAVE_KEY");
    }

    //获取从表属性定义
    protected Map<String,Class<?>> getSlaveFields(Class<?> masterClazz) throws Exception {

        //key:属性定义,value:类定义
        Map<String,Class<?>> map = new HashMap<String, Class<?>>();
        // Only fields declared directly on the master class are scanned, not inherited ones; the
        // result is a HashMap, so callers visit slave properties in no defined order.
        Field[] fields = masterClazz.getDeclaredFields();
        for(int i = 0;i < fields.length; i ++) {
            Field field = fields[i];
            Type type = field.getGenericType();

            //集合属性
            if( type instanceof ParameterizedType ) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                // The first type argument is taken as the element class, e.g. List<OrderItem>, and
                // it becomes a slave only if it declares a non-empty MASTER_SLAVE_KEY.
                type = parameterizedType.getActualTypeArguments()[0];
                Field fld = this.getMasterSlaveField((Class<?>) type);
                if( fld == null  ) continue;

                String slavekey = (String) fld.get(null);
                if( StringUtils.isEmpty(slavekey)) continue;

                //找到对应从表
                map.put(field.getName(), (Class<?>) type);
            }
        }
        return map;
    }

    //将未指定的集合属性追加到slavetables
    public String makeSlavetables(Class<?> objClass,String slavetables) throws Exception {

        // Wrapping in commas lets names match as whole tokens; e.g. "items:sku" with generic
        // properties items and logs returns "items:sku,logs". Any generic-typed field counts, not
        // only slave lists.
        String tempSlavetables = "," + slavetables + ",";

        String result = slavetables;

        Field[] fields = objClass.getDeclaredFields();
        for(int i = 0;i < fields.length; i ++) {
            Field field = fields[i];
            Type type = field.getGenericType();

            //集合属性参数化
            if( type instanceof ParameterizedType ) {
                //字段名
                String fieldname = this.getfieldname(field.getName());
                //验证参数存不存在，不存在则加上从表数据
                if(tempSlavetables.indexOf( "," + fieldname + ",") < 0 && tempSlavetables.indexOf("," + fieldname + ":") < 0  ) {
                    result = result + ","+ fieldname;
                }
            }
        }


        return result;
    }

    //取字段名最后一个'.'之后的部分
    private String getfieldname(String fieldname) {

        // A name with no dot is returned whole; only a string made solely of dots splits into
        // nothing and yields an empty string.
        if(fieldname.split("[.]").length != 0) {
            String[] sa = fieldname.split("[.]");
            return sa[sa.length - 1];
        }

        return "";
    }

    //主表数据转换List
    private List<Map<String,Object>> makelist(List<?> masterList) throws Exception {
        // Beans are converted to JSON-object maps, maps are kept as they are, and rows of any
        // other type are dropped.
        List<Map<String,Object>> result =new ArrayList<Map<String,Object>>();
        for(Object obj : masterList) {
            if(obj instanceof AbstractEntityBean) {
                Map<String,Object> row = (Map<String, Object>) Utils.toNormalJSONObject(obj);
                result.add(row);
            } else if( obj instanceof Map) {
                result.add((Map<String,Object>) obj);
            }
        }
        return result;
    }

}
