/*
 * Generic JSON service for one entity bean type T, resolved from the subclass's generic argument;
 * the bean's table, id column, unique keys, return fields, dependencies and master key come from
 * static constants on the bean class, read by reflection. Write requests parse JSON into a bean,
 * stamp session members and, for inserts, a fresh unique id, then go through the inherited doAdd,
 * doUpdate, doDelete or exec* helpers. The validation hooks overridden here check referenced rows
 * and fill _code and _name fields, and they refuse to delete parent rows. When the bean declares a
 * parent_id dependency, adds, deletes and updates that send parent_id recompute is_parent on the
 * affected parent rows. The get, search, getchildren and export entry points set ent_id from the
 * session and, except export, pass results through the overridable filter hook; rule-code
 * generation, Excel import and bill copying reuse the same helpers.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.component.excel.ExcelFactory;
import com.calnotor.ocp.common.component.excel.ExcelImpData;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.sun.jersey.multipart.FormDataBodyPart;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class  BasicComponentService<T extends AbstractEntityBean> extends BasicComponent implements BaseServiceIntf {

	/**
	 * Field name that turns a bean into a tree: when the DEPENDENCY map contains it, add, update
	 * and delete keep the parent row's is_parent flag in step with its children.
	 */
	static final String PARENT_ID_KEY = "parent_id";
	/**
	 * Rule-code generator that genRuleCodeBatch delegates to, passing the bean's ent_id and its
	 * fields as JSON.
	 */
	@Autowired
	private GlobRuleSrv globrulesrv;
	
	/**
	 * Resolved once per instance from the concrete subclass's type argument; if the subclass does
	 * not bind T, GenericTypeResolver yields null and every helper that needs the bean class
	 * cannot work.
	 */
	final Class<T> beanClass = GenericTypeResolver.resolveTypeArgument(getClass(), BasicComponentService.class);

	protected Class<T> getBeanClass(){
		return beanClass;
	}
	
	/**
	 * Table name comes from the annotation on the bean class; it also serves as the JSON key for
	 * results in get, search, getchildren and save.
	 */
	protected String getBeanTable(){	
		return AbstractEntityBean.fetchAnnotationTableName(getBeanClass());
	}
	
	protected String getIdKey() throws IllegalArgumentException, IllegalAccessException{	
		return getIdKey(null);
	}

	/**
	 * Reads the static ID_KEY constant with get(null), which only works on a static field; a null
	 * class means the managed bean class. Unlike the optional getters below, it does not check for
	 * a missing field.
	 */
	protected String getIdKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException{	
		return (String) AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "ID_KEY").get(null);
	}
	
	/**
	 * ORDER_FLD is optional: a bean class without it gives null instead of an error, and
	 * getOrderDir follows the same rule.
	 */
	protected String getOrderFld(Class<?> cl) throws IllegalArgumentException, IllegalAccessException{	
		Field fld = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "ORDER_FLD");
		if (fld == null)
			return null;
		return (String) fld.get(null);
	}

	protected String getOrderDir(Class<?> cl) throws IllegalArgumentException, IllegalAccessException{	
		Field fld = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "ORDER_DIR");
		if (fld == null)
			return null;
		return (String) fld.get(null);
	}
	
	protected String[] getUniqueKeys()  throws IllegalArgumentException, IllegalAccessException{	
		return getUniqueKeys(null);
	}

	/**
	 * UNIQUE_KEYS lists the field names that doAdd and doUpdate receive as uniqueness constraints;
	 * a class without the constant yields null.
	 */
	protected String[] getUniqueKeys(Class<?> cl)  throws IllegalArgumentException, IllegalAccessException{	
		Field fld = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "UNIQUE_KEYS");
		if (fld == null)
			return null;
		return (String[]) fld.get(null);
	}

	protected String[] getReturnFields()  throws IllegalArgumentException, IllegalAccessException{	
		return getReturnFields(null);
	}

	/**
	 * RETURN_FIELDS names the bean fields echoed back next to the id in save and copy responses;
	 * null when the class does not declare it.
	 */
	protected String[] getReturnFields(Class<?> cl)  throws IllegalArgumentException, IllegalAccessException{	
		Field fld = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "RETURN_FIELDS");
		if (fld == null)
			return null;
		return (String[]) fld.get(null);
	}

	/**
	 * DEPENDENCY maps a bean field to the row it references: either a String
	 * "table:idcol,col=value,..." or a Class whose ID_KEY and table annotation give the column and
	 * table. checkDependency reads it, and a parent_id entry switches on tree handling.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getDependency(Class<?> cl)  throws IllegalArgumentException, IllegalAccessException{	
		Field fld = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "DEPENDENCY");
		if (fld == null)
			return null;
		return (Map<String, Object>) fld.get(null);
	}
	
	/**
	 * Field named by ID_KEY on the managed class; add, save and copy write a new UniqueID into it
	 * before inserting.
	 */
	protected Field getIdField() throws IllegalArgumentException, IllegalAccessException{
		Field idfld = AbstractEntityBean.fetchDeclaredField(getBeanClass(), getIdKey());
		return idfld;
	}
	
	protected String getMasterSlaveKey() throws IllegalArgumentException, IllegalAccessException{
		return getMasterSlaveKey(null);
	}
	
	/**
	 * MASTER_SLAVE_KEY is a comma-separated list of fields (updateBean splits it). get accepts it
	 * as an alternative lookup key, and the in-use delete check uses it as the column to test.
	 */
	protected String getMasterSlaveKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException{
		return (String) AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl, "MASTER_SLAVE_KEY").get(null);
	}

	/**
	 * Same lookup as the typed getters, but any reflection failure is swallowed and null is
	 * returned, so callers can probe for constants a bean may not declare.
	 */
	protected Object getBeanDefineKey(Class<?> cl,String key) throws Exception{
		try {
			Object obj = AbstractEntityBean.fetchDeclaredField((cl==null)?getBeanClass():cl,key).get(null);
			return obj;		
		} catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * For each dependency entry, confirms that the referenced row exists within the bean's ent_id,
	 * then copies its code and name into matching bean fields. A null keys set checks every entry
	 * (add); a non-null set limits checks to the fields in the update request and receives the
	 * names of any fields filled here. A null storage skips the whole check.
	 */
	protected void checkDependency(FStorageOperations storage,AbstractEntityBean bean,Set<String> keys) throws Exception {
		if (storage == null)
			return;
		
		Map<String, Object> dependencys = getDependency(bean.getClass());
		if (dependencys == null)
			return ;
		
		Set<String> depkeys = dependencys.keySet();
		for (String key : depkeys) {
			Object depobj = dependencys.get(key);
			if (depobj == null)
				continue;
	
			// On update, only dependencies whose field was sent in the request are checked, so
			// untouched references are not looked up again.
			if (keys != null && !keys.contains(key))
				continue ;
			
			Field depfld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), key);
			Object depval = depfld.get(bean);
			// An empty reference is allowed and skipped, so every dependency is optional.
			if (StringUtils.isEmpty(depval))
				continue ;
			
			// Numeric references of zero or below mean no reference: e.g. parent_id -1 is reset to
			// 0 and not looked up.
			if (depval instanceof Long || depval instanceof Integer) {
				if (Long.parseLong(depval.toString()) <= 0) {
					depfld.set(bean, 0);
					continue ;
				}
			}
				
			String deptable=null;
			String idkey = null;
			
			String[] ohkey = null;
			
			// String form example: "goods:goods_id,status=Y" gives table goods, id column goods_id
			// and an extra criterion status = "Y" (values compared as strings). Without a colon
			// the id column stays empty, which raises error 10005.
			if (depobj instanceof String) {
				String[] ss = ((String)depobj).split(":");
				if (ss.length > 0) deptable = ss[0].trim();
				if (ss.length > 1) {
					ohkey = ss[1].split(",");
					idkey = ohkey[0].trim();
				}
			} else if (depobj instanceof Class){
				idkey = (String) AbstractEntityBean.fetchDeclaredField((Class<?>)depobj, "ID_KEY").get(null);
				deptable = AbstractEntityBean.fetchAnnotationTableName((Class<?>)depobj);
			}
			
			if (StringUtils.isEmpty(idkey))
				throw new ServiceException("10005", "{0} 's dependency {1} is illegal key in {2}", key, idkey,MessageSourceHelper.getMessage(deptable,bean.getLang()));
			
			// The referenced row must belong to the same ent_id as the bean and match the
			// reference value on the id column, plus any extra col=value pairs.
			Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(idkey).is(depval);
			if (ohkey != null && ohkey.length>1) {
				for (int i=1;i<ohkey.length;i++) {
					String[] ss = ohkey[i].split("=");
					if (ss.length > 1) {
						criteria = criteria.and(ss[0].trim()).is(ss[1].trim());
					}
				}
			}
			Query query = new Query(criteria);
			query.fields().include(idkey);
			// For fields ending in _id, code and name are fetched as well so they can be copied
			// onto the bean below.
			if (key.endsWith("_id")) {
				query.fields().include("code");
				query.fields().include("name");
			}
			Map<String, Object> depbean = storage.selectOne(query, deptable);
			if (depbean == null)
				throw new ServiceException("10006", "{0} [{1}] does not exist with {2} of {3}", key, depval,idkey,MessageSourceHelper.getMessage(deptable,bean.getLang()));
			
			// Example: key customer_id fills customer_code and customer_name when the bean
			// declares them; with no customer_name field the name goes to a field named customer.
			// replace substitutes every "_id" in the key, not only the suffix.
			if (key.endsWith("_id"))  {
				if (! StringUtils.isEmpty(depbean.get("code"))) {
					String codekey = key.replace("_id", "_code");
					Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
					if (codefld != null) {
						codefld.set(bean, depbean.get("code"));
						// Adding the derived field to keys makes the following update write it
						// along with the fields the client sent.
						if (keys != null)
							keys.add(codekey);
					}
				}
				if (! StringUtils.isEmpty(depbean.get("name"))) {
					String codekey = key.replace("_id", "_name");
					Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
					if (codefld != null) {
						codefld.set(bean, depbean.get("name"));
						if (keys != null)
							keys.add(codekey);
					} else {
						codekey = key.replace("_id", "");
						codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
						if (codefld != null) {
							codefld.set(bean, depbean.get("name"));
							if (keys != null)
								keys.add(codekey);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tree mode applies only when the managed bean class lists parent_id in its DEPENDENCY map.
	 */
	protected boolean haveParentDependency() throws IllegalArgumentException, IllegalAccessException {
		Map<String, Object> dependencys = getDependency(null);
		return (dependencys!=null && dependencys.keySet().contains(PARENT_ID_KEY));
	}
	
	/**
	 * Runs the base validation first, then checks every dependency (keys null), so an insert
	 * cannot reference a missing row.
	 */
	@Override
	protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean,String id, String... uniques) throws Exception {
		super.onAddValid(storage, bean, id, uniques);
		checkDependency(storage,bean,null);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse add(ServiceSession session, String param) throws Exception {
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
	
		if (StringUtils.isEmpty(param))
			return ServiceResponse.buildFailure(session, "50003");
		
		@SuppressWarnings("unchecked")
		T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
		
		// The id is always generated on the server; any id in the request is overwritten before
		// insertion.
		getIdField().set(bean, UniqueID.getUniqueID());

		bean.initInsertMember(session);
		
		String idkey = getIdKey();
		
		// doAdd validates (through onAddValid) and inserts; its return value is the id reported
		// back under the id key.
		long id = doAdd(bean,idkey,getUniqueKeys());
		
		// A new child makes its parent a parent; this call returns at once outside tree mode or
		// when the bean has no parent.
		updateIsParent(bean);
		
		JSONObject respdata = new JSONObject();
		respdata.put(idkey, id);
		return ServiceResponse.buildSuccess(respdata);
	}

	/**
	 * Dependency checks here cover only the fields named in keys, and derived _code/_name fields
	 * are added to keys so they get written too.
	 */
	@Override
	protected AbstractEntityBean onUpdateValid(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
		AbstractEntityBean original = super.onUpdateValid(storage, bean, keys, id, uniques);
		checkDependency(storage,bean,keys);
		return original;
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse update(ServiceSession session, String param) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
	
		if (StringUtils.isEmpty(param))
			return ServiceResponse.buildFailure(session, "50003");

		@SuppressWarnings("unchecked")
		T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
		
		bean.initUpdateMember(session);
		
		// The update touches only the top-level field names present in the request JSON, so
		// omitted fields keep their stored values.
		Set<String> keys = new HashSet<String>(JSON.parseObject(param).keySet());
		
		String idkey = getIdKey();
		
		Object id =  null;
		
		// When parent_id changes, execUpdate returns the stored row so both the new parent (from
		// the bean) and the old parent (from the original) can have is_parent recomputed; the old
		// parent may have lost its last child.
		if (haveParentDependency() && keys.contains(PARENT_ID_KEY)) {
			
			AbstractEntityBean original = execUpdate(bean,keys,idkey,getUniqueKeys());
				
			updateIsParent(bean);
			
			if (original != null) {
				updateIsParent(original);
				Field fld = bean.fetchDeclaredField(idkey);
				// The reported id is read from the stored row; if no original came back, the
				// response carries a null id.
				id = fld.getLong(original);
			}
		} else {
			id = doUpdate(bean,keys,idkey,getUniqueKeys());
		}
	
		JSONObject respdata = new JSONObject();
		respdata.put(idkey, id);
		
		return ServiceResponse.buildSuccess(respdata);
	}
	
	/**
	 * Writes the chosen fields of a bean by its id with no validation and returns the storage row
	 * count. A null keys set means every declared field, taken from the comma list that
	 * fetchAllDeclaredField builds. ent_id, the id key and the master-slave keys are always
	 * removed, so these columns are never overwritten here.
	 */
	public int updateBean(AbstractEntityBean bean,Set<String> keys) throws Exception {

		if (keys == null) {
			keys = new HashSet<String>();
			StringBuffer sb = new StringBuffer();
			bean.fetchAllDeclaredField(sb);
			String[] ss = sb.toString().split(",");
			for (int i=0;i<ss.length;i++) {
				keys.add(ss[i]);
			}
		}
		String idKey = getIdKey(bean.getClass());
		keys.remove("ent_id");
		keys.remove(idKey);
		// A bean without a usable MASTER_SLAVE_KEY makes this step throw; the exception is
		// swallowed and no extra keys are removed.
		try {
			String masterSlaveKey = getMasterSlaveKey(bean.getClass());
			String[] slaveKeys = masterSlaveKey.split(",");
			for (int i=0;i< slaveKeys.length;i++)
				keys.remove(slaveKeys[i]);
		} catch (Exception e) {
		}
		
		Update upt = StorageUtils.createUpdateFormBean(bean,keys);
		JSONObject json = (JSONObject) JSONObject.toJSON(bean);
		// The id value is read through the bean's JSON form, so the match uses the serialized id
		// field.
		Criteria criteria = Criteria.where(idKey).is(json.get(idKey));
		Query query = new Query(criteria);
		int row =  getStorageOperations().update(query, upt, bean.getClass());
		
		return row;
	}
	
	/**
	 * Example: "name,status" updates just name and status; pieces are not trimmed, so "name,
	 * status" would name a field " status".
	 */
	public int updateBeanKeys(AbstractEntityBean bean,String fields) throws Exception{
		Set<String> keys = new HashSet<String>();
		String[] ss = fields.split(",");
		for (int i=0;i<ss.length;i++) {
			keys.add(ss[i]);
		}
		
		return updateBean(bean,keys);
	}
	
	/**
	 * Here id carries the name of the id field, and its value is read from the incoming bean for
	 * the error text. In tree mode a stored row whose is_parent is true cannot be deleted (error
	 * 10007); the flag is read from the original row, not the request.
	 */
	@Override
	public AbstractEntityBean onDeleteValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... keys) throws Exception {
		AbstractEntityBean original = super.onDeleteValid(storage, bean, id, keys);
		if (storage == null)
			return original;
		
		Map<String, Object> dependencys = getDependency(bean.getClass());
		if (dependencys == null || !dependencys.keySet().contains(PARENT_ID_KEY))
			return original;

		if (original != null) {
			Field idfld = bean.fetchDeclaredField(id);
			if (bean.fetchDeclaredField("is_parent").getBoolean(original))
				throw new ServiceException("10007", "{0} {1} [{2}] is parent,can not delete", MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(),bean.getLang()), id, idfld.get(bean));
		}
		return original;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse delete(ServiceSession session, String param) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		
		if (StringUtils.isEmpty(param))
			return ServiceResponse.buildFailure(session, "50003");
		
		@SuppressWarnings("unchecked")
		T bean = (T) StorageUtils.parseBeanObject(param, getBeanClass());
		
		bean.initUpdateMember(session);
		
		String idkey = getIdKey();
		
		Object id =  null;
		
		if (haveParentDependency()) {

			AbstractEntityBean original = execDelete(bean,idkey);
			
			if (original != null) {
				updateIsParent(original);
				Field fld = bean.fetchDeclaredField(idkey);
				id = fld.getLong(original);
			}
		} else {
			id = doDelete(bean,idkey);
		}
		
		JSONObject respdata = new JSONObject();
		respdata.put(idkey, id);
		return ServiceResponse.buildSuccess(respdata);
	}
	
	/**
	 * Recomputes the parent's is_parent from the current data: it searches for any row with the
	 * same ent_id whose parent_id equals the bean's parent_id. Example: bean parent_id 42 with a
	 * remaining child gives is_parent true on row 42; after the last child moves or is deleted it
	 * gives false.
	 */
	protected void updateIsParent(AbstractEntityBean bean) throws Exception {
		String idkey = getIdKey();
		if (! haveParentDependency())
			return ;
		
		Object parent_id = bean.fetchDeclaredField(PARENT_ID_KEY).get(bean);
		// A numeric parent id of zero or below, or an empty string, marks a root row, so there is
		// no parent to update.
		if (parent_id instanceof Long || parent_id instanceof Integer)
			if (Long.parseLong(parent_id.toString()) <= 0)
				return ;
	
		if (parent_id instanceof String) {
			if (StringUtils.isEmpty(parent_id))
				return ;
		}
		
		JSONObject json = new JSONObject();
		
		json.put("ent_id", bean.getEnt_id());
		json.put(PARENT_ID_KEY, parent_id);
		
		@SuppressWarnings("unchecked")
		T childbean = (T) doSearchOne(json, getBeanClass());
		
		json.clear();
		json.put("ent_id", bean.getEnt_id());
		json.put(idkey, parent_id);
		json.put("is_parent", childbean != null);
		
		// Partial update built from only ent_id, the id key and is_parent, passed through JSON
		// into a bean; no unique keys are given.
		doUpdate((AbstractEntityBean) JSON.toJavaObject(json, getBeanClass()),json.keySet(),idkey);
	}
	
	/**
	 * Produces one code from a rule: ruleid comes from the request, prestr and level default to
	 * empty strings, and bean context is taken from the request object stored under the table
	 * name. The response is {"code": first generated code}, so the rule service must return at
	 * least one.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse genRuleCode(ServiceSession session,JSONObject jsonparam) {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		
		String ruleid = jsonparam.getString("ruleid");
		
		JSONObject json = new JSONObject();
		
		String prestr = StringUtils.isEmpty(jsonparam.get("prestr")) ? "" : jsonparam.getString("prestr");
		String level = StringUtils.isEmpty(jsonparam.get("level")) ? "" : jsonparam.getString("level");
	
		JSONObject beanjson = new JSONObject();
		
		// Example for table goods: {"ruleid":"r1","goods":{...}} feeds the goods fields into the
		// rule; the value must be a JSON object for the cast to succeed.
		if (! StringUtils.isEmpty(jsonparam.get(getBeanTable()))) 
			beanjson = (JSONObject) jsonparam.get(getBeanTable());
		
		AbstractEntityBean entity = (AbstractEntityBean) StorageUtils.parseBeanObject(beanjson, getBeanClass());
		
		List<String> codes = genRuleCodeBatch(entity, ruleid, prestr, level, 1);
		
		json.put("code", codes.get(0));
		
		return ServiceResponse.buildSuccess(json);
	}
	
	@Override
	public String genRuleCode(AbstractEntityBean bean,String ruleid,String prestr,String level) {
		List<String> codes = genRuleCodeBatch(bean, ruleid, prestr, level, 1);

		return codes.get(0);  
	}
	
	@Override
	public List<String> genRuleCodeBatch(AbstractEntityBean bean,String ruleid,String prestr,String level,int nums) {
		// The bean becomes JSON so the rule service can use its field values; codes are generated
		// for the bean's ent_id, nums at a time.
		JSONObject json = (JSONObject) JSONObject.toJSON(bean);
		
		List<String> codes = globrulesrv.doGenRuleCodeBatch(bean.getEnt_id(),ruleid,prestr,level,nums,json);

		return codes;
	}
	
	/**
	 * Returns {"data": new unique id}; unlike the other entry points it does not check the
	 * session.
	 */
	@Override
	public ServiceResponse genUniqueID(ServiceSession session,JSONObject jsonparam) {
		
		JSONObject json = new JSONObject();
		
		long uid = UniqueID.getUniqueID();
		
		json.put("data",uid);
		
		return ServiceResponse.buildSuccess(json);
	}
	
	/*********************************************************** Basic Service Operations *******************************/

	@Override
	@SuppressWarnings("unchecked")
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse save(ServiceSession session, String param) throws Exception {
		// Runs before any check, so it takes effect even when the request is rejected.
		UserDataRangeSrv.setlocalisrange(false);
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
	
		if (StringUtils.isEmpty(param))
			return ServiceResponse.buildFailure(session, "50003");
		
		// Accepted shapes: a JSON array, an object holding an array under the table name, or a
		// single object wrapped into a one-element array. Any other JSON value gives failure
		// 50003.
		JSONArray jsonarray = null;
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
		
		if (jsonarray == null)
			return ServiceResponse.buildFailure(session, "50003");
	
		JSONArray returnarray = doSave(session,jsonarray);

		return ServiceResponse.buildSuccess(returnarray);
	}

	@Override
	@SuppressWarnings("unchecked")
	@Transactional(propagation=Propagation.REQUIRED)
	public JSONArray  doSave(ServiceSession session, JSONArray jsonarray) throws Exception{

		JSONArray returnarray = new JSONArray();
		
		String flag = "flag";
		
		String idkey = getIdKey();
		
		for (int i=0;i<jsonarray.size();i++) {
			JSONObject json = jsonarray.getJSONObject(i);
	
			if (! json.containsKey(flag)) {
				returnarray.add(new JSONObject());
				continue ;
			}

			T bean = (T) StorageUtils.parseBeanObject(json, getBeanClass());
			
			if ("I".equalsIgnoreCase(json.getString(flag))) {
				
				// Inserts follow the same steps as add, but do not recompute is_parent.
				getIdField().set(bean, UniqueID.getUniqueID());
		
				bean.initInsertMember(session);
			
				JSONObject jsn = new JSONObject();
				
				jsn.put(idkey, doAdd(bean,idkey,getUniqueKeys()));
				
				// Return fields are read from the bean after doAdd, so values set during insertion
				// are included.
				String[] rtnfields = getReturnFields();
				if (! StringUtils.isEmpty(rtnfields)) {
					for (String rtnfield:rtnfields) {
						Field fld = bean.fetchDeclaredField(rtnfield);
						Object obj = fld.get(bean);
						jsn.put(rtnfield, obj);
					}
				}
				returnarray.add(jsn);
			}
			else if ("U".equalsIgnoreCase(json.getString(flag))) {
				
				bean.initUpdateMember(session);
			
				JSONObject jsn = new JSONObject();
				
				// Update keys are the element's own keys, so only sent fields are written; the
				// flag key is passed along with them.
				jsn.put(idkey, doUpdate(bean,json.keySet(),idkey,getUniqueKeys()));
				
				String[] rtnfields = getReturnFields();
				if (! StringUtils.isEmpty(rtnfields)) {
					for (String rtnfield:rtnfields) {
						Field fld = bean.fetchDeclaredField(rtnfield);
						Object obj = fld.get(bean);
						jsn.put(rtnfield, obj);
					}
				}
				
				returnarray.add(jsn);
			}
			else if ("D".equalsIgnoreCase(json.getString(flag))) {
				// Deletes go straight to doDelete, without the parent handling in delete.
				bean.initUpdateMember(session);
				
				JSONObject jsn = new JSONObject();
				jsn.put(idkey, doDelete(bean,idkey));
				returnarray.add(jsn);
			}
		}
		
		return returnarray;
	}

	/**
	 * Fetches one row by its id or, failing that, by the master key; at least one must be
	 * non-empty or failure 50004 is returned. With a fields parameter the result is a map of those
	 * columns, otherwise a full bean. A ServiceException becomes a failure response; other
	 * exceptions propagate.
	 */
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {	
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
		
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");
			
			// ignorefilter defaults to "N", which means results go through filter; any other value
			// returns them raw.
			String ignorefilter = getParamWithCheck(jsonparam,"ignorefilter",false,"N");
			
			String idkey = getIdKey();
			String table = getBeanTable();
			String masterkey = getMasterSlaveKey();
	
			//主字段和key字段不能同时为空
			if ((! jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) &&
			(! jsonparam.containsKey(masterkey) || StringUtils.isEmpty(jsonparam.get(masterkey))))
				return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table,idkey);
			
			// ent_id from the session overrides any client value, scoping the lookup to the
			// caller's enterprise.
			jsonparam.put("ent_id", session.getEnt_id());
			
			Object obj = null;
			
			if (StringUtils.isEmpty(jsonparam.get("fields")))
				obj = doSearchOne(jsonparam,getBeanClass());
			else 
				obj = doSearchOneForMap(jsonparam,getBeanClass());
			
			if (obj == null) 
				return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table,idkey,jsonparam.getLong(idkey));
	
			if ("N".equals(ignorefilter)) {
				obj = filter(obj,getBeanClass());
			}
			
			JSONObject respdata = new JSONObject();
			respdata.put(table, obj);
			return ServiceResponse.buildSuccess(respdata);
			
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}

	}
	
	/**
	 * 查询
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
	
		// Paged search: ent_id is set before filterScene, which uses it, and doSearch fills total
		// with the overall count, reported as total_results next to the rows.
		try {		
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
	
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");
			
			String ignorefilter = getParamWithCheck(jsonparam,"ignorefilter",false,"N");
			
			//加入场景过滤
			jsonparam.put("ent_id", session.getEnt_id());
			StringBuffer total = new StringBuffer();
			List<?> list = null;
			filterScene(jsonparam);
			if (StringUtils.isEmpty(jsonparam.get("fields"))) {
				list = doSearch(jsonparam,getBeanClass(),total);
			} else {
				list = doSearchForMap(jsonparam,getBeanClass(),total);
			}
	
			if ("N".equals(ignorefilter)) {
				list = (List<?>) filter(list,getBeanClass());
			}

			JSONObject respdata = new JSONObject();
			// The count arrives as text in the StringBuffer; parseLong expects doSearch to have
			// written digits there.
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(getBeanTable(), list);
			return ServiceResponse.buildSuccess(respdata);
			
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	/**
	 * 加入场景 根据不同的场景查询不同的页面，但是查询的方法是一样的
	 * 用来过滤场景的查询条件
	 */
	public void filterScene(JSONObject jsonparam){
		//场景存在就需要根据场景来过滤
		if(!StringUtils.isEmpty(jsonparam.get("scene"))&&!StringUtils.isEmpty(jsonparam.get("module"))){
			// When both scene and module are given, the stored condition for that ent_id, module
			// and scene is loaded from modulesceneconfig and merged into the request, overwriting
			// keys with the same name.
			Criteria criteria = Criteria.where("ent_id").is(jsonparam.get("ent_id")).and("moduleid").is(jsonparam.get("module")).and("scene").is(jsonparam.get("scene"));
			Query query = new Query(criteria);
			// Any failure, including a row without a condition, is printed and ignored, so the
			// search continues without the scene condition.
			try {
				FMybatisTemplate storage = getGlobalStorageOperations(FMybatisTemplate.class);
				//先查询出当前模块场景的条件是什么
				Map<String, Object> map = storage.selectOne(query,"modulesceneconfig");
				if(!StringUtils.isEmpty(map)){
					JSONObject condition = JSONObject.parseObject(map.get("condition").toString());
					if(!StringUtils.isEmpty(condition)){
						jsonparam.putAll(condition);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//这时的jsonparam中存在无法查询的字段，需要删除
			jsonparam.remove("scene");
			jsonparam.remove("module");
		}
	}
	

	/**
	 * Lists the direct children of one row: the id parameter is turned into a parent_id criterion,
	 * e.g. {"goods_id":42} becomes {"parent_id":42,"ent_id":...}. No total is requested, so the
	 * result is the matching rows without a count.
	 */
	@Override
	public ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam) throws Exception{
	
		try {			
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
		
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");
			
			String ignorefilter = getParamWithCheck(jsonparam,"ignorefilter",false,"N");
			
			// Removed so that ignorefilter is not sent to doSearch as a search criterion.
			if (jsonparam.containsKey("ignorefilter")) 
				jsonparam.remove("ignorefilter");
	
			String idkey = getIdKey();
			String table = getBeanTable();
			
			if (! jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey)))
				return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table,idkey);
	
			jsonparam.put("ent_id", session.getEnt_id());
	
			jsonparam.put(PARENT_ID_KEY, jsonparam.get(idkey));
			jsonparam.remove(idkey);
			
			List<?> list = null ;
			if (StringUtils.isEmpty(jsonparam.get("fields")))
				list= doSearch(jsonparam,getBeanClass(),null);
			else
				list = doSearchForMap(jsonparam,getBeanClass(),null);
			
			if ("N".equals(ignorefilter)) {
				list = (List<?>) filter(list,getBeanClass());
			}
			
			JSONObject respdata = new JSONObject();
			respdata.put(table, list);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}

	}
	
	/**
	 * Builds a spreadsheet from a search: analyzeExportFields splits the fields parameter into a
	 * column list for the query, display names and formats. A missing session, parameter or fields
	 * raises a ServiceException instead of returning a failure response.
	 */
	@Override
	public Object export(ServiceSession session, JSONObject jsonparam) throws Exception{

		if (session == null) 
			throw new ServiceException("50001", "session is empty");
		
		if (StringUtils.isEmpty(jsonparam)) 
			throw new ServiceException("50003", "param is empty");
		
		//根据fields字段生成 key1,key2,key3
		
		if (StringUtils.isEmpty(jsonparam.get("fields"))) 
			throw new ServiceException("50000", "{0} {1} is empty", "","fields");
		
		StringBuffer flds = new StringBuffer();
		List<String> fldlst = new ArrayList<String>();
		Map<String,String> disps = new HashMap<String,String>();
		Map<String,String> fmts = new HashMap<String,String>();
		
		analyzeExportFields(jsonparam.getString("fields"),flds,fldlst,disps,fmts);
		
		jsonparam.put("fields", flds.toString());
		jsonparam.put("ent_id", session.getEnt_id());
		
		StringBuffer total = null;
		// A negative page_size or page_no drops paging and exports every matching row without
		// counting, e.g. page_size -1; otherwise a total buffer is passed and doSearchForMap
		// applies the usual paging.
		if ((jsonparam.containsKey("page_size") && jsonparam.getInteger("page_size") < 0) ||
		 	(jsonparam.containsKey("page_no") && jsonparam.getInteger("page_no") < 0)) {
			jsonparam.remove("page_size");
			jsonparam.remove("page_no");
		} else {
			total = new StringBuffer();
		}

		List<Map<String,Object>> list = doSearchForMap(jsonparam,getBeanClass(),total);

		return createExportXLS(list,fldlst,disps,fmts);
	}
	
	/**
	 * Parses each uploaded file into JSON rows and concatenates them in list order under outkey
	 * (default "exceldata"). Optional fields and maxrow (default -1) are passed to the parser;
	 * with an empty file list the value under outkey is null.
	 */
	public Object importexcel(ServiceSession session, String param,List<FileImportObject> list) throws Exception{
			
		String outkey = "exceldata";
		String fields = null;
		long maxrow = -1;
		
		if (! StringUtils.isEmpty(param)) {
			JSONObject json = JSON.parseObject(param);
			
			if (! StringUtils.isEmpty(json.get("outkey")))
				outkey = json.getString("outkey");
			
			if (! StringUtils.isEmpty(json.get("fields")))
				fields = json.getString("fields");
			
			if (! StringUtils.isEmpty(json.get("maxrow")))
				maxrow = Long.parseLong(json.get("maxrow").toString());
		}
		
		JSONArray array = null;
		
		for (FileImportObject fio:list) {
			JSONArray ary = null;
			// The extension check ignores case: .xlsx files use the XLSX parser, and every other
			// name uses the XLS parser.
			if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
				ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields,maxrow);
			} else {
				ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields,maxrow);
			}
			
			if (array != null) {
				array.addAll(ary);			
			} else 
				array = ary;
		}
		JSONObject json = new JSONObject();
		json.put(outkey, array);
		return json;
	}
	/**
	 * 通过Disruptor发布导入事件
	 */
	public Object importExcelSingle(ServiceSession session, Object param,JSONObject json) throws Exception{
		//创建一个 执行器，去处理事件
		ExecutorService executor = Executors.newCachedThreadPool();
		//需要创建ExcelFactory 去产生消息event对象
		EventFactory<ExcelImpData> factory = new ExcelFactory();
		//指定消息的buffer大小
		int bufferSize = 1024;//必须指定为2的n次方
		//创建Disruptor
		Disruptor<ExcelImpData> disruptor = new Disruptor<ExcelImpData>(factory, bufferSize, executor);
		//启动Disruptor
		disruptor.start();
		//得到RingBuffer 中间的媒介，保存event消息对象（event工厂类）
		RingBuffer<ExcelImpData> ringBuffer = disruptor.getRingBuffer();
		
		//将json对象发布到Disruptor 中事件发布者 模拟消息发布
		excelpublishEvent(ringBuffer, session, param, json,((JSONObject) param).get("initvar"));
		//Disruptor 关闭
		executor.shutdown();
		// Each importExcelSingle call builds its own Disruptor on a cached thread pool with a
		// 1024-slot ring (Disruptor needs a power of two), publishes through excelpublishEvent
		// with the initvar value of param (which must be a JSONObject), then shuts down.
		// Disruptor.shutdown waits for already published events before halting, and the same json
		// object passed in is returned.
		disruptor.shutdown();
		//返回数据
		return json;
	}
	//检查参数是否正确
	public void checkFileUploadDelete(ServiceSession session,JSONObject jsonparam,List<FormDataBodyPart> fileparts) {
		//通用方法检查
		checkPara(session, jsonparam);

		// After the common parameter check, an empty or null attachment list is rejected with
		// error 10000.
		if(StringUtils.isEmpty(fileparts)||fileparts.size()==0){
			 throw new ServiceException("10000","{0} is NULL ","附件列表为空");
		}
		
	}
	
	
	/**
	 * 通用消息发布方法(将JSONObject对象发布到RingBuffer中保存)
	 */
	public void excelpublishEvent(RingBuffer<ExcelImpData> ringBuffer, ServiceSession session, Object param,JSONObject json,Object obj) {

	}
	
	/**
	 * excel 导入前的操作
	 */
	public Object beforeExcelImport(ServiceSession session, String param) throws Exception{
		// Returns null in this class, so there is no pre-import result unless a subclass overrides
		// it.
		return null;
	}
	/**
	 * excel 导入后的操作
	 */
	public void afterExcelImport(ServiceSession session, String param) throws Exception{
		
	}
	/**
	 * 单据复制
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse copy(ServiceSession session, JSONObject jsonparam)throws Exception {
		// Loads a bill through get, strips its numbering, status, audit, cancel and input fields,
		// assigns a new tid where the module has a rule, stamps the current user as inputer with
		// status N, and inserts it as a new row with a fresh id. If get produced no data, its
		// response is returned unchanged.
		JSONArray returnarray = new JSONArray();
		ServiceResponse response = get(session, jsonparam);
		JSONObject data = (JSONObject) response.getData();
		if (data == null)
			return response;
		String datas = data.toJSONString();
		//截取调单据的数据
		int s = getFirstMatchingIndex(datas, ":");
		// get wraps the row as {table: {...}}; cutting after the first colon and dropping the
		// final brace leaves the row, e.g. {"bill":{"a":1}} becomes {"a":1}. This needs a table
		// name with no colon and a single top-level key.
		String subst = datas.substring(s+1, datas.length()-1);
		JSONObject json=JSON.parseObject(subst);
		JSONObject newjson = new JSONObject();
		JSONArray newJsonArray =null;
		
		//删除字段的元素，用数组装起来
		String[] removefields = { "billno", "billsgno","ph_key","billstatus", "ph_timestamp", "auditor",
				"auditor_name","auditdate", "canceler", "canceler_name", "canceldate", "inputer", "inputer_name" };
		for (int i = 0; i < removefields.length; i++) {
			json.remove(removefields[i]);
		}
		if (json.containsKey("tid")) {
			json.remove("tid");
			String moduleid = json.getString("billmoduleid");
			String ruleid = null;
			// billmoduleid must be present whenever tid is; each listed module id selects its own
			// numbering rule, and an unlisted one leaves the bill with no tid.
			if (moduleid.equals("6006002"))
				ruleid = "mztid";//买赠返利单
			else if (moduleid.equals("6006003"))
				ruleid = "lptid";//类扑返利单
			else if (moduleid.equals("6006004"))
				ruleid = "zktid";//折扣返利
			else if (moduleid.equals("6006005"))
				ruleid = "mjtid";//满减返利
			else if (moduleid.equals("6006006"))
				ruleid = "gmtid";//固定金额返利单号
			else if (moduleid.equals("6006007"))
				ruleid = "qytid";//圈营销返利单号
			else if (moduleid.equals("6006008"))
				ruleid = "thtid";//调货促销返利单号
			else if (moduleid.equals("6006020"))
				ruleid = "qbtid";//圈包返利单号
			else if (moduleid.equals("6006009"))
				ruleid = "tctid";//凑单促销返利单号
			if (ruleid != null) {
				BillCommonServiceImpl<?> billCommon = new BillCommonServiceImpl<>();
				String tid = billCommon.doApplyBillNo(session.getEnt_id(), ruleid, moduleid, null, null);
				json.put("tid", tid);
			}
		}
		json.put("inputer", session.getUser_code());
		json.put("inputer_name", "[" + session.getUser_code() + "]" + session.getUser_name());
		json.put("billstatus", "N");
		//对单据主体的字段进行处理
		doCopyBillHead(json);
		Set<String> keySet = json.keySet();
		for (String key : keySet) {
			String detailjson = json.get(key).toString();
			// Values whose text contains "[{" are treated as arrays of detail rows; each row loses
			// ph_key, billno and ph_timestamp so it is stored as a new row.
			if(detailjson.contains("[{")) {
				JSONArray jsonArray = JSON.parseArray(detailjson);
				newJsonArray = new JSONArray();
				for(int i=0;i<jsonArray.size();i++) {
					 JSONObject parseObject = JSON.parseObject(jsonArray.get(i).toString());
					//先删除复制单据明细中不需要的字段
					parseObject.remove("ph_key");
					parseObject.remove("billno");
					parseObject.remove("ph_timestamp");
					newJsonArray.add(parseObject);
				}
				if(!newjson.containsKey(key)) {
					newjson.put(key, newJsonArray);
				}
			}else{
				if(!newjson.containsKey(key)) {
					newjson.put(key, json.get(key));
				}
			}
		}
		@SuppressWarnings("unchecked")
		T bean = (T) StorageUtils.parseBeanObject(newjson, getBeanClass());
		String idkey = getIdKey();
		// The copy always gets a new id and insert members, exactly as add and save do for
		// inserts.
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
	public void doCopyBillHead(JSONObject json) {
		
	}
	 /**
	  * Naive substring search that returns the start index of the first occurrence of queryO, or
	  * -1. On a mismatch, iI moves back to one past the previous start. Example: input {"t":{...}}
	  * with ":" matches at index 4, leaving iI 5, and a one-character query returns iI-1 = 4. An
	  * empty query skips the loop and also gives -1.
	  */
	 private int getFirstMatchingIndex(String inputO, String queryO) {
	        char[] input = inputO.toCharArray();
	        char[] query = queryO.toCharArray();
	        int inputLength = inputO.length();
	        int queryLength = queryO.length();
	        int iI = 0;
	        int qI = 0;
	        while (iI < inputLength && qI < queryLength) {
	            if (input[iI] == query[qI]) {
	                qI++;
	                iI++;
	            } else {
	                iI = iI - qI + 1;
	                qI = 0;
	            }
	        }
	        final int index = qI == queryLength ? (queryLength > 1 ? iI - queryLength : iI - 1) : -1;

	        return index;
	    }
	/**
	 * Uses the mapped statement select_tablecolcheck to find which tables reference
	 * tabname.tabcol, then runs selectdeletecheck for each with colval, stopping at the first "Y".
	 * Returns the input map with isuse set to "Y" or "N"; a null check result ends the loop with
	 * the current value.
	 */
	public Map<String, Object> getIsUseFlag(FMybatisTemplate storage,String tabname,String tabcol,String colval) {
		String isuse = "N";
		Map<String, Object> map = new HashMap<>();
		map.put("tabname", tabname);
		map.put("tabcol", tabcol);
		map.put("colval", colval);
		String tablecolcheck = "select_tablecolcheck";
		List<Map<String, Object>> tablist = storage.getSqlSessionTemplate().selectList(tablecolcheck, map);
		
		if (tablist != null && !tablist.isEmpty()) {
			for (Map<String, Object> tab : tablist) {
				tab.put("colval", colval);
				Map<String, Object> mapisuse = new HashMap<>();
				mapisuse = storage.getSqlSessionTemplate().selectOne("selectdeletecheck", tab);
				if (mapisuse == null)
					break;
				isuse = mapisuse.get("isuse").toString();
				if ("Y".equals(isuse))
					break;
				isuse = "N";
			}
		} else
			isuse = "N";
		map.put("isuse", isuse);
		return map;
	}
	
	/**
	 * Refuses to delete a row whose master-slave column value is still used elsewhere: it reads
	 * the tablecolcheck rows for this table and column, runs selectdeletecheck per row, and throws
	 * 10004 when the first result's isuse is "Y". Beans without a master-slave key skip the check,
	 * and the check runs in its own transaction (REQUIRES_NEW).
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void onDeleteValid(AbstractEntityBean bean,String id,String ...keys) throws Exception {
		FMybatisTemplate storage = null;
		String tabname = AbstractEntityBean.fetchAnnotationTableName(bean.getClass());
		Object colval = null;
		try {
				String tabcol = getMasterSlaveKey(bean.getClass());
				if (StringUtils.isEmpty(tabcol))
					return;
				Field fld = bean.fetchDeclaredField(tabcol);
				colval = fld.get(bean);
				storage = getGlobalStorageOperations(FMybatisTemplate.class);
				Criteria criteria = Criteria.where("tabname").is(tabname).and("colname").is(tabcol);
				Query query = new Query(criteria);
				String tablecolcheck = "tablecolcheck";
				List<Map<String, Object>> tablist = storage.select(query, tablecolcheck);
				if (!StringUtils.isEmpty(tablist) && tablist.size() > 0) {
					for (Map<String, Object> tab : tablist) {
						tab.put("colval", colval);
						List<Map<String, Object>> uselist = storage.getSqlSessionTemplate().selectList("selectdeletecheck", tab);
						if (!StringUtils.isEmpty(uselist) && uselist.size() > 0
								&& !StringUtils.isEmpty(uselist.get(0).get("isuse"))
								&& "Y".equals(uselist.get(0).get("isuse").toString())) {
							throw new ServiceException("10004", "has {0} [{1}] use it,can not delete", tabname, colval);
						}
					}
				}
			} catch (ServiceException e) {
				// Any ServiceException from the check is replaced by a new 10004 carrying the
				// table and value; other exceptions propagate unchanged.
				throw new ServiceException("10004", "has {0} [{1}] use it,can not delete", tabname, colval);
			} finally {
				if (storage != null) {
					// The global storage obtained for this check has destroy called in finally, so
					// it runs even when the check throws.
					storage.destroy();
				}
			}
	}
	/**
	 * Post-processing hook that get, search and getchildren apply when ignorefilter is "N"; here
	 * it returns the data unchanged, and subclasses may override it to reshape or trim results.
	 */
	protected Object filter(Object data,Class<?> clz) {
		return data;
	}
}
