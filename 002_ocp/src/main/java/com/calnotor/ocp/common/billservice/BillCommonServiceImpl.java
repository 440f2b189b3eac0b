/*
 * Runs the shared life cycle of a bill header entity of type T on top of the master-slave storage
 * component: number allocation on add, guarded edit and delete, audit, cancel and void, and a
 * workflow path of submit, approve, reject, repeal and add-task. Each public entry method checks
 * the session and JSON parameters, parses them into T and hands off to a do... method. That method
 * first calls checkBillStatus, which writes ph_timestamp on the row keyed by billno and reads the
 * stored bill back, so the status rules that follow judge database values. It then sets status and
 * trail fields, updates only a named key set through the parent's doUpdate, and records an
 * operation log. Protected before/biz/after hooks let subclasses add key names or rules; workflow
 * calls go through BpmService, and module settings come from a remote ui-config search.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.bpm.BpmService;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 单据公共服务实现
 * @param <T> 单据头实体类型
 */
public class BillCommonServiceImpl <T extends BillAbstractHeadBean> extends MasterSlaveComponent<T>
																								implements BillCommonService {

	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; the
	 * 14-digit year-to-second pattern is used only by DiffDate.
	 */
	ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
	
	/**
	 * Filled on the first getstatusname call and read afterwards; it maps a status code to the
	 * action word used in messages and as the log type.
	 */
	private Map<String, String> STATUSNAME = new HashMap<String, String>();
	
	/**
	 * Resolved lazily by getOperlog from BillOperLogSrvImpl.getLog() unless setOperlog supplied
	 * one; billOperLog writes nothing while this stays null.
	 */
	private BillOperLogService operlog;
	
	/**
	 * Injected rule service that generates bill numbers in doApplyBillNoBatch.
	 */
	@Autowired
	private GlobRuleSrv globrulesrv;
	
	/**
	 * 单据号申请
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ServiceResponse applybillno(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Checks run in order (missing session, empty parameter object, missing moduleid), and
		// each returns a failure response rather than throwing.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		if (StringUtils.isEmpty((jsonparam.get("moduleid")))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "moduleid");
		}

		// The rule id is also the key of the returned JSON, so a request without ruleid gets its
		// number back under "billno".
		String ruleid = jsonparam.getString("ruleid");
		if (StringUtils.isEmpty(ruleid)) {
			ruleid = "billno";
		}
                
                // Without a count key one number is requested.
                int num = 1;
		
                if(jsonparam.containsKey("count")){
                    num = jsonparam.getInteger("count");
                }
                
                
		JSONObject json = new JSONObject();
                
                // Only a count above 1 takes the batch path and returns a list; count 3 gives a
                // three-element list, while count 0 or a negative count falls to the single path
                // and still yields one number, or null if the generator returned nothing.
                if(num > 1){
                    json.put(ruleid, doApplyBillNoBatch(session.getEnt_id()
							, ruleid
							, jsonparam.getString("moduleid")
							, jsonparam.getString("type")
							, jsonparam.getString("level"), num));
                }else{
                    json.put(ruleid, doApplyBillNo(session.getEnt_id()
							, ruleid
							, jsonparam.getString("moduleid")
							, jsonparam.getString("type")
							, jsonparam.getString("level")));
                }
		
		return ServiceResponse.buildSuccess(json);
	}
	
	
	/**
	 * Delegates to the batch method with a count of 1 and unwraps the first number, returning null
	 * for a null or empty list. REQUIRES_NEW means that, when invoked through the Spring proxy,
	 * the number is allocated in its own transaction, apart from the caller's.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public String doApplyBillNo(long ent_id, String ruleid, String moduleid, String type, String level){
            List<String> list=doApplyBillNoBatch(ent_id,ruleid,moduleid,type,level,1);
            if(list!=null&&list.size()>0){
               return list.get(0);
            }
            return null;
	}
        /**
         * Asks the rule service for num codes under ruleid, passing the module id as the MODULEID
         * field value, null as the second argument, and level; the list is returned exactly as the
         * service produced it.
         */
        @Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<String> doApplyBillNoBatch(long ent_id,String ruleid, String moduleid, String type, String level, int num){
            
            Map<String, Object> fields=new HashMap<String, Object>();
            fields.put("MODULEID", moduleid);

            List<String> billnolist = globrulesrv.doGenRuleCodeBatch(ent_id, ruleid, null, level, num,fields);

            return billnolist;
	}

	/**
	 * 单据子类重写返回 单据号获取规则ID,默认为[billno]
	 * @param billmoduleid 模块ID
	 */
	protected String getBillNoRuleID(String billmoduleid) {
		// Default used by doAdd for every module; a subclass overrides it to pick a rule per
		// module.
		return "billno";
	}

	/**
	 * 单据新增会促发单据号申请及单据操作标记记录
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
            // Only bill heads get number, date and log handling; any other bean goes straight to
            // the parent insert.
            if (bean instanceof BillAbstractHeadBean) {
                BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
                // A number is drawn only when billno is blank and a module id is present; a
                // caller-supplied billno is kept as is.
                if (StringUtils.isEmpty(bill.getBillno()) && !StringUtils.isEmpty(bill.getBillmoduleid())) {
			String ruleid = getBillNoRuleID(bill.getBillmoduleid());
			String billno = doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null);
			bill.setBillno(billno);
                        // For a Field, StringUtils.isEmpty is true only when it is null, which
                        // getBillKeyField returns when the entity has no BILL_KEY constant;
                        // otherwise the same number is written into that custom key field by
                        // reflection.
                        if (!StringUtils.isEmpty(getBillKeyField())){
                            getBillKeyField().set(bean, billno);
                        }
                }
                // billsgno falls back to billno, so a bill added without a module id and without a
                // billno gets the same blank value in both.
                if(StringUtils.isEmpty(bill.getBillsgno())){
			bill.setBillsgno(bill.getBillno());
		}
		// On creation the last modifier is the inputer, copied from the bean rather than from the
		// session.
		bill.setInputdate(new Date());
		bill.setLastmodby(bill.getInputer());
		bill.setLastmodby_name(bill.getInputer_name());

                // doAdd has no session parameter, so the session is taken from
                // ServiceRestReflect.getLocale().
                ServiceSession session = (ServiceSession) ServiceRestReflect.getLocale().get();

                // The log entry is written before the parent insert runs.
                billOperLog(session, bill, "新增", "");
            }

            // Returns whatever id the parent insert produces.
            return super.doAdd(bean, id, uniques);
	}

	/**
	 * 单据物理删除,在删除前,需进行锁表检查
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
		//  强制转换为添加需要的对象
		BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;

		//  BILL表 先更新时间戳再查询
		BillAbstractHeadBean oribill = checkBillStatus(bill);

		//	调用删除前方法,如果单据不满足删除条件,抛服务异常
		canDelete(oribill);

		//	如果没有异常,调用父类的删除方法操作
                Object rtn = super.doDelete(bean, id, keys);
                
		//	记录实体类操作日志
		log(oribill, "删除", "");

                // By this point the timestamp write and reload have run, canDelete has passed on
                // the stored copy, the parent delete has run and the log has been written with the
                // stored copy, so a failed rule stops the delete before any row is removed.
                return rtn;
	}

	/**
	 * Shared log helper for callers without a session argument; it uses the session held by
	 * ServiceRestReflect.
	 */
	public void log(BillAbstractHeadBean bill, String type, String memo) {
		ServiceSession session = (ServiceSession) ServiceRestReflect.getLocale().get();
		billOperLog(session, bill, type, memo);
	}

	/**
	 * 单据子类对于自己是否能够删除重写覆盖检查条件
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void canDelete(BillAbstractHeadBean bill) throws Exception {
		// Only a stored status of NEW ("N", any case) may be deleted; a null status also fails
		// this test and throws. Subclasses override this method to change the rule.
		if (!BillStatus.NEW.equalsIgnoreCase(bill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能删除!", bill.getBillno());
		}
	}

	/**
	 * 单据在修改时候,使用锁表方式校验当前单据修改数据是否和数据库中的一致
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
		// For bill heads the status test uses the stored copy, not the incoming bean, so a request
		// cannot pass by sending billstatus "N" itself; other beans skip the test.
		if (bean instanceof BillAbstractHeadBean) {
                    BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
			//更新时间戳锁表，和数据库中单据对比单据状态
			BillAbstractHeadBean oribill = checkBillStatus(bill);

			//	判断是否为录入状态的单据，只有录入状态才能修改单据
			if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus())) {
				// Any stored status other than "N", for example "S" after submit, blocks the edit.
				throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能修改!", oribill.getBillno());
			}

                        ServiceSession session = (ServiceSession) ServiceRestReflect.getLocale().get();

                        // The edit is logged with a null memo, before the parent update runs.
                        billOperLog(session, bill, "修改", null);
		}
		// The parent update writes the caller's key set; the status check above does not restrict
		// which columns change.
		return super.doUpdate(bean, keys, id, uniques);
	}

	/**
	 * 更新时间戳进行锁表操作，通过事务加锁查询原单据状态
	 * 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected BillAbstractHeadBean checkBillStatus(BillAbstractHeadBean bill) throws Exception {
		//因为有不同事务的老数据问题,先置时间戳锁表
		Set<String> keys = new HashSet<String>();
		// The incoming bean's ph_timestamp is set and written first, matching the row by billno,
		// and only then is the row read back.
		bill.setPh_timestamp(new Date());
		keys.add("ph_timestamp");
		// super.doUpdate is called directly so this class's own doUpdate, which calls
		// checkBillStatus, is not entered again.
		super.doUpdate(bill, keys, "billno");
		// The reload matches on ent_id and billno and takes all fields; the returned object is a
		// separate copy, and callers that need database values must use it rather than the
		// argument.
		JSONObject json = new JSONObject();
		json.put("fields", "*");
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		@SuppressWarnings("unchecked")
		T oribill = (T) doSearchOne(json, getBeanClass());
		// A billno with no matching row throws 10003 with the localized table name instead of
		// returning null.
		if (oribill == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", MessageSourceHelper.getMessage(bill.fetchAnnotationTableName(), bill.getLang()), "billno",
					bill.getBillno());
		}
		return oribill;
	}

	/**
	 * 单据审核方法,对于审核功能默认需要进行事务控制
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 审核功能不做用户数据范围过滤
		UserDataRangeSrv.setlocalisrange(false);

		// Same validation order as the other entry points: session, parameter object, then billno.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		//	是否强制审核
		boolean force = false;
		// force only changes the response text and whether doBillAudit writes a log entry.
		if (jsonparam.containsKey("force")) {
			force = jsonparam.getBoolean("force");
		}
		//	强制执行类型转换
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		bean.initUpdateMember(session);
		//	执行单据审核
		Object auditdata = doBillAudit(bean, session, force);
		//	定义返回对象
		JSONObject json = new JSONObject();
		//	非强制审核且返回待确认数据时,由调用者重新发起确认请求
		if (force || auditdata == null) {
			// doBillAudit here always returns null, so the success message is used unless a
			// subclass returns data; with force false and data present the response is still a
			// success but carries the data and a re-confirm message.
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核成功!");
		} else {
			json.put("data", auditdata);
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核不成功,需再次确认!");
		}
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 单据审核前,考虑一些默认约束条件
	 */
	protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
		// A legacy asynchronous marker in billsgno turns the status into WAIT; since doBillAudit
		// calls this after setting AUDIT, a bill in "N" with billsgno "WAITTING" is written as
		// "W", not "Y". Returning null means no extra columns.
		if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())){//处理老数据审核异步标记
			bill.setBillstatus(BillStatus.WAIT);//将老的异步的审核标记置为待审核
		}
		return null;
	}

	/**
	 * 单据审核时对于相关业务操作的执行，由子类根据自己的处理逻辑重写此方法
	 */
	protected Set<String> bizBillAudit(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// Subclass hook for audit side effects; any returned column names are added to the update
		// set, and null adds none.
		return null;
	}

	/**
	 * 审核行为执行的事务性操作
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(T bill, ServiceSession session, boolean force) throws Exception {

		//更新时间戳锁表，和数据库中单据对比单据状态
		bill = (T) checkBillStatus(bill);

		// bill now refers to the stored copy from checkBillStatus, so request fields other than
		// the keys are dropped and the hooks see database values. The list test below is
		// case-sensitive, while the other status tests ignore case.
		List<String> BillStatus_CanAudit = Arrays.asList(BillStatus.NEW, BillStatus.GENRATE);

		//	如果单据已审核，则不允许重复审核
		if (BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
			// A stored "Y" always stops a second audit.
			throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", bill.getBillno());
		}
		// Outside "N" and "M", only two cases pass: "W" with billsgno "asyncaudit", and "A". For
		// example "W" with another billsgno throws the already-audited error, and "S" fails both
		// tests and throws the not-pending error.
		if (!BillStatus_CanAudit.contains(bill.getBillstatus())) {
			//	等待异步审核的单据,只能由异步审核执行
			if (BillStatus.WAIT.equalsIgnoreCase(bill.getBillstatus()) && !"asyncaudit".equalsIgnoreCase(bill.getBillsgno())) {
				throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", bill.getBillno());
			}
			//	既不是异步审核的等待单据,也不是审批中单据,则抛出不能审核异常
			if ((!BillStatus.WAIT.equalsIgnoreCase(bill.getBillstatus()) || !"asyncaudit".equalsIgnoreCase(bill.getBillsgno()))
					&& !BillStatus.AUDITING.equalsIgnoreCase(bill.getBillstatus())) {
				throw new ServiceException("10000", "[{0}]单据不是待审核单据,不能审核!", bill.getBillno());
			}
		}

		//	在进行所有数据再次校验基础上,置状态为审核通过
		if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus_CanAudit.contains(bill.getBillstatus())) {
			// Only blank, "N" or "M" become "Y"; a passing "W" or "A" keeps its status unless a
			// hook changes it.
			bill.setBillstatus(BillStatus.AUDIT);
		}

		//	调用单据子类对审核前的内容的处理逻辑 并获取需要更新的key集合
		Set<String> keys = beforeBillAudit(bill);
		// A null hook result becomes an empty set so the fixed columns can be added.
		if (keys == null) {
			keys = new HashSet<String>();
		}

		// Business hook keys are merged only when the set is non-null and non-empty.
		Set<String> bizkeys = bizBillAudit(bill, session);
		if (!StringUtils.isEmpty(bizkeys)) {
			keys.addAll(bizkeys);
		}

		//	审核人员
		if (!StringUtils.isEmpty(bill.getAuditor()) || session == null || session.getUser_code() == null) {
		} else {
			// An auditor already on the stored bill is kept; otherwise the session user code is
			// used when present.
			bill.setAuditor(session.getUser_code());
		}
		if (!StringUtils.isEmpty(bill.getAuditor_name()) || session == null || session.getUser_name() == null) {
		} else {
			// The guard checks getUser_name but the value written is getUsercodename.
			bill.setAuditor_name(session.getUsercodename());
		}
		// The last-modifier fields mirror whoever ended up as auditor.
		bill.setAuditdate(new Date());
		bill.setLastmodby(bill.getAuditor());
		bill.setLastmodby_name(bill.getAuditor_name());

		//	审核行为需要执行状态更新
		keys.add("billstatus");
		keys.add("ph_timestamp");
		keys.add("lastmodby");
		keys.add("lastmodby_name");
		// 记录审核日志
		keys.add("auditor");
		keys.add("auditor_name");
		keys.add("auditdate");
		// The update matches the row by billno.
		super.doUpdate(bill, keys, "billno");

		//	调用单据子类,对审核后的处理逻辑
		afterBillAudit(bill);

		//	记录实体类操作日志
		if (!force) {
                    // Forced audits skip this entry: the workflow path passes force true after
                    // logging its own approval, while the third-party path passes false and gets
                    // both entries.
                    billOperLog(session, bill, "审核", "");
		}
		// Always null here; only an overriding subclass can trigger the re-confirm response in
		// billaudit.
		return null;
	}

	/**
	 * 审核过程中相关处理
	 */
	protected void afterBillAudit(BillAbstractHeadBean bill) throws Exception {
	}

	/**
	 * 重写保存方法，添加对保存的单据状态的预检验
	 */
	@Override
	public ServiceResponse save(ServiceSession session, String param) throws Exception {
		//调用子类对保存的单据状态处理
		beforeBillSave(session, param);
		//调用父类保存方法
		return super.save(session, param);
	}

	/**
	 * 保存前预处理
	 */
	protected void beforeBillSave(ServiceSession session, String param) throws Exception {
		// The body is accepted as a JSON array, as an object holding an array under the table
		// name, or as one bill object wrapped into a one-element array; for example
		// {"billno":"B1"} becomes [{"billno":"B1"}].
		JSONArray jsonarray = null;
		Object obj = JSON.parse(param);
		if ((obj instanceof JSONArray)) {
                    jsonarray = (JSONArray) obj;
		} else if ((obj instanceof JSONObject)) {
			jsonarray = ((JSONObject) obj).getJSONArray(getBeanTable());
			if (jsonarray == null) {
				jsonarray = new JSONArray();
				jsonarray.add(obj);
			}
		}

		// Any other JSON value, such as a bare string or number, leaves the array null and fails
		// with 50003.
		if (jsonarray == null) {
			throw new ServiceException("50003", "请求参数不能为空");
		}

		// Only update rows (flag "U") that carry both ph_key and billstatus are checked; inserts
		// and rows without a status pass through untouched.
		for (int i = 0; i < jsonarray.size(); i++) {
			JSONObject jsonObject = jsonarray.getJSONObject(i);
			//判断更新单据状态是否与数据库中一致，不一致则不能保存
			if ((jsonObject.containsKey("flag")) && ("U".equalsIgnoreCase(jsonObject.getString("flag"))) && (jsonObject.containsKey("ph_key"))
					&& (jsonObject.containsKey("billstatus"))) {
				// The row is looked up by ph_key alone, then the sent status must equal the stored
				// one ignoring case; sending "N" for a stored "Y" stops the save with 10000.
				String ph_key = jsonObject.getString("ph_key");
				String billstatus = jsonObject.getString("billstatus");
				JSONObject queryParam = new JSONObject();
				queryParam.put("ph_key", ph_key);
				@SuppressWarnings("unchecked")
				T oribill = (T) doSearchOne(queryParam, getBeanClass());
				if (ObjectUtils.isEmpty(oribill)) {
					// A ph_key that matches no row is reported with the bean class as the table
					// argument.
					throw new ServiceException("10003", "{0} {1} [{2}] does not exist", getBeanClass(), "ph_key", ph_key);
				} else if (!billstatus.equalsIgnoreCase(oribill.getBillstatus())) {
					throw new ServiceException("10000", "[{0}]单据状态与数据库中存在的不一致,不能保存!", oribill.getBillno());
				}
			}
		}
	}

	/**
	 * 单据取消
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 取消功能不做用户数据范围过滤
		UserDataRangeSrv.setlocalisrange(false);

		// Same checks as billaudit; the data-range filter is already off before they run.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		boolean force = false;
		if (jsonparam.containsKey("force")) {
			force = jsonparam.getBoolean("force");
		}
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		bean.initUpdateMember(session);
		Object canceldata = doBillCancel(bean, session, force);
		JSONObject json = new JSONObject();
		// doBillCancel here always returns null, so the success message is used unless a subclass
		// changes that.
		if (force || canceldata == null) {
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消成功!");
		} else {
			json.put("data", canceldata);
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消不成功,需再次确认!");
		}
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 单据取消前处理
	 */
	protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		//对于老数据,将异步生成的待审核单据直接取消
		if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) {
			// The status becomes WAIT, and because doBillCancel turns only blank or "Y" into "C",
			// a legacy bill with billsgno "WAITTING" is saved as "W" rather than "C".
			bill.setBillstatus(BillStatus.WAIT);
		}
		return null;
	}

	/**
	 * 单据取消合法性检查
	 */
	public void checkBillCancel(ServiceSession session, BillAbstractHeadBean oribill) {
		//	如果单据已取消，则不允许重复取消
		if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus())) {
			// Cancel and void share the "C" code, so a voided bill also reports as already
			// cancelled.
			throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", oribill.getBillno());
		}
		//	如果不是审核状态,则不能取消
		if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
			// Only a stored "Y" can be cancelled; the session argument is not read.
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", oribill.getBillno());
		}
	}

	/**
	 * 单据取消
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(T bill, ServiceSession session, boolean force) throws Exception {
		//	在系统中更新时间戳,即可更新状态并行为增加锁表约束
		bill = (T) checkBillStatus(bill);

		//	合法性检验
		checkBillCancel(session, bill);

		//	调用子类对取消单据做一部分预处理
		Set<String> keys = beforeBillCancel(bill);

		//	调用子类对单据状态变更对应的一些业务处理逻辑
		bizBillCancel(bill, session);

		// After the hooks, a "Y" or blank status becomes "C", and any other value a hook set is
		// kept.
		if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
			bill.setBillstatus(BillStatus.CANCEL);
		}

		// An existing canceler is kept; otherwise the session user code is used when the session
		// and code are present.
		if (StringUtils.isEmpty(bill.getCanceler()) && session != null && session.getUser_code() != null) {
			bill.setCanceler(session.getUser_code());
		}

		if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null && session.getUser_name() != null) {
			// The display name has the form "[code]name", for example "[u01]user".
			bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());
		}
		bill.setCanceldate(new Date());
		bill.setLastmodby(bill.getCanceler());
		bill.setLastmodby_name(bill.getCanceler_name());
		// Hook keys plus the seven fixed cancel columns form the update set.
		if (keys == null) {
			keys = new HashSet<String>();
		}
		keys.add("billstatus");
		keys.add("ph_timestamp");
		keys.add("lastmodby");
		keys.add("lastmodby_name");
		// 记录取消日志
		keys.add("canceler");
		keys.add("canceler_name");
		keys.add("canceldate");
		// The update matches the stored copy by billno; the log follows, then the after hook.
		super.doUpdate(bill, keys, "billno");

		//记录实体类操作日志
		billOperLog(session, bill, "取消", "");

		//	调用子类对取消单据做后处理
		afterBillCancel(bill);
		// Always null here, so billcancel reports success.
		return null;
	}

	/**
	 * 单据取消时的业务处理，由子类重写
	 */
	protected void bizBillCancel(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// Subclass hook for cancel side effects; it cannot add columns to the update set.
		return;
	}

	/**
	 * Runs after the update and the log, inside the same method call.
	 */
	protected void afterBillCancel(BillAbstractHeadBean bill) throws Exception {
		return;
	}

	/**
	 * 单据作废接口
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billvoid(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Same validation order as the other entry points; no data-range switch is made here.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		boolean force = false;
		if (jsonparam.containsKey("force")) {
			force = jsonparam.getBoolean("force");
		}
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		bean.initUpdateMember(session);
		Object voiddata = doBillVoid(bean, session, force);
		JSONObject json = new JSONObject();
		// doBillVoid here always returns null, so the success message is used.
		if (force || voiddata == null) {
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废成功!");
		} else {
			json.put("data", voiddata);
			json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废不成功,需再次确认!");
		}
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 更新单据状态为作废状态,此时业务单据可能已经被更新
	 * 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillVoid(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		//	在系统中更新时间戳,即可更新状态并行为增加锁表约束
		BillAbstractHeadBean oribill = checkBillStatus(bill);

		//	如果单据状态不是已审核，不能作废
		if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus())) {
			// A stored "C" from either cancel or void blocks the void.
			throw new ServiceException("10000", "[{0}]单据已作废,不能重复作废!", oribill.getBillno());
		}
		// Only a stored "Y" can be voided.
		if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能作废!", oribill.getBillno());
		}
		// The stored module id is copied so the hooks and the log see it even when the request
		// omitted it.
		bill.setBillmoduleid(oribill.getBillmoduleid());
		//	清空单据状态,由作废预处理决定
		bill.setBillstatus(null);

		//	调用子类对作废单据做预处理
		Set<String> keys = beforeBillVoid(bill);

		// The status was cleared just before the hook, so it ends as "C" unless beforeBillVoid set
		// another value; a request with billsgno "WAITTING" is saved as "W".
		if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
			bill.setBillstatus(BillStatus.CANCEL);
		}

		// Unlike cancel, only the session is checked here, so a null user code is written as the
		// canceler.
		if (StringUtils.isEmpty(bill.getCanceler()) && session != null) {
			bill.setCanceler(session.getUser_code());
		}
		// The name has the "[code]name" form even when either part is null.
		if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null) {
			bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());
		}
		bill.setCanceldate(new Date());
		bill.setLastmodby(bill.getCanceler());
		bill.setLastmodby_name(bill.getCanceler_name());
		// Hook keys plus the seven fixed columns are written by billno.
		if (keys == null) {
			keys = new HashSet<String>();
		}
		keys.add("billstatus");
		keys.add("ph_timestamp");
		keys.add("lastmodby");
		keys.add("lastmodby_name");
		// 记录作废日志
		keys.add("canceler");
		keys.add("canceler_name");
		keys.add("canceldate");
		super.doUpdate(bill, keys, "billno");

		//	记录实体类操作日志
		billOperLog(session, bill, "作废", "");
		// Always null; no after hook runs for void.
		return null;
	}

	/**
	 * 单据作废预处理，子类重写该方法返回需要更新的字段
	 * 
	 */
	protected Set<String> beforeBillVoid(BillAbstractHeadBean bill) throws Exception {
		//对于老数据,将异步生成的待审核单据直接作废
		if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) {
			// billsgno here is the request's value, since doBillVoid does not replace the bean
			// with the stored copy.
			bill.setBillstatus(BillStatus.WAIT);
		}
		return null;
	}

	//公共方法
	@Override
	protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {
		// Rewrites mktid and chid filters into filters on the detail tables, but only when the
		// entity declares billmktdetail or billchanneldetail fields; otherwise the keys pass to
		// the parent query unchanged.
		if ((jsonparam != null) && ((!StringUtils.isEmpty(jsonparam.getString("mktid"))) || (!StringUtils.isEmpty(jsonparam.getString("chid"))))) {
			//	查询对象 单据门店明细
			Field mktfld = AbstractEntityBean.fetchDeclaredField(objClass, "billmktdetail");
			//	查询对象 单据渠道明细
			Field chlfld = AbstractEntityBean.fetchDeclaredField(objClass, "billchanneldetail");
			if ((mktfld != null) && (!StringUtils.isEmpty(jsonparam.get("mktid")))) {
				Object mktobj = jsonparam.get("mktid");
				// The plain key is removed so that only the detail-table form reaches the parent
				// query.
				jsonparam.remove("mktid");
				// A JSON object is passed through as the detail filter; any other value v becomes
				// {"$in": "v,%"}, so mktid "M01" becomes billmktdetail:mktid = {"$in":"M01,%"}.
				if (mktobj instanceof JSONObject) {
					jsonparam.put("billmktdetail:mktid", mktobj);
				} else {
					JSONObject json = new JSONObject();
					json.put("$in", mktobj + ",%");
					jsonparam.put("billmktdetail:mktid", json);
				}
			}

			if ((chlfld != null) && (!StringUtils.isEmpty(jsonparam.get("chid")))) {
				Object chlobj = jsonparam.get("chid");
				jsonparam.remove("chid");
				// The channel filter is rewritten the same way, e.g. chid "C1" becomes
				// {"$in":"C1,%"}.
				if (chlobj instanceof JSONObject) {
					jsonparam.put("billchanneldetail:chid", chlobj);
				} else {
					JSONObject json = new JSONObject();
					json.put("$in", chlobj + ",%");
					jsonparam.put("billchanneldetail:chid", json);
				}
			}
		}
		// The parent query runs with the rewritten parameters; jsonparam is modified in place.
		return super.doGet(jsonparam, objClass, total);
	}

	/**
	 * Looked up on first use and cached in the field; it may still be null, which turns logging
	 * off.
	 */
	public BillOperLogService getOperlog() {
		if(operlog == null){
			operlog = BillOperLogSrvImpl.getLog();
		}
		return operlog;
	}

	/**
	 * Replaces the log service, including the cached one.
	 */
	public void setOperlog(BillOperLogService operlog) {
		this.operlog = operlog;
	}

	/**
	 * 获取自定义单据主键字段bean变量
	 * @return 实体类自定义单据主键字段变量，默认不存在
	 */
	protected Field getBillKeyField() throws IllegalArgumentException, IllegalAccessException {
            //判断有没有自定单据号
            if(!StringUtils.isEmpty(getBillKey())){
                // Resolves the entity field whose name is the BILL_KEY value, for example a
                // BILL_KEY of "orderno" gives the orderno field.
                Field idfld = AbstractEntityBean.fetchDeclaredField(getBeanClass(), getBillKey());
                return idfld;
            }
            return null;
	}
	/**
	 * 获取自定义单据主键字段
	 * @return 实体类自定义单据主键字段名称，默认不存在
	 */
	protected String getBillKey() throws IllegalArgumentException, IllegalAccessException {
            // Uses the service's own bean class.
            return getBillKey(null);
	}
	/**
	 * 获取自定义单据主键字段
	 * @return 实体类自定义单据主键字段名称，默认不存在
	 */
	protected String getBillKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
                // Reads a BILL_KEY field from the given class, or the bean class when null;
                // fld.get(null) only works for a static field, so BILL_KEY must be a static
                // String.
                Field fld = AbstractEntityBean.fetchDeclaredField((cl==null?getBeanClass():cl), "BILL_KEY");
                if(fld==null)
                    return null;
                return (String) fld.get(null);
	}

	/**
	 * 单据提交
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Same validation order as the other entry points.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		//	强制执行类型转换
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		// A non-empty cc value is cast to List, so it must arrive as a JSON array; the bean is
		// parsed but not reloaded here, since dobillsubmit does that.
		dobillsubmit(bean, session, StringUtils.isEmpty(jsonparam.get("cc"))?null:(List<String>) jsonparam.get("cc"));
		JSONObject json = new JSONObject();
		// dobillsubmit returns null, and any rule failure arrives as an exception instead of this
		// message.
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据提交成功!");
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * Source tags read from an entity's billsource field; APP changes how the workflow unit and
	 * the notification target are chosen, and a missing value counts as MSS.
	 */
	public interface BillSource{
		String APP = "APP";
		String MSS = "MSS";
	}
	/**
	 * Single-letter status codes stored in billstatus; most comparisons in this class ignore case.
	 */
	public interface BillStatus{
		String NEW = "N";
		String GENRATE = "M";
		String AUDIT = "Y";
		String CANCEL = "C";
		String WAIT = "W";  //  等待异步审核的单据
		String EXEC = "T"; //审核是否进行中,或者不需要异步执行单据的整个审核执行过程中的状态标识
		String AUDITING = "A";
		String SUBMIT = "S";
		String REJECT = "R";
		String ERR = "E";
		String PAY = "P";
		String ADDTASK = "J";
		String EFFECT = "X";
	}

	/**
	 * Third-party approval: "A" equals AUDITING, and billislast decides whether the final audit
	 * runs; no BpmService call is made on this path.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billapproveforthird(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0}为空", "", "billno");
		}
		//强制类型转换
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		dobillthirdbpmexec(bean,"A",session,jsonparam.getString("billislast"));
		JSONObject jsonrtn = new JSONObject();
		jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] 审核成功!");
		return ServiceResponse.buildSuccess(jsonrtn);
	}

	/**
	 * billisworkflow has the form "flag|key": the flag must be "Y", and a key part replaces the
	 * default "BPM" + module id. "Y|PK" gives "PK", "Y" gives "BPM" + module id, and "N|PK" or a
	 * missing setting throws.
	 */
	public String getprocessdefkey(ServiceSession session , BillAbstractHeadBean bill) throws Exception {
		Map<String,Object> bpmconfig =  getModuleBpmConfig(session,bill);
		String processdefkey = "BPM"+bill.getBillmoduleid();
		if (!StringUtils.isEmpty(bpmconfig) && !StringUtils.isEmpty(bpmconfig.get("billisworkflow"))){
			String[] s = bpmconfig.get("billisworkflow").toString().split("\\|");
			if (StringUtils.isEmpty(s) || s.length == 0 || StringUtils.isEmpty(s[0]) || !"Y".equals(s[0])){ //单据未启动工作流
				throw new ServiceException("10000", "[{0}]模块未启用审批流，请检查!", bill.getBillmoduleid());
			}
			if(s.length>1){
				processdefkey = s[1];
			}
		}else{
			throw new ServiceException("10000", "[{0}]模块未启用审批流，请检查!", bill.getBillmoduleid());
		}
		return processdefkey;
	}

	/**
	 * Calls the remote service calnotor.uiconfig.search with moduleCode and returns the first
	 * entry of its uiconfig array; an empty array makes get(0) throw.
	 */
	public Map<String,Object> getModuleBpmConfig(ServiceSession session,BillAbstractHeadBean bill) throws Exception {
		JSONObject param = new JSONObject();
		param.put("moduleCode",bill.getBillmoduleid());
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,"calnotor.uiconfig.search",param.toString());
		JSONObject rtnjson  = (JSONObject)resp.getData();
		return (JSONObject) rtnjson.getJSONArray("uiconfig").get(0);
	}

	//获取流程变量
	public JSONObject getbpmvariable(BillAbstractHeadBean bill,ServiceSession session){
		// The bill's fields as plain JSON plus the session role code form the workflow variables.
		JSONObject obj = (JSONObject) Utils.toNormalJSONObject(bill);
		obj.put("rolecode",session.getRolecode());
		return obj;
	}

	//获取muid
	public Object getmuid(BillAbstractHeadBean bill,ServiceSession session){
		// Reads the entity's muid field by reflection; if that throws for any reason, the session
		// department code is used and the stack trace is printed.
		Object muid = null;
		try {
			muid = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "muid").get(bill);
		} catch (Exception e) {
			muid = session.getDeptcode();
			e.printStackTrace();
		}
		return muid;
	}

	/**
	 * Mutates the bill: its status is set to billstatus first, so any later update that includes
	 * billstatus writes this value.
	 */
	public Map<String,Object> getbpminfo(BillAbstractHeadBean bill,ServiceSession session,boolean getvariable,String billstatus) throws Exception {
		bill.setBillstatus(billstatus);
		Map<String,Object> rtn = new HashMap<String,Object>();
		String processdefkey = getprocessdefkey(session,bill);
		rtn.put("processdefkey",processdefkey);
		rtn.put("billid",bill.getBillno());
		rtn.put("billno",bill.getBillno());
		rtn.put("userid",session.getUser_code());
		Object muid = null;
		// Approval and rejection take the unit from the acting user's department; otherwise an
		// APP-sourced bill uses its own muid and anything else uses the department.
		if (billstatus.equalsIgnoreCase(BillStatus.AUDITING) || billstatus.equalsIgnoreCase(BillStatus.REJECT)){
			muid = session.getDeptcode();
		}else{
			Object billsource = null;
			try{
				// A null or unreadable billsource counts as MSS.
				billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill)==null?"MSS":
												AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill);
			}catch (Exception e){
				billsource = "MSS";
			}
			if(billsource.toString().equalsIgnoreCase(BillSource.APP)){
				muid = getmuid(bill, session);
			}else{
				muid = session.getDeptcode();
			}
		}
		rtn.put("unitcode",muid);
		rtn.put("positionid",session.getPostid());
		rtn.put("billimoduleid",bill.getBillmoduleid());
		// The workflow parameters are printed to standard output on every call.
		System.out.println("审批流参数:"+rtn.toString());
		// The bill's status was set at the top, so the variables already reflect billstatus.
		if (getvariable){
			JSONObject info = getbpmvariable(bill,session);
			info.put("billstatus",billstatus);
			rtn.put("variable",getbpmvariable(bill,session));
		}
		return rtn;
	}

	/**
	 * Submits a bill to the workflow. The stored status must equal the module's billwfstartflag,
	 * with "N" when that is empty, and after the workflow call the stored copy is written back
	 * with status "S".
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Object dobillsubmit (BillAbstractHeadBean bill,ServiceSession session,List<String> cc) throws Exception {
		//保存公共部分 如制单人和最近操作信息等
		bill.initUpdateMember(session);
		//	在系统中更新时间戳,即可更新状态并行为增加锁表约束
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		Map<String,Object> bpmconfig =  getModuleBpmConfig(session,oribill);
		// With billwfstartflag empty the stored status must be "N"; a stored "S" gets the
		// repeat-submit error, and a stored "Y" gets the not-unsubmitted error.
		String status = StringUtils.isEmpty(bpmconfig.get("billwfstartflag"))?"N":bpmconfig.get("billwfstartflag").toString();
		//	如果单据状态不是录入状态，不能提交
		if (BillStatus.SUBMIT.equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据提交,不能重复提交!", oribill.getBillno());
		}
		if (!status.equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据不是未提交状态,不能提交!", oribill.getBillno());
		}
		// bill is updated only for the log; the row written below is oribill.
		bill.setBillmoduleid(oribill.getBillmoduleid());
		//	单据状态置为提交
		bill.setBillstatus(BillStatus.SUBMIT);
		// The last modifier comes from session.getUser_code() and the stored inputer through
		// Utils.nvl; the name uses the "[code]name" form.
		bill.setLastmodby(Utils.nvl(session.getUser_code(),oribill.getInputer()));
		bill.setLastmodby_name("["+Utils.nvl(session.getUser_code(),oribill.getInputer())+"]"+Utils.nvl(session.getUser_name(),oribill.getInputer_name()));
		//    调用子类对提交单据做预处理
		Set<String> keys = beforeBillsubmit(session, oribill);
		//提交工作流 启动工作流
		Map<String,Object> bpminfo = getbpminfo(oribill, session,true,BillStatus.SUBMIT);
		// getbpminfo has just set oribill's status to "S", which is the value the update below
		// writes; cc is forwarded only when non-empty.
		if (!StringUtils.isEmpty(cc) && cc.size()>0){
			bpminfo.put("cc",cc);//将抄送人转给工作流用来做提交人自行抄送的
		}
		// The workflow submit happens before the database update, so an exception here leaves the
		// stored row untouched by this method.
		BpmService.getBpmService().submit(bpminfo);
		if (keys == null) {
			keys = new HashSet<String>();
		}
		keys.add("billstatus");
		keys.add("ph_timestamp");
		keys.add("lastmodby");
		keys.add("lastmodby_name");
		// The stored copy takes the new last-modifier values, and beforeBillsubmit's keys are
		// merged with the four fixed columns.
		oribill.setLastmodby(bill.getLastmodby());
		oribill.setLastmodby_name(bill.getLastmodby_name());
		super.doUpdate(oribill, keys, "billno");
		//记录实体类操作日志
		billOperLog(session, bill, "提交", "");
		//	调用子类对提交单据做后处理
		PostBillsubmit(session, oribill);
		// Always null; billsubmit builds its own message.
		return null;
	}

	/**
	 * session must be non-null whenever a log service exists, because its user code and name are
	 * read here.
	 */
	public void billOperLog(ServiceSession session, BillAbstractHeadBean bill, String opertype, String memo){
		if(getOperlog() != null){
			getOperlog().log(session, session.getUser_code(), session.getUsercodename(), opertype, memo, bill);
		}
	}

	//提交后处理
	public Set<String> PostBillsubmit(ServiceSession session, BillAbstractHeadBean bill){
		// Subclass hook after submit; dobillsubmit ignores its return value.
		return null;
	}

	public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill){
		// Subclass hook before submit; the column names it returns are added to the update set.
		return null;
	}

	/**
	 * Inserts through add and then submits the new row. Any non-"0" return code from add is handed
	 * back unchanged.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
		ServiceResponse sre = add(session, jsonparam.toJSONString());
		if (!(sre.getReturncode().equals("0"))){
			return sre;
		}
		JSONObject rtn = (JSONObject) sre.getData();
		// The generated id must come back as a Long under the id key; the row is then reloaded by
		// id and ent_id.
		long id = (Long)rtn.get(getIdKey());
		JSONObject json = new JSONObject();
		json.put("fields", "*");
		json.put("ent_id", session.getEnt_id());
		json.put(getIdKey(), id);
		@SuppressWarnings("unchecked")
		T oribill = (T) doSearchOne(json, getBeanClass());
		// If submitting fails, the new row is removed through this class's doDelete, so
		// canDelete's "N"-only rule applies, and a 10000 failure carrying the exception message is
		// returned.
		try {
			dobillsubmit(oribill, session,StringUtils.isEmpty(jsonparam.get("cc"))?null:(List<String>) jsonparam.get("cc"));
		}catch (Exception e){
			doDelete(oribill, "ph_key");
			return  ServiceResponse.buildFailure(session,"10000","提交审批错误:{0}",e.getMessage());
		}
		JSONObject jsonrtn = new JSONObject();
		jsonrtn.put(getIdKey(), id);
		jsonrtn.put("billno", oribill.getBillno());
		jsonrtn.put("msg", "单据提交成功!");
		return ServiceResponse.buildSuccess(jsonrtn);
	}

	/**
	 * Approval passes "A" to the shared workflow handler.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billapproval(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billbpmexec(session,jsonparam,BillStatus.AUDITING);
	}

	/**
	 * Rejection passes "R".
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billreject(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billbpmexec(session,jsonparam,BillStatus.REJECT);
	}

	/**
	 * Repeal passes "N", which later resets the stored status to the module's start flag.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billrepeal(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billbpmexec(session,jsonparam,BillStatus.NEW);
	}
	/**
	 * Validates, parses the bean and runs dobillbpmexec with the request's comment and taskid; the
	 * message uses the action word, for example "R" gives "驳回".
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse billbpmexec(ServiceSession session, JSONObject jsonparam,String billstatus) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		//强制类型转换
		T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
		dobillbpmexec(bean,jsonparam.getString("comment"),jsonparam.getString("taskid"),billstatus,session,jsonparam);
		JSONObject jsonrtn = new JSONObject();
		jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] "+getstatusname(billstatus)+"成功!");
		return ServiceResponse.buildSuccess(jsonrtn);
	}

	/**
	 * Five codes get names; any other code, such as "Y", returns null.
	 */
	public String getstatusname(String billstatus){
		if (STATUSNAME.size()<=0){
			STATUSNAME.put(BillStatus.NEW,"撤销");
			STATUSNAME.put(BillStatus.AUDITING,"审批");
			STATUSNAME.put(BillStatus.SUBMIT,"提交");
			STATUSNAME.put(BillStatus.REJECT,"驳回");
			STATUSNAME.put(BillStatus.ADDTASK,"加签");
		}
		return STATUSNAME.get(billstatus);
	}
	/**
	 * Loads the bill by billno and ent_id and returns the workflow's task response unchanged; a
	 * missing bill throws instead of returning a failure.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse gettask(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		JSONObject json = new JSONObject();
		json.put("fields", "*");
		json.put("ent_id", session.getEnt_id());
		json.put("billno", jsonparam.get("billno"));
		T oribill = null;
		oribill = (T) doSearchOne(json, getBeanClass());
		if (oribill == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", getBeanTable(), "billno", jsonparam.get("billno"));
		}
		// getbpminfo re-sets the bill's current status, so its status is unchanged.
		Map<String,Object> bpmdata = getbpminfo(oribill,session,true,oribill.getBillstatus());
		ServiceResponse resp = BpmService.getBpmService().gettask(bpmdata);
		return resp;
	}

	/**
	 * Applies a workflow action to a bill reloaded from the database. The requested billstatus is
	 * both the BpmService call to make and, through getbpminfo, the status written back.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Object dobillbpmexec(T bill,String comment,String taskid,String billstatus,ServiceSession session,JSONObject jsonparam) throws Exception {
		//保存公共部分 如制单人和最近操作信息等
		bill.initUpdateMember(session);
		String name = getstatusname(billstatus);
		//更新时间戳锁表，和数据库中单据对比单据状态
		bill = (T) checkBillStatus(bill);
		// The stored status must be "S", "A" or "R"; a rejected bill allows only repeal, so stored
		// "R" with approval "A" throws, and stored "R" with repeal "N" passes.
		if(!bill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) && !bill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) && !bill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)){
			throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", bill.getBillno(),name);
		}
		if(bill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW)){
			throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", bill.getBillno(),name);
		}

		// Same "[code]name" last-modifier rule as submit.
		bill.setLastmodby(Utils.nvl(session.getUser_code(),bill.getInputer()));
		bill.setLastmodby_name("["+Utils.nvl(session.getUser_code(),bill.getInputer())+"]"+Utils.nvl(session.getUser_name(),bill.getInputer_name()));
		Set<String> keys = null;
		//驳回、加签、审批需要获取业务信息在此之上做处理
		Map<String,Object> bpminfo = null;
		// getbpminfo sets the bill's status to the requested code, so approval writes "A", reject
		// "R", repeal "N" and add-task "J" unless changed below.
		bpminfo = getbpminfo(bill, session,true,billstatus);
		bpminfo.put("comment",comment);
		// Add-task and copy-to data are forwarded only when present in the request.
		if (!StringUtils.isEmpty(jsonparam.get("addTaskInfo"))){  //加签
			bpminfo.put("addTaskInfo", jsonparam.get("addTaskInfo"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("cc"))){  //抄送
			bpminfo.put("cc", jsonparam.get("cc"));
		}
		ServiceResponse resp = null;
		// Only approval and reject keep the response; reject notifies the inputer at once, while
		// repeal and add-task ignore the result.
		if(billstatus.equalsIgnoreCase(BillStatus.AUDITING) ){
			resp = BpmService.getBpmService().approval(bpminfo);
		}else if(billstatus.equalsIgnoreCase(BillStatus.REJECT)){
			resp = BpmService.getBpmService().reject(bpminfo);
			notification(bill,billstatus);
		}else if(billstatus.equalsIgnoreCase(BillStatus.NEW)){//撤销
			BpmService.getBpmService().repeal(bpminfo);
		}else if(billstatus.equalsIgnoreCase(BillStatus.ADDTASK)){ //加签
			BpmService.getBpmService().addtask(bpminfo);
		}
		//可能审批中状态
		// 审批流逻辑
		if (!StringUtils.isEmpty(resp) && !StringUtils.isEmpty(resp.getData())){
			JSONObject json = JSONObject.parseObject(resp.getData().toString());
			if (!StringUtils.isEmpty(json) && !StringUtils.isEmpty(json.get("ismulti")) && "Y".equals(json.getString("ismulti"))){ // 多人审批
				bill.setBillstatus(json.getString("billstatus"));//修改单据状态为审批中
			}
		}
		//	审核行为需要执行状态更新
		if(billstatus.equalsIgnoreCase(BillStatus.ADDTASK)){
			bill.setBillstatus(BillStatus.AUDITING);
		}
		// keys is still null here, so the set holds just the four fixed columns.
		if (keys == null) {
			keys = new HashSet<String>();
		}
		keys.add("billstatus");
		keys.add("ph_timestamp");
		keys.add("lastmodby");
		keys.add("lastmodby_name");
		// Writes the chosen status by billno before the log entry.
		super.doUpdate(bill, keys, "billno");
		//记录实体类操作日志
		billOperLog(session, bill, name, comment);
		
		// On the last approval step (islast "Y"), the status is reset to the start flag and a
		// forced audit runs; doBillAudit accepts only certain statuses, such as "N", and then sets
		// "Y", after which the inputer is notified.
		if(billstatus.equalsIgnoreCase(BillStatus.AUDITING)){
                    if (!StringUtils.isEmpty(resp) && !StringUtils.isEmpty(resp.getData()) ){
                        JSONObject json = JSONObject.parseObject(resp.getData().toString());
                        String islast = json.getString("islast");
                        if(islast.equals("Y")){
                            //保存时 默认会去更新原单据状态 此处若不做状态重置 即还原成原始状态
                            doReturnStatus(session, bill);
                            doBillAudit(bill, session, true);
                            notification(bill,billstatus);
                        }
                    }
		}
                else if(billstatus.equalsIgnoreCase(BillStatus.NEW)){
                            //保存时 默认会去更新原单据状态 此处若不做状态重置 即还原成原始状态
                            doReturnStatus(session, bill);
                }
		// Repeal has already reset the stored status to the start flag; always null.
		return null;
	}

	/**
	 * Writes only billstatus, set to the module's billwfstartflag or "N" when it is empty; this
	 * makes a remote configuration call on every use.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void doReturnStatus(ServiceSession session ,BillAbstractHeadBean bill ) throws Exception {
		Set<String> keys = new HashSet<String>();
		keys.add("billstatus");
		Map<String,Object> bpmConfig = getModuleBpmConfig(session,bill);
		String status = StringUtils.isEmpty(bpmConfig.get("billwfstartflag"))?"N":bpmConfig.get("billwfstartflag").toString();
		bill.setBillstatus(status);
		super.doUpdate(bill, keys, "billno");
	}

	// 单据状态变更工作流
		@Transactional(propagation = Propagation.REQUIRED)
		public Object dobillthirdbpmexec(T bill,String billstatus,ServiceSession session,String lastflag) throws Exception {
			//保存公共部分 如制单人和最近操作信息等
			bill.initUpdateMember(session);
			// Third-party variant: it checks the same status rules on the reloaded copy, but
			// writes the incoming bean with billstatus set directly and makes no BpmService call.
			String name = getstatusname(billstatus);
			//更新时间戳锁表，和数据库中单据对比单据状态
			BillAbstractHeadBean oribill = checkBillStatus(bill);
			// Allowed stored statuses are "S", "A" and "R", and "R" allows only "N".
			if(!oribill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) && 
					!oribill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) && 
					!oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)){
				throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", oribill.getBillno(),name);
			}
			if(oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW)){
				throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", oribill.getBillno(),name);
			}
			// The stored module id is copied so that doReturnStatus looks up the right module
			// configuration.
			bill.setBillmoduleid(oribill.getBillmoduleid());
			//	审核行为需要执行状态更新
			bill.setBillstatus(billstatus);
			// Same "[code]name" last-modifier rule as the other workflow actions.
			bill.setLastmodby(Utils.nvl(session.getUser_code(),oribill.getInputer()));
			bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(),oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(),oribill.getInputer_name()));
			// The set always starts empty here and gets the four fixed columns.
			Set<String> keys = null;
			if (keys == null) {
				keys = new HashSet<String>();
			}
			keys.add("billstatus");
			keys.add("ph_timestamp");
			keys.add("lastmodby");
			keys.add("lastmodby_name");
			// The update matches by billno; the log entry follows with a null memo.
			super.doUpdate(bill, keys, "billno");
			//记录实体类操作日志
			billOperLog(session, bill, name, null);
			// With "A" and a last flag of "Y", the status is reset and a non-forced audit runs,
			// which writes its own audit log entry as well.
			if(billstatus.equalsIgnoreCase(BillStatus.AUDITING) && "Y".equalsIgnoreCase(lastflag)){
				doReturnStatus(session, bill);
				doBillAudit(bill, session, false);
			}
			// Always null; the caller builds the message.
			return null;
		}

	/**
	 * Sends a notice only for approval "A" and rejection "R"; other codes return at once. A null
	 * or unreadable billsource counts as MSS.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void notification(BillAbstractHeadBean bill,String billstatus){
		Object billsource = null;
		try{
			billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill)==null?"MSS":
											AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill).toString();
		}catch (Exception e){
			billsource = "MSS";
		}
		String userid = null;
		String postid = null;
		String title = null;
		String notiinfo = null;
		String Notitype = null;
		if(billstatus.equalsIgnoreCase(BillStatus.AUDITING)){
			title = "单据审批提醒";
			notiinfo = "单号【"+bill.getBillno()+"】已审批通过";
			Notitype = "单据审批提醒";
		}else if(billstatus.equalsIgnoreCase(BillStatus.REJECT)){
			title = "单据审批提醒";
			notiinfo = "单号【"+bill.getBillno()+"】已被驳回";
			Notitype = "单据审批提醒";
		}else {return;}
		// APP bills address the user in the sbid field, falling back to the inputer when reading
		// it throws, and use postid "99999999"; other bills address the inputer with postid "0".
		if(!StringUtils.isEmpty(billsource) && "APP".equalsIgnoreCase(billsource.toString())){
			try{
				userid = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "sbid").get(bill).toString();
			}catch(Exception e){
				userid = bill.getInputer();
			}
			postid = "99999999";
		}else{
			userid = bill.getInputer();
			postid = "0";
		}
		// The notice row is built from the bill's module id and billno.
		insertnotification(postid,userid,bill.getBillmoduleid(),bill.getBillno(),notiinfo,title,Notitype);
	}

	/**
	 * Inserts through the mapped statement insert_notification; any exception is printed and
	 * swallowed, so a failed notice does not stop the caller.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertnotification(String postid,String userid,String moduleid,String billno,String notiinfo,String title,String Notitype){
		FMybatisTemplate storage = null;
		try {
			storage = getStorageOperations(FMybatisTemplate.class);
			Map<String,String> map=new HashMap<String,String>();
			map.put("postid", postid);
			map.put("userid", userid);
			map.put("moduleid", moduleid);
			map.put("billno", billno);
			map.put("notiinfo", notiinfo);
			map.put("title", title);
			map.put("notitype", Notitype);
			storage.getSqlSessionTemplate().insert("insert_notification",map);
		}catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Single-record read that needs a non-empty id key or master-slave key; the ignorefilter
	 * option, default "N", is removed from the query parameters before searching.
	 */
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null){
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String ignorefilter = getParamWithCheck(jsonparam,"ignorefilter",false,"N");
			if (jsonparam.containsKey("ignorefilter")){
				jsonparam.remove("ignorefilter");
			}
			String idkey = getIdKey();
			String table = getBeanTable();
			String masterkey = getMasterSlaveKey();
			if (((jsonparam.containsKey(idkey)) && (!StringUtils.isEmpty(jsonparam.get(idkey)))) || 
					((jsonparam.containsKey(masterkey)) && (!StringUtils.isEmpty(jsonparam.get(masterkey))))) {
				// The session's ent_id is forced into the query, replacing any value sent.
				jsonparam.put("ent_id", Long.valueOf(session.getEnt_id()));
				Object obj = null;
				// Without a fields list the full bean is returned; with one, a map of the chosen
				// fields.
				if (StringUtils.isEmpty(jsonparam.get("fields"))){
					obj = doSearchOne(jsonparam, getBeanClass());
				}else{
					obj = doSearchOneForMap(jsonparam, getBeanClass());
				}
				if (obj == null) {
					return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", new Object[] { table, idkey, jsonparam.getLong(idkey) });
				}
				// The result goes through filter unless ignorefilter was something other than "N".
				if ("N".equals(ignorefilter)){
					obj = filter(obj, getBeanClass());
				}
				JSONObject respdata = new JSONObject();
				respdata.put(table, obj);
				return ServiceResponse.buildSuccess(respdata);
			}

			// Neither key present gives failure 50004.
			return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", new Object[] { table, idkey });
		} catch (ServiceException ex) {
			// Only ServiceException becomes a failure response; other exceptions propagate.
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * The workflow service looks the bill up by billid, so billno is copied there; billno must be
	 * a String for the cast.
	 */
	public ServiceResponse getBillSubmitter (ServiceSession session, JSONObject jsonparam) throws Exception{
		jsonparam.put("billid",(String)jsonparam.get("billno"));
		return BpmService.getBpmService().getsubmitter(jsonparam);
	}

	//计算两个日期相隔的总秒数
	public double DiffDate(String curdate,String comparedate) throws ParseException {
		// Both strings are parsed with the yyyyMMddHHmmss pattern; the millisecond difference
		// divided by 1000 gives whole seconds as a double. Times one minute thirty seconds apart
		// give 90.0, and a curdate earlier than comparedate gives a negative value.
		long s=0;
		Date now = null;
		Date date = null;
		now = sdf.get().parse(curdate);
		date = sdf.get().parse(comparedate);
		long l=now.getTime()-date.getTime();
		s=l/1000;
		return s;
	}

	/**
	 * A billid in the request is copied into billno before the audit log is fetched.
	 */
	@Override
	public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (!StringUtils.isEmpty(jsonparam.get("billid"))){
			jsonparam.put("billno",(String)jsonparam.get("billid"));
		}
		return BpmService.getBpmService().auditlog(jsonparam);
	}

	/**
	 * Passes the parameters straight to the workflow process list.
	 */
	@Override
	public ServiceResponse getProcessList(ServiceSession session, JSONObject jsonparam) throws Exception {
		return BpmService.getBpmService().processList(jsonparam);
	}

	/**
	 * Passes straight to the workflow user list.
	 */
	@Override
	public ServiceResponse getUserList(ServiceSession session, JSONObject jsonparam) throws Exception {
		return BpmService.getBpmService().getuserlist(jsonparam);
	}

	/**
	 * Passes straight to the workflow group list.
	 */
	@Override
	public ServiceResponse getUserGroupList(ServiceSession session, JSONObject jsonparam) throws Exception {
		return BpmService.getBpmService().getgrouplist(jsonparam);
	}

	/**
	 * Add-task "J" uses the shared handler, so the stored status must be "S" or "A", and the bill
	 * ends in "A".
	 */
	@Override
	public ServiceResponse billaddtask(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billbpmexec(session, jsonparam, BillStatus.ADDTASK);
	}
}
