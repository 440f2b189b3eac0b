/*
 * Provides shared bill handling on top of a master/slave entity component: bill numbering, guarded
 * add/update/delete, audit, cancel, void, workflow submit/approve/reject/repeal, notices, lookup
 * and export. Bill numbers come from a rule row in globrule and a per-prefix counter row in
 * globruledet. Most status changes follow one sequence: checkBillStatus touches the stored row and
 * reloads it, the stored status is checked, the incoming bean gets its new status and operator
 * fields, super.doUpdate writes the columns named in a key set keyed by billno, and an
 * operation-log entry is added. Workflow actions also build a map with getbpminfo and call
 * BpmService before the local update. Protected before-hooks may change the status or return extra
 * columns to write.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.bpm.BpmService;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 单据服务实现类
 **/
public class BillCommonServiceImpl<T extends BillAbstractHeadBean> extends MasterSlaveComponent<T> implements BillCommonService {

    /**
     * Each thread gets its own yyyyMMddHHmmss formatter because SimpleDateFormat keeps mutable
     * parse state and cannot be shared across threads; DiffDate is the reader.
     */
    ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));//设置日期格式

    /**
     * Status code to action label map, filled lazily by getstatusname and used by the workflow
     * paths for response messages and log labels.
     */
    private Map<String, String> STATUSNAME = new HashMap<String, String>();

    /**
     * 单据状态描述接口
     */
    public interface BillStatus {
        String NEW = "N";    //未审核
        String AUDIT = "Y";  //已审核
        String CANCEL = "C"; //已取消
        String WAIT = "W";   //待审核
        String EXEC = "T";   //审核中
        /**
         * A is the in-approval code: billapproval sends it, dobillbpmexec and dobillthirdbpmexec
         * accept it as a stored state, and doBillAudit accepts it as a starting state.
         */
        String AUDITING = "A";//审核中
        String SUBMIT = "S";  //提交
        String REJECT = "R";//驳回
        String ERR = "E";   //错误
        String CANCELERR = "U"; //取消错误
    }

    /**
     * 单据来源描述接口
     */
    public interface BillSource {
        /**
         * Compared with the bill's optional billsource field in getbpminfo; a missing field, a
         * null value or a read failure is treated as MSS.
         */
        String APP = "APP";
        String MSS = "MSS";
    }

    /**
     * Operation-log service, either injected through setOperlog or taken lazily from
     * BillOperLogSrvImpl.getLog() by getOperlog; every status change writes through it.
     */
    private BillOperLogService operlog;

    /**
     * 描述：申请单据号
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ServiceResponse applybillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The public endpoints use the same guard order: 50001 for a null session, 50003 for an
        // empty parameter object, then 50000 naming the missing required key.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("moduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "moduleid");
        }
        // With no ruleid the default rule "billno" is used, and the response stores the numbers
        // under that same rule id.
        String ruleid = jsonparam.getString("ruleid");
        if (StringUtils.isEmpty(ruleid)) {
            ruleid = "billno";
        }
        //申请单据的数量，可1次申请多个
        int num = 1;
        // count selects how many numbers to allocate; any value of 1 or below takes the
        // single-number path, so count 0 still yields one number.
        if (jsonparam.containsKey("count")) {
            num = jsonparam.getInteger("count");
        }
        JSONObject json = new JSONObject();
        //单个或批量申请不同接口
        if (num > 1) {
            // A count above 1 returns a JSON array of numbers under the rule id, for example
            // {"billno":[n1,n2,n3]} for count 3; otherwise the value is a single string.
            json.put(ruleid, doApplyBillNoBatch(session.getEnt_id(), ruleid, jsonparam.getString("moduleid"),
                    jsonparam.getString("type"), jsonparam.getString("level"), num));
        } else {
            json.put(ruleid, doApplyBillNo(session.getEnt_id(), ruleid, jsonparam.getString("moduleid"),
                    jsonparam.getString("type"), jsonparam.getString("level")));
        }

        return ServiceResponse.buildSuccess(json);
    }

    /**
     * 申请单个单据号
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String doApplyBillNo(long ent_id, String ruleid, String moduleid, String type, String level) {
        // Delegates to the batch allocator with num 1 and unwraps the first element, returning
        // null only if the batch returns an empty list.
        List<String> list = doApplyBillNoBatch(ent_id, ruleid, moduleid, type, level, 1);
        if (list == null || list.size() <= 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 批量申请单据号
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> doApplyBillNoBatch(long ent_id, String ruleid, String moduleid, String type, String level, int num) {
        List<String> billnolist = new ArrayList<String>();
        FMybatisTemplate storage = null;
        try {
            // The storage handle is opened per call and released in the finally block at the end,
            // so it is closed both when a number is issued and when a rule error is thrown.
            storage = getStorageOperations(FMybatisTemplate.class);
            //获取规则表
            String globrule = "globrule";
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("ruleid").is(ruleid);
            Query query = new Query(criteria);
            // The tenant's own rule is looked up first; if none exists the rule defined for ent_id
            // 0 is used instead.
            Map<String, Object> map = storage.selectOne(query, globrule);
            if (map == null) {
                criteria = Criteria.where("ent_id").is(0).and("ruleid").is(ruleid);
                query = new Query(criteria);
                map = storage.selectOne(query, globrule);
            }
            // Without a ruledef string no number can be built, so a missing rule and an empty
            // definition both fail with 10003.
            if (map == null || StringUtils.isEmpty(map.get("ruledef"))) {
                throw new ServiceException("10003", "{0} {1} [{2}] does not exist", "globrule", "ruleid", ruleid);
            }
            // Date tokens use a prefix of this yyMMdd string: #DAY keeps all 6 characters, #MON
            // and #MYEAR keep the first 4 (yyMM), #YEAR keeps the first 2 (yy).
            SimpleDateFormat datefmt = new SimpleDateFormat("yyMMdd");
            StringBuffer sb = new StringBuffer();
            int daylen = 0;
            // The rule definition is a "|"-separated list of tokens; anything that is not a #
            // keyword is copied literally into the number.
            String[] ruledefs = map.get("ruledef").toString().split("\\|");
            //分割规则
            for (String def : ruledefs) {
                // The first pass measures the fixed part: #SEQ is skipped, date tokens record
                // their width in daylen, and literals plus the module id are appended to sb so its
                // length is known.
                if ("#SEQ".equalsIgnoreCase(def)) {
                    continue;
                } else if ("#DAY".equalsIgnoreCase(def)) {
                    daylen = 6;
                } else if ("#MON".equalsIgnoreCase(def)) {
                    daylen = 4;
                } else if ("#MYEAR".equalsIgnoreCase(def)) {
                    daylen = 4;
                } else if ("#YEAR".equalsIgnoreCase(def)) {
                    daylen = 2;
                } else if ("#MODULEID".equalsIgnoreCase(def)) {
                    sb.append(moduleid);
                } else {
                    sb.append(def);
                }
            }
            //序列号长度 = 规则总长度-业务规则-日期
            int seqlen = Integer.parseInt(map.get("rulesyslen").toString()) - sb.length() - daylen;
            // A non-positive num from a direct caller is clamped to 1, so at least one number is
            // issued.
            if (num <= 0) {
                num = 1;
            }
            //获取规则再不同的规则编号下现在走到哪一个序列号(同一规则不同ruletypestr)
            String globruledet = "globruledet";
            long seqno = 1;
            String datestr = datefmt.format(new Date());
            // With no date token daylen stays 0, datestr keeps the full yyMMdd value, and it is
            // stored only as the counter's day marker.
            if (daylen > 0) {
                datestr = datestr.substring(0, daylen);
            }
            // The counter row is keyed by tenant, rule and this literal prefix (or the module id
            // when the rule has no literal parts); the date is not part of the key, so rolling
            // over to a new period reuses the row and resets it below.
            String rulestr = sb.length() > 0 ? sb.toString() : moduleid;
            criteria = Criteria.where("ent_id").is(ent_id).and("ruleid").is(ruleid).and("ruletypestr").is(rulestr);
            query = new Query(criteria);
            //序列号+num
            Update upt = new Update();
            upt.set("ruleid", ruleid);
            // This update rewrites ruleid with its current value; it changes nothing and is used
            // only to learn from the affected-row count whether the counter row exists.
            int rows = storage.update(query, upt, globruledet);
            getLogger().info("ruletypestr [" + rulestr + "] affected rows: " + rows);
            //如果更新记录数为0则表示执行插入语句
            if (rows <= 0) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("ent_id", ent_id);
                data.put("ruleid", ruleid);
                data.put("ruletypestr", rulestr);
                // A new counter starts at 1, so the stored last-issued value is num; for num 3 it
                // stores 3 and the loop issues 1, 2 and 3.
                data.put("rulecurseqno", seqno + num - 1);
                data.put("ruletypeday", datestr);
                storage.insert(data, globruledet);
            } else {
                //如果再次使用基于日期等情况对原有序号进行重账,如果没有则取原有序号
                map = storage.selectOne(query, globruledet);
                // The sequence restarts at 1 when the rule has a date token and the stored period
                // differs from the current datestr; otherwise it continues from the stored last
                // value plus 1.
                if (daylen > 0 && !datestr.equals(map.get("ruletypeday"))) {
                    seqno = 1;
                } else {
                    seqno = Long.parseLong(map.get("rulecurseqno").toString()) + 1;
                }
                //对原有序列号进行一次更新之后，才能对产生的序列号进行循环
                upt = new Update();
                // The stored value becomes the last number of the whole block before any number is
                // formatted; with a stored value of 41 and num 3, seqno is 42, 44 is written, and
                // 42, 43 and 44 are issued.
                upt.set("rulecurseqno", seqno + num - 1);
                upt.set("ruletypeday", datestr);
                storage.update(query, upt, globruledet);
            }
            //重置并返回单据号(就是重新对下序列号前的内容进行循环赋值返回)
            for (int i = 0; i < num; i++) {
                // The second pass rebuilds every number from the tokens, reusing sb after clearing
                // it, and emits the same datestr for each date token.
                sb.delete(0, sb.length());
                for (String def : ruledefs) {
                    if ("#SEQ".equalsIgnoreCase(def)) {
                        // The sequence is left-padded with zeros to seqlen digits, so with seqlen
                        // 6 the value 42 becomes "000042"; a sequence longer than seqlen fails
                        // with 10000 instead of producing a longer number.
                        int len = seqlen - String.valueOf(seqno).length();
                        if (len < 0) {
                            throw new ServiceException("10000", "seqno [{0}] length is max [{1}]", seqno, seqlen);
                        }
                        if (len > 0) {
                            sb.append("00000000000000000000".substring(0, len));
                        }
                        sb.append(seqno);
                    } else if ("#DAY".equalsIgnoreCase(def) || "#MON".equalsIgnoreCase(def)
                            || "#MYEAR".equalsIgnoreCase(def) || "#YEAR".equalsIgnoreCase(def)) {
                        sb.append(datestr);
                    } else if ("#MODULEID".equalsIgnoreCase(def)) {
                        sb.append(moduleid);
                    } else {
                        sb.append(def);
                    }
                }
                billnolist.add(sb.toString());
                // Consecutive numbers in one batch differ only in the sequence part, which
                // increases by one per iteration.
                seqno++;
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return billnolist;
    }

    /**
     * 根据单据名称获单号取规则名称
     */
    protected String getBillNoRuleID(String billmoduleid) {
        // Protected so subclasses can map a module to a different numbering rule; this
        // implementation returns "billno" for every module.
        return "billno";
    }

    /**
     * description:新增单据方法
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        //判断传入参数的类型是否为单据头参数
        if (bean instanceof BillAbstractHeadBean) {
            // Numbering applies only to bill-head beans; any other entity goes straight to the
            // parent add.
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            // A number is requested only when the caller supplied none and the module id is known,
            // because the module id feeds the #MODULEID token and the counter key.
            if (StringUtils.isEmpty(bill.getBillno()) && !StringUtils.isEmpty(bill.getBillmoduleid())) {
                String ruleid = getBillNoRuleID(bill.getBillmoduleid());
                //如果 服务id的billno为空，去获取单号
                String billno = SpringBeanFactory.getBean("bill.common", BillCommonServiceImpl.class).
                        doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null);
                bill.setBillno(billno);
                // When the bean class declares a static BILL_KEY naming another field, that field
                // is also set to the new number through reflection.
                if (!StringUtils.isEmpty(getBillKeyField())) {
                    getBillKeyField().set(bean, billno);
                }
            }
            // billsgno defaults to the bill number; the audit and cancel hooks read this field for
            // the "WAITTING" and "asyncaudit" markers.
            if (StringUtils.isEmpty(bill.getBillsgno())) {
                bill.setBillsgno(bill.getBillno());
            }
            // The input date and last-modifier fields are stamped before the log entry so the
            // logged bill carries them.
            bill.setInputdate(new Date());
            //记录日志
            bill.setLastmodby(bill.getInputer());
            bill.setLastmodby_name(bill.getInputer_name());
            getOperlog().log(bill.getInputer(), bill.getInputer_name(), "新增", "", bill);
        }
        // The actual insert and its id or uniqueness handling are left to the parent class.
        return super.doAdd(bean, id, uniques);
    }

    /**
     * 单据删除方法
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
        //插入记录操作日志
        if (bean instanceof BillAbstractHeadBean) {
            // Deletion is allowed only while the stored bill is in status N; the check uses the
            // stored row, not the status sent by the caller.
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            //删除方法单据不为空状态必须为N
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus())) {
                throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能删除!", oribill.getBillno());
            }
            // The log entry is written before the parent delete, so a failing delete inside the
            // same transaction also rolls back the entry.
            getOperlog().log("删除", "", bill);
        }
        return super.doDelete(bean, id, keys);
    }

    /**
     * 单据修改方法
     **/
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
        //插入记录操作日志
        if (bean instanceof BillAbstractHeadBean) {
            // As with delete, only bills whose stored status is N may be edited through this
            // method.
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            //修改方法单据不为空状态必须为N
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus())) {
                throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能修改!", oribill.getBillno());
            }
            getOperlog().log("修改", "", bill);
        }
        // checkBillStatus writes through super.doUpdate rather than this method, so the status
        // guard above is not re-entered.
        return super.doUpdate(bean, keys, id, uniques);
    }

    /**
     * 检查修改单据
     */
    @Override
    public void checkBillUpdate(ServiceSession session, AbstractEntityBean bean) throws Exception {
        //判断bean是否为单据头
        if (bean instanceof BillAbstractHeadBean) {
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            // The single rule enforced here blocks moving an audited bill (stored Y) back to N;
            // other transitions pass through unchanged.
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            if (BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus()) && BillStatus.NEW.equalsIgnoreCase(bill.getBillstatus())) {
                throw new ServiceException("10000", "[{0}]单据已是审核状态，不能修改为录入状态!", oribill.getBillno());
            }
        }
    }

    /**
     * 校验单据状态,返回库中的原单据
     */
    @Transactional(propagation = Propagation.REQUIRED)
    protected BillAbstractHeadBean checkBillStatus(BillAbstractHeadBean bill) throws Exception {
        // Runs on every status operation: it first touches the row and then reloads it, so callers
        // validate against the stored state, not the incoming one.
        Set<String> keys = new HashSet<String>();
        //为获取单据信息，先进行该字段更新通过乐观锁,校验单据状态信息
        bill.setPh_timestamp(new Date());
        keys.add("ph_timestamp");
        // The touch is keyed by billno and writes only ph_timestamp, using the parent's update so
        // this class's status guards are bypassed.
        super.doUpdate(bill, keys, "billno");
        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", bill.getEnt_id());
        //通过单据号读取原单据，之后再查询该单据状态
        json.put("billno", bill.getBillno());
        // The reload is scoped to the bill's tenant and number and returns every column.
        T oribill = (T) doSearchOne(json, getBeanClass());
        // A missing bill fails with 10003, with the table name localized through the bill's
        // language.
        if (oribill == null) {
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist",
                    MessageSourceHelper.getMessage(bill.fetchAnnotationTableName(), bill.getLang()), "billno", bill.getBillno());
        }
        return oribill;
    }

    /**
     * 单据审核方法
     **/
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The range check runs while the thread-local range flag still holds its incoming value;
        // the flag is cleared right after so later queries in the audit run without range
        // filtering.
        checkMktRange(session,jsonparam);

        // 为了流程扩充query,先设置标识
        UserDataRangeSrv.setlocalisrange(false);

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
        }
        //强制审核标记
        boolean force = false;
        // force is passed through to doBillAudit; a forced audit writes no log entry and always
        // gets the success message.
        if (jsonparam.containsKey("force")) {
            force = jsonparam.getBoolean("force");
        }
        // The request JSON becomes a bean of the service's class; initUpdateMember then fills the
        // modifier fields from the session.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        //初始化成员，非bpm模式需要更新审核人
        bean.initUpdateMember(session);
        Object auditdata = doBillAudit(bean, session, force);
        JSONObject json = new JSONObject();
        // In this class doBillAudit returns null, so the success message is built; a subclass that
        // returns data produces the confirmation message with that data unless force is set.
        if (!force && auditdata != null) {
            //审核前台确认处理，提示信息
            json.put("data", auditdata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核成功!");
        }
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * Rejects the call only when the range flag is on, the tenant has a BILL_RANGE setting, and
     * the module-based count comparison fails.
     */
    private void checkMktRange(ServiceSession session,JSONObject jsonparam) throws Exception {
        //查询模式范围配置信息
        if(UserDataRangeSrv.getlocalisrange() && !StringUtils.isEmpty(PropertiesCommon.CONFIG.BILL_RANGE.getVal(session.getEnt_id()))
                && !checkBillRangeByModuleid(session,jsonparam)){
            throw new ServiceException("10000", "当前操作受限，人员权限不足!");
        }
    }

    /**
     * Returns true (allowed) unless the bill's module is listed in BILL_RANGE and the two detail
     * counts differ.
     */
    private boolean checkBillRangeByModuleid(ServiceSession session, JSONObject jsonparam) throws Exception {
        String sxModules = PropertiesCommon.CONFIG.BILL_RANGE.getVal(session.getEnt_id());
        // The module id is read from characters 6 to 12 of the bill number (seven characters), and
        // indexOf treats the setting as a plain string search rather than a list match.
        String moduleid = jsonparam.getString("billno").substring(6,13);
        if(sxModules.indexOf(moduleid) > -1){
            UserDataRangeSrv.setlocalisrange(false);
            // The first count runs with the range flag off; a bill with no market detail rows is
            // allowed at once.
            int noRangeSize = getMktDetailSize(session, jsonparam);
            if(noRangeSize < 1){
                return true;
            }
            // The second count runs with the flag on and leaves it on; the caller resets it
            // afterwards.
            UserDataRangeSrv.setlocalisrange(true);
            int rangeSize = getMktDetailSize(session, jsonparam);
            // Access is allowed only when both counts match, for example 5 and 5; 5 against 3
            // denies it.
            return noRangeSize == rangeSize;
        }
        return true;
    }

    private int getMktDetailSize(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        // 单据号以参数绑定传入SQL
        Map<String,Object> map0 = new HashMap<String,Object>();
        map0.put("ent_id", session.getEnt_id());
        map0.put("billno", String.valueOf(jsonparam.get("billno")));
        // The count statement returns one row whose "tot" column holds the number of market detail
        // rows for the tenant and bill.
        Map map =  ((List<Map>)(storage.getSqlSessionTemplate().selectList("select_billmktdetail_count", map0))).get(0);
        return Integer.parseInt(map.get("tot").toString());
    }

    /**
     * 审核前处理方法
     **/
    protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
        // Default hook: a bill whose billsgno is "WAITTING" is written as W instead of Y;
        // returning null means only the standard columns are written.
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) {
            bill.setBillstatus(BillStatus.WAIT);
        }
        return null;
    }

    /**
     * 审核后处理方法
     **/
    protected void afterBillAudit(BillAbstractHeadBean bill) throws Exception {
    }

    /**
     * 审核处理
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        //获取到原有单据的信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // With CHECK_AUDITOR_INPUTER set to "Y", anyone other than the user code "admin" cannot
        // audit a bill they entered themselves.
        String val = PropertiesCommon.CONFIG.CHECK_AUDITOR_INPUTER.getVal();
        if ("Y".equals(val) && !"admin".equals(session.getUser_code())) {
            if (oribill.getInputer().equals(session.getUser_code())) {
                throw new ServiceException("10000", "[{0}]单据审核人和录入人一致，不能审核!", oribill.getBillno());
            }
        }
        // Allowed starting states, traced case by case: N passes; A passes; W passes only when the
        // incoming billsgno is "asyncaudit"; Y and every other status throw.
        if (BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", oribill.getBillno());
        }
        if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus())) {
            if (BillStatus.WAIT.equalsIgnoreCase(oribill.getBillstatus()) && !"asyncaudit".equalsIgnoreCase(bill.getBillsgno())) {
                throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", oribill.getBillno());
            } else if ((!BillStatus.WAIT.equalsIgnoreCase(oribill.getBillstatus()) || !"asyncaudit".equalsIgnoreCase(bill.getBillsgno())) && !BillStatus.AUDITING.equalsIgnoreCase(oribill.getBillstatus())) {
                throw new ServiceException("10000", "[{0}]单据不是待审核单据,不能审核!", oribill.getBillno());
            }
        }
        // The module id is copied from the stored bill so the update and the log entry carry it
        // even if the request omitted it.
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // Clearing the status makes the next check set Y every time, so only beforeBillAudit can
        // choose a different final status.
        bill.setBillstatus(null);
        // The auditor is first taken from the inputer fields that initUpdateMember filled from the
        // session; the session fallbacks below apply only when those are empty.
        bill.setAuditor(bill.getInputer());
        bill.setAuditor_name(bill.getInputer_name());
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.NEW.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.AUDIT);
        }
        if (StringUtils.isEmpty(bill.getAuditor()) && session != null && session.getUser_code() != null) {
            bill.setAuditor(session.getUser_code());
        }
        if (StringUtils.isEmpty(bill.getAuditor_name()) && session != null && session.getUser_name() != null) {
            // The display name has the form "[usercode]username", the same format used for the
            // other operator names in this class.
            bill.setAuditor_name("[" + session.getUser_code() + "]" + session.getUser_name());
        }
        bill.setAuditdate(new Date());
        bill.setLastmodby(bill.getAuditor());
        bill.setLastmodby_name(bill.getAuditor_name());
        //审核前处理，可返回额外需要更新的字段
        Set<String> keys = beforeBillAudit(bill);
        if (keys == null) {
            keys = new HashSet<String>();
        }
        // These columns are always added to whatever the hook returned, so a hook cannot drop the
        // status, timestamp or auditor columns from the write.
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        keys.add("auditor");
        keys.add("auditor_name");
        keys.add("auditdate");
        //更新现有对象到数据表去(该段代码只更新单据状态,乐观锁刷新)
        super.doUpdate(bill, keys, "billno");
        afterBillAudit(bill);
        // A forced audit, as used by the final workflow approval, writes no log entry here because
        // dobillbpmexec has already logged the approval.
        if (!force) {
            getOperlog().log(bill.getAuditor(), bill.getAuditor_name(), "审核", "", bill);
        }
        return null;
    }

    /**
     * 单据取消方法
     **/
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Same order as billaudit: range check with the incoming flag, then the flag is cleared.
        checkMktRange(session,jsonparam);

        //为了流程扩充query,先设置标识
        UserDataRangeSrv.setlocalisrange(false);

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
        }
        //强制取消标记
        boolean force = false;
        if (jsonparam.containsKey("force")) {
            force = jsonparam.getBoolean("force");
        }
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        //初始化成员，非bpm模式需要更新操作人
        bean.initUpdateMember(session);
        // doBillCancel returns null in this class, so the success message is built unless a
        // subclass returns data.
        Object canceldata = doBillCancel(bean, session, force);
        JSONObject json = new JSONObject();
        //考虑取消前处理确认
        if (!force && canceldata != null) {
            json.put("data", canceldata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消成功!");
        }
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * 取消前处理方法
     **/
    protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) {
            bill.setBillstatus(BillStatus.WAIT);
        }
        return null;
    }

    /**
     * 取消业务校验
     */
    public void checkBillCancel(ServiceSession session, BillAbstractHeadBean oribill) {
        // A bill can be cancelled only from status Y; C is reported as a repeat and any other
        // status as not audited. Public so subclasses can change the rule.
        if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", oribill.getBillno());
        }
        if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", oribill.getBillno());
        }
    }

    /**
     * 取消处理
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        //获取到原有单据的信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // The stored bill, not the request, decides whether cancellation is allowed.
        checkBillCancel(session, oribill);
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(null);
        //取消前处理，可返回额外需要更新的字段
        Set<String> keys = beforeBillCancel(bill);
        bill.setCanceler(bill.getInputer());
        bill.setCanceler_name(bill.getInputer_name());
        // Without a hook override the bill moves to C.
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.CANCEL);
        }
        if (StringUtils.isEmpty(bill.getCanceler()) && session != null && session.getUser_code() != null) {
            bill.setCanceler(session.getUser_code());
        }
        if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null && session.getUser_name() != null) {
            bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());
        }
        bill.setCanceldate(new Date());
        bill.setLastmodby(bill.getCanceler());
        bill.setLastmodby_name(bill.getCanceler_name());
        // The standard cancel columns are added to any the hook returned.
        if (keys == null) {
            keys = new HashSet<String>();
        }
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        keys.add("canceler");
        keys.add("canceler_name");
        keys.add("canceldate");
        //更新现有对象到数据表去(该段代码只更新单据状态,乐观锁刷新)
        super.doUpdate(bill, keys, "billno");
        //记录日志
        getOperlog().log(bill.getCanceler(), bill.getCanceler_name(), "取消", "", bill);
        return null;
    }

    /**
     * 单据作废方法
     **/
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billvoid(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
        }
        //强制作废标记
        boolean force = false;
        if (jsonparam.containsKey("force")) {
            force = jsonparam.getBoolean("force");
        }
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        //初始化成员，非bpm模式需要更新操作人
        bean.initUpdateMember(session);
        Object voiddata = doBillVoid(bean, session, force);
        JSONObject json = new JSONObject();
        if (!force && voiddata != null) {
            //作废前台确认处理，提示信息
            json.put("data", voiddata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废成功!");
        }
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * 作废处理
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillVoid(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        //获取到原有单据的信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // Voiding uses the same states as cancelling, Y only, and also writes status C, but logs
        // "作废" and uses beforeBillVoid.
        if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据已作废,不能重复作废!", oribill.getBillno());
        }
        if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能作废!", oribill.getBillno());
        }
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(null);
        //作废前处理，可返回额外需要更新的字段
        Set<String> keys = beforeBillVoid(bill);
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.CANCEL);
        }
        // The canceller is filled from the session when the request left it empty; unlike cancel,
        // the inputer fields are not copied first.
        if (StringUtils.isEmpty(bill.getCanceler()) && session != null) {
            bill.setCanceler(session.getUser_code());
        }
        if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null) {
            bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());
        }
        bill.setCanceldate(new Date());
        bill.setLastmodby(bill.getCanceler());
        bill.setLastmodby_name(bill.getCanceler_name());
        if (keys == null) {
            keys = new HashSet<String>();
        }
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        keys.add("canceler");
        keys.add("canceler_name");
        keys.add("canceldate");
        //更新现有对象到数据表去
        super.doUpdate(bill, keys, "billno");
        //记录日志
        getOperlog().log(bill.getCanceler(), bill.getCanceler_name(), "作废", "", bill);
        return null;
    }

    /**
     * 作废前处理方法
     **/
    protected Set<String> beforeBillVoid(BillAbstractHeadBean bill) throws Exception {
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) {
            bill.setBillstatus(BillStatus.WAIT);
        }
        return null;
    }

    /**
     * description:根据查询条件获取列表数据应用更多服务
     **/
    @Override
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {
        /**针对单据组织范围，按卖场或渠道进行过滤查询**/
        if (jsonparam != null && (!StringUtils.isEmpty(jsonparam.getString("mktid")) || !StringUtils.isEmpty(jsonparam.getString("chid")))) {
            // Market and channel filters are rewritten only when the bean class declares the
            // matching detail field; otherwise mktid and chid stay in the parameters unchanged.
            Field mktfld = AbstractEntityBean.fetchDeclaredField(objClass, "billmktdetail");
            Field chlfld = AbstractEntityBean.fetchDeclaredField(objClass, "billchanneldetail");
            if (mktfld != null && !StringUtils.isEmpty(jsonparam.get("mktid"))) {
                Object mktobj = jsonparam.get("mktid");
                jsonparam.remove("mktid");
                // A JSON object value is passed on as a ready-made condition under the joined key
                // "billmktdetail:mktid".
                if (mktobj instanceof JSONObject) {
                    jsonparam.put("billmktdetail:mktid", mktobj);
                } else {
                    JSONObject json = new JSONObject();
                    // A plain value is wrapped into an $in condition on the detail table; the
                    // value is sent as text with ",%" appended.
                    json.put("$in", mktobj + ",%");
                    jsonparam.put("billmktdetail:mktid", json);
                }
            }
            if (chlfld != null && !StringUtils.isEmpty(jsonparam.get("chid"))) {
                Object chlobj = jsonparam.get("chid");
                jsonparam.remove("chid");
                if (chlobj instanceof JSONObject) {
                    jsonparam.put("billchanneldetail:chid", chlobj);
                } else {
                    // Channel ids are rewritten the same way, against the billchanneldetail field.
                    JSONObject json = new JSONObject();
                    json.put("$in", chlobj + ",%");
                    jsonparam.put("billchanneldetail:chid", json);
                }
            }
        }
        return super.doGet(jsonparam, objClass, total);
    }

    public BillOperLogService getOperlog() {
        // Lazy lookup, so an injected log service from setOperlog wins over the default.
        if (operlog == null) {
            operlog = BillOperLogSrvImpl.getLog();
        }
        return operlog;
    }

    public void setOperlog(BillOperLogService operlog) {
        this.operlog = operlog;
    }

    /**
     * 获取单据主键字段
     */
    protected Field getBillKeyField() throws IllegalArgumentException, IllegalAccessException {
        // Returns the Field named by the bean class's BILL_KEY constant, or null when the class
        // declares none.
        if (!StringUtils.isEmpty(getBillKey())) {
            return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getBillKey());
        }
        return null;
    }

    protected String getBillKey() throws IllegalArgumentException, IllegalAccessException {
        return getBillKey(null);
    }

    protected String getBillKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
        // BILL_KEY is read with a null target, so it must be a static String field; a class
        // without it gives null.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "BILL_KEY");
        if (fld == null) {
            return null;
        }
        return (String) fld.get(null);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
        }
        // Unlike audit, submit does not call initUpdateMember here because dobillsubmit does it.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());

        dobillsubmit(bean, session);
        JSONObject json = new JSONObject();
        json.put("msg", "[" + jsonparam.get("billno") + "] 单据提交成功!");
        return ServiceResponse.buildSuccess(json);
    }

    /**
     * 审批(第三方不经过工作流主动执行)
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
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        // Third-party approval skips BpmService and applies status A directly; billislast "Y"
        // marks the final step and triggers the audit.
        dobillthirdbpmexec(bean, "A", session, jsonparam.getString("billislast"));
        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] 审核成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    /**
     * 获取单据对应的流程定义key
     */
    public String getprocessdefkey(BillAbstractHeadBean bill) {
        // The billmain row is matched on its modeid column against the bill's module id.
        FMybatisTemplate fs = getStorageOperations(FMybatisTemplate.class);
        Criteria criteria = Criteria.where("modeid").is(bill.getBillmoduleid());
        Query q = new Query(criteria);
        q.limit(1);
        q.fields().include("billisworkflow");
        Map<String, Object> billmain = fs.selectOne(q, "billmain");
        // The default process key is "BPM" plus the module id; a billisworkflow value such as
        // "Y|PROC1" replaces it with the second segment "PROC1".
        String processdefkey = "BPM" + bill.getBillmoduleid();
        if (billmain != null && !StringUtils.isEmpty(billmain.get("billisworkflow"))) {
            String s[] = billmain.get("billisworkflow").toString().split("\\|");
            if (s.length > 1) {
                processdefkey = s[1];
            }
        }
        return processdefkey;
    }

    public Map<String, Object> getbillmain(BillAbstractHeadBean bill) {
        FMybatisTemplate fs = getStorageOperations(FMybatisTemplate.class);
        Criteria criteria = Criteria.where("modeid").is(bill.getBillmoduleid());
        Query q = new Query(criteria);
        q.limit(1);
        Map<String, Object> billmain = null;
        try {
            // Any lookup error is swallowed and reported as null, which callers treat as "no
            // module configuration".
            billmain = fs.selectOne(q, "billmain");
        } catch (Exception e) {
        }
        return billmain;
    }

    public JSONObject getbpmvariable(BillAbstractHeadBean bill, ServiceSession session) {

        // The workflow variables are the whole bill converted to JSON plus the session's role
        // code.
        JSONObject obj = (JSONObject) Utils.toNormalJSONObject(bill);
        obj.put("rolecode", session.getRolecode());
        return obj;
    }

    public Object getmuid(BillAbstractHeadBean bill, ServiceSession session) {
        Object muid = null;
        try {
            // Reads the bill's muid field by reflection; a missing field or read error falls back
            // to the session's department code.
            muid = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "muid").get(bill);
        } catch (Exception e) {
            muid = session.getDeptcode();
            e.printStackTrace();
        }
        return muid;
    }

    public Map<String, Object> getbpminfo(BillAbstractHeadBean bill, ServiceSession session, boolean getvariable, String billstatus) throws DocumentException, NumberFormatException, ParseException {
        // Sets the given status on the passed bill itself; dobillsubmit and dobillbpmexec rely on
        // this when they later write that bill.
        bill.setBillstatus(billstatus);
        Map<String, Object> rtn = new HashMap<String, Object>();
        String processdefkey = getprocessdefkey(bill);
        rtn.put("processdefkey", processdefkey);
        rtn.put("billid", bill.getBillno());
        rtn.put("billno", bill.getBillno());
        rtn.put("userid", session.getUser_code());

        Object muid = null;
        // For statuses other than A and R the unit code depends on the bill's source: APP bills
        // use their muid field, everything else uses the session department; A and R always use
        // the session department.
        if (!billstatus.equalsIgnoreCase(BillStatus.AUDITING) && !billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            Object billsource = null;
            try {
                billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill) == null ? "MSS" : AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill);
            } catch (Exception e) {
                billsource = "MSS";
            }
            if (billsource.toString().equalsIgnoreCase(BillSource.APP)) {
                muid = getmuid(bill, session);
            } else {
                muid = session.getDeptcode();
            }
        } else {
            muid = session.getDeptcode();
        }
        rtn.put("unitcode", muid);
        // positionid is added only when the session carries a post id.
        if (!StringUtils.isEmpty(session.getPostid())) {
            rtn.put("positionid", session.getPostid());
        }
        rtn.put("billimoduleid", bill.getBillmoduleid());
        System.out.println("审批流参数:" + rtn.toString());
        // Variables are computed only when requested; every caller in this class requests them.
        if (getvariable) {
            JSONObject info = getbpmvariable(bill, session);
            info.put("billstatus", billstatus);
            rtn.put("variable", getbpmvariable(bill, session));
        }
        return rtn;
    }

    /**
     * 提交处理
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    private Object dobillsubmit(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
        //自动修改人赋值
        bill.initUpdateMember(session);

        //获取原单据
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        //判断单据状态
        if (BillStatus.SUBMIT.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据提交,不能重复提交!", oribill.getBillno());
        }
        // Only a stored N bill can be submitted; S gets its own repeat-submission message.
        if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据不是未提交状态,不能提交!", oribill.getBillno());
        }
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(BillStatus.SUBMIT);
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));
        // The hook sees the stored bill, and getbpminfo then sets that stored bill's status to S;
        // that S is what the update below writes.
        Set<String> keys = beforeBillsubmit(session, oribill);
        Map<String, Object> bpminfo = getbpminfo(oribill, session, true, BillStatus.SUBMIT);
        // The workflow submit happens before the local update, so a workflow failure throws and
        // leaves the stored status at N.
        BpmService.getBpmService().submit(bpminfo);
        if (keys == null) {
            keys = new HashSet<String>();
        }
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        // The write targets the reloaded bill, which holds the S status and the ph_timestamp from
        // the reload.
        super.doUpdate(oribill, keys, "billno");
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), "提交", "", bill);
        // Runs after the update to push a description of selected fields into the workflow
        // instance.
        PostBillsubmit(session, oribill);
        return null;
    }


    /**
     * 提交后处理: 按单据主档配置的字段更新流程描述
     */
    public Set<String> PostBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
        //根据获取的单据主档获取需要提取的字段信息
        Map<String, Object> billmain = getbillmain(bill);
        // Without a billmain row or a billbpmdesr setting nothing is sent.
        if (billmain == null) {
            return null;
        }
        if (!StringUtils.isEmpty(billmain.get("billbpmdesr"))) {
            // billbpmdesr is a comma list of field names that may be quoted; "'amount','remark'"
            // looks up amount and then remark.
            String[] fileds = billmain.get("billbpmdesr").toString().split(",");
            Map<String, Object> para = new HashMap<>();
            para.put("procdefkey_", getprocessdefkey(bill));
            para.put("procinstkey_", bill.getBillno());
            para.put("fields", billmain.get("billbpmdesr").toString());
            SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
            // The query returns name_/text_ pairs of the process instance's variables, keyed by
            // process key and bill number.
            List<Map<String, Object>> list = db.selectList("select_bpmfieldvar", para);
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                map.put(list.get(i).get("name_").toString(), list.get(i).get("text_").toString());
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fileds.length; i++) {
                // Quotes are removed before lookup, and values are concatenated in the configured
                // order without a separator; missing or empty values are skipped.
                if (!StringUtils.isEmpty(map.get(fileds[i].replaceAll("'", "")))) {
                    sb.append(map.get(fileds[i].replaceAll("'", "")));
                }
            }
            // The description is updated only when at least one field produced text.
            if (!StringUtils.isEmpty(sb.toString())) {
                para.put("description_", sb.toString());
                db.update("upt_billbpmdesc", para);
            }
        }
        return null;
    }

    /**
     * 提交前处理
     **/
    public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
        // Default submit hook with no extra columns; subclasses can return columns to include in
        // the submit update.
        return null;
    }

    /**
     * 保存并提交单据
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The save runs first; any non-"0" return code from it is returned unchanged and nothing
        // is submitted.
        ServiceResponse sre = add(session, jsonparam.toJSONString());
        if (!sre.getReturncode().equals("0")) {
            return sre;
        }
        //获取到新单据号id
        JSONObject rtn = (JSONObject) sre.getData();
        // The new id is read from the add response under the id key and used to reload the saved
        // bill with every column.
        long id = (Long) rtn.get(getIdKey());
        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", session.getEnt_id());
        json.put(getIdKey(), id);
        T oribill = (T) doSearchOne(json, getBeanClass());
        // A failed submit deletes the just-saved bill, which succeeds because its stored status is
        // still N, and the error message is returned as a 10000 failure.
        try {
            //提交操作
            dobillsubmit(oribill, session);
        } catch (Exception e) {
            //提交失败则删除已保存的单据
            doDelete(oribill, "ph_key");
            //加入单据操作报错信息
            return ServiceResponse.buildFailure(session, "10000", "提交审批错误:{0}", e.getMessage());
        }
        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put(getIdKey(), id);
        jsonrtn.put("billno", oribill.getBillno());
        jsonrtn.put("msg", "单据提交成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    /**
     * 审批
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billapproval(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Approval, rejection and repeal share billbpmexec and differ only in the target status:
        // A, R or N.
        return billbpmexec(session, jsonparam, BillStatus.AUDITING);
    }

    /**
     * 驳回
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billreject(ServiceSession session, JSONObject jsonparam) throws Exception {
        return billbpmexec(session, jsonparam, BillStatus.REJECT);
    }

    /**
     * 撤销
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billrepeal(ServiceSession session, JSONObject jsonparam) throws Exception {
        return billbpmexec(session, jsonparam, BillStatus.NEW);
    }

    /**
     * 查询单据审批记录
     */
    @Override
    public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The workflow audit log is keyed by billno, so a caller's billid is copied into billno
        // first.
        if (!StringUtils.isEmpty(jsonparam.get("billid"))) {
            jsonparam.put("billno", (String) jsonparam.get("billid"));
        }
        return BpmService.getBpmService().auditlog(jsonparam);
    }

    /**
     * 获取用户列表
     */
    @Override
    public ServiceResponse getUserList(ServiceSession session, JSONObject jsonparam) throws Exception {
        return BpmService.getBpmService().getuserlist(jsonparam);
    }

    /**
     * 获取用户组列表
     */
    @Override
    public ServiceResponse getUserGroupList(ServiceSession session, JSONObject jsonparam) throws Exception {
        return BpmService.getBpmService().getgrouplist(jsonparam);
    }


    /**
     * 审批、驳回、撤销接口
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billbpmexec(ServiceSession session, JSONObject jsonparam, String billstatus) throws Exception {
        // Same guards as the other endpoints; comment and taskid are optional and passed on as
        // read.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
        }
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        dobillbpmexec(bean, jsonparam.getString("comment"), jsonparam.getString("taskid"), billstatus, session);
        JSONObject jsonrtn = new JSONObject();
        // The message uses the action label from getstatusname, for example "审批" for A.
        jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] " + getstatusname(billstatus) + "成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    /**
     * 取状态对应名称
     **/
    public String getstatusname(String billstatus) {
        // Filled on first use with the four workflow actions; any other code returns null.
        if (STATUSNAME.size() <= 0) {
            STATUSNAME.put(BillStatus.NEW, "撤销");
            STATUSNAME.put(BillStatus.AUDITING, "审批");
            STATUSNAME.put(BillStatus.SUBMIT, "提交");
            STATUSNAME.put(BillStatus.REJECT, "驳回");
        }
        return STATUSNAME.get(billstatus);
    }

    /**
     * 待办查询
     */
    @Override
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
        // The bill is reloaded so the task query uses the stored status rather than one supplied
        // by the caller.
        T oribill = (T) doSearchOne(json, getBeanClass());
        if (oribill == null) {
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", getBeanTable(), "billno", jsonparam.get("billno"));
        }
        // The stored status is passed to getbpminfo, so the unit-code choice follows the bill's
        // current state.
        Map<String, Object> bpmdata = getbpminfo(oribill, session, true, oribill.getBillstatus());
        return BpmService.getBpmService().gettask(bpmdata);
    }

    /**
     * 审批、撤销、驳回处理
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    public Object dobillbpmexec(BillAbstractHeadBean bill, String comment, String taskid, String billstatus, ServiceSession session) throws Exception {
        //自动修改人赋值
        bill.initUpdateMember(session);
        //操作label
        String name = getstatusname(billstatus);
        // Workflow actions need a stored status of S, A or R; any other status is rejected.
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        if (!oribill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) && !oribill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) && !oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)) {
            throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", oribill.getBillno(), name);
        }
        // A rejected bill only accepts repeal (N); approving or rejecting it again fails.
        if (oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW)) {
            throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", oribill.getBillno(), name);
        }
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(billstatus);
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));
        Set<String> keys = null;
        // Called on the stored bill, which also receives the target status; the comment is added
        // for the workflow call.
        Map<String, Object> bpminfo = getbpminfo(oribill, session, true, billstatus);
        bpminfo.put("comment", comment);
        Object sbid = null;
        try {
            sbid = AbstractEntityBean.fetchDeclaredField(oribill.getClass(), "sbid").get(oribill);
        } catch (Exception e) {
        }
        ServiceResponse resp = null;
        // Only approval keeps the workflow response, since it reports whether this was the last
        // step; rejection also sends a notice at once.
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            resp = BpmService.getBpmService().approval(bpminfo);
        } else if (billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            BpmService.getBpmService().reject(bpminfo);
            notification(oribill, billstatus);
        } else if (billstatus.equalsIgnoreCase(BillStatus.NEW)) {
            BpmService.getBpmService().repeal(bpminfo);
        }
        if (keys == null) {
            keys = new HashSet<String>();
        }
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        // The incoming bill, carrying the target status and modifier fields, is written; the log
        // entry uses the same label and comment.
        super.doUpdate(bill, keys, "billno");
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), name, comment, bill);
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            if (resp != null && resp.getData() != null && !resp.getData().equals("")) {
                JSONObject json = JSONObject.parseObject(resp.getData().toString());
                String islast = json.getString("islast");
                // On the last approval step the status first goes back to the configured start
                // state so doBillAudit's state check passes; when that state is N the audit then
                // writes Y.
                if (islast.equals("Y")) {
                    //设置流程状态
                    doReturnStatus(oribill);
                    // The forced audit writes no second log entry because the approval was logged
                    // above.
                    doBillAudit(oribill, session, true);
                    notification(oribill, billstatus);
                }
            }
        } else if (!billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            // Repeal (N) also resets to the configured start state; rejection keeps status R.
            doReturnStatus(oribill);
        }
        return null;
    }

    /**
     * Writes the configured start status (billwfstartflag from billmain, or N when unset or
     * missing) back to the bill.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    /**
     *处理成最近流程状态
     */
    public void doReturnStatus(BillAbstractHeadBean bill) throws Exception {
        Set<String> keys = new HashSet<String>();
        keys.add("billstatus");
        //根据获取的单据主档获取需要提取的字段信息
        Map<String, Object> billmain = getbillmain(bill);
        String status = billmain == null || StringUtils.isEmpty(billmain.get("billwfstartflag")) ? BillStatus.NEW : billmain.get("billwfstartflag").toString();
        bill.setBillstatus(status);
        super.doUpdate(bill, keys, "billno");
    }

    /**
     * 审批处理
     **/
    @Transactional(propagation = Propagation.REQUIRED)
    public Object dobillthirdbpmexec(BillAbstractHeadBean bill, String billstatus, ServiceSession session, String lastflag) throws Exception {
        // Same state rules as dobillbpmexec, but without a workflow call or response; the caller
        // says whether this is the last step.
        bill.initUpdateMember(session);
        String name = getstatusname(billstatus);
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        if (!oribill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) && !oribill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) && !oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)) {
            throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", oribill.getBillno(), name);
        }
        if (oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW)) {
            throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", oribill.getBillno(), name);
        }
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(billstatus);
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));
        Set<String> keys = new HashSet<String>();
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        super.doUpdate(bill, keys, "billno");
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), name, "", bill);
        //非最后一节点时不走后处理
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING) && "Y".equalsIgnoreCase(lastflag)) {
            doBillAudit(oribill, session, false);
        }
        return null;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void notification(BillAbstractHeadBean bill, String billstatus) {
        String title;
        String notiinfo;
        String Notitype;
        String userid;
        String postid;
        String billsource = null;
        try {
            // A missing, null or unreadable billsource field counts as MSS.
            billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill) == null ? "MSS" : AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill).toString();
        } catch (Exception e) {
            billsource = "MSS";
        }
        // Notices are sent only for approval and rejection; every other status returns without
        // one.
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            title = "单据审批提醒";
            notiinfo = "单号【" + bill.getBillno() + "】已审批通过";
            Notitype = "单据审批提醒";
        } else if (billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            title = "单据审批提醒";
            notiinfo = "单号【" + bill.getBillno() + "】已被驳回";
            Notitype = "单据审批提醒";
        } else {
            return;
        }
        // APP bills notify the user in their sbid field (falling back to the inputer) with one
        // fixed post id; other bills notify the inputer with the post id "0".
        if (billsource.equalsIgnoreCase("APP")) {
            try {
                userid = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "sbid").get(bill).toString();
            } catch (Exception e) {
                userid = bill.getInputer();
            }
            postid = "99999999";
        } else {
            userid = bill.getInputer();
            postid = "0";
        }
        insertnotification(postid, userid, bill.getBillmoduleid(), bill.getBillno(), notiinfo, title, Notitype);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void insertnotification(String postid, String userid, String moduleid, String billno, String notiinfo, String title, String Notitype) {
        JSONObject param = new JSONObject();
        param.put("postid", postid);
        param.put("userid", userid);
        param.put("moduleid", moduleid);
        param.put("billno", billno);
        param.put("notiinfo", notiinfo);
        param.put("title", title);
        param.put("Notitype", Notitype);
    }

    /**
     * 单据查询
     */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            String idkey = getIdKey();
            String table = getBeanTable();
            // A lookup needs either the id key or billno; only when both are empty does it fail
            // with 50004.
            if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) {
                if (!jsonparam.containsKey("billno") || StringUtils.isEmpty(jsonparam.get("billno"))) {
                    return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table, idkey);
                }
            }
            // The tenant always comes from the session, overriding any ent_id in the request.
            jsonparam.put("ent_id", session.getEnt_id());
            Object obj = null;
            // Without a fields list the whole bean is loaded; with one the result is a map of
            // those fields.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = doSearchOne(jsonparam, getBeanClass());
            } else {
                obj = doSearchOneForMap(jsonparam, getBeanClass());
            }
            if (obj == null) {
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table, idkey, jsonparam.getLong(idkey));
            }
            // The result passes through the parent's filter before being returned under the table
            // name.
            obj = filter(obj, getBeanClass());
            JSONObject respdata = new JSONObject();
            respdata.put(table, obj);
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void sendmsg(BillAbstractHeadBean bill) {
        String mktcol = null;
        String mkt = null;
        String sendflag = "N";
        Map<String, Object> billmain = getbillmain(bill);
        if (billmain == null) {
            return;
        }
        // billmktcol names the bill field that holds the market, and billissendmsg must be exactly
        // "Y" for any notice.
        mktcol = billmain.get("billmktcol") == null ? "" : billmain.get("billmktcol").toString();
        sendflag = billmain.get("billissendmsg") == null ? "N" : billmain.get("billissendmsg").toString();
        if (mktcol == null || mktcol.isEmpty() || sendflag == null || sendflag.isEmpty() || !sendflag.equals("Y")) {
            return;
        }
        try {
            // The market field is read by its lowercased name; a missing field or null value stops
            // the method quietly.
            mkt = AbstractEntityBean.fetchDeclaredField(bill.getClass(), mktcol.toLowerCase()).get(bill).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (mkt == null || mkt.isEmpty()) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("muid", mkt);
        map.put("moduleid", bill.getBillmoduleid());
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        // Auditors for the market and module are read from select_billauditor.
        List<Map<String, Object>> list = db.selectList("select_billauditor", map);
        String userid = null;
        String postid = null;
        for (Map<String, Object> auditor : list) {
            postid = auditor.get("postid").toString();
            userid = auditor.get("userid").toString();
            // Each auditor gets a pending-approval notice while the bill is in status N; any other
            // status returns at the first row.
            if (bill.getBillstatus().equalsIgnoreCase("N")) {
                String title = "单据审批提醒";
                String notiinfo = "单号【" + bill.getBillno() + "】待审批";
                String Notitype = "单据审批提醒";
                insertnotification(postid, userid, bill.getBillmoduleid(), bill.getBillno(), notiinfo, title, Notitype);
            } else {
                return;
            }
        }
    }

    public ServiceResponse getBillSubmitter(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The workflow side expects billid, so the bill number is copied under that name.
        jsonparam.put("billid", (String) jsonparam.get("billno"));
        return BpmService.getBpmService().getsubmitter(jsonparam);
    }

    /**
     * 保存
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse save(ServiceSession session, String param) throws Exception {
        // Delegates to the parent save inside a REQUIRED transaction.
        return super.save(session, param);
    }

    public double DiffDate(String curdate, String comparedate) throws ParseException {//获得两个时间的差,返回相差的总秒数
        Date now = sdf.get().parse(curdate); //当前时间
        Date date = sdf.get().parse(comparedate); //目标时间
        // Milliseconds are divided as long values before conversion, so 90500 ms apart gives 90.0
        // and fractions of a second are dropped; a later comparedate gives a negative result.
        long l = now.getTime() - date.getTime();  //获取时间差
        return l / 1000;
    }

    /**
     * 读取单据表字段配置
     **/
    private Map<String, Object> getexportconfig(String mktcode, String billmoduleid) {
        Assert.notNull(billmoduleid, "billmoduleid 不能为空");
        //获取单据导出配置
        FMybatisTemplate fs = getStorageOperations(FMybatisTemplate.class);
        // A market-specific export configuration is used when mktcode is given; otherwise only a
        // configuration without a mktcode field matches.
        Criteria criteria = Criteria.where("billmoduleid").is(billmoduleid);
        if (StringUtils.isEmpty(mktcode)) {
            criteria.and("mktcode").exists(false);
        } else {
            criteria.and("mktcode").is(mktcode);
        }
        Query q = new Query(criteria);
        q.limit(1);
        return fs.selectOne(q, "ompconfig.billexportconfig");
    }

    /**
     * 单据导出
     **/
    public Object billExport(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            throw new ServiceException("50001", "session is empty");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            throw new ServiceException("50003", "param is empty");
        }
        // Both the module id, which selects the configuration, and the bill number are required.
        Assert.notNull(jsonparam.get("billmoduleid"), "billmoduleid 不能为空");
        Assert.notNull(jsonparam.get("billno"), "billno 不能为空");

        Map<String, Object> exportConfig = getexportconfig(jsonparam.getString("mktcode"), jsonparam.getString("billmoduleid"));
        if (exportConfig == null) {
            throw new ServiceException("50000", "{0} is empty", "", "fields");
        }
        Object fields = exportConfig.get("billfields");
        StringBuffer flds = new StringBuffer();
        List<String> fldlst = new ArrayList<String>();
        Map<String, String> disps = new HashMap<String, String>();
        Map<String, String> fmts = new HashMap<String, String>();
        // The configured billfields text is split into the column list, display names and formats
        // used for the sheet.
        analyzeExportFields(fields.toString(), flds, fldlst, disps, fmts);
        jsonparam.put("fields", flds.toString());
        jsonparam.put("ent_id", session.getEnt_id());
        StringBuffer total = null;
        // A negative page_size or page_no removes both paging keys from the request.
        if ((jsonparam.containsKey("page_size") && jsonparam.getInteger("page_size") < 0) || (jsonparam.containsKey("page_no") && jsonparam.getInteger("page_no") < 0)) {
            jsonparam.remove("page_size");
            jsonparam.remove("page_no");
        }

        // billmoduleid is removed so it is not applied as a filter on the bill table.
        jsonparam.remove("billmoduleid");
        jsonparam.put("fields", fields);

        //判断key
        Class<T> beanClass = getBeanClass();
        Query query = StorageUtils.createQueryFormJson(jsonparam, beanClass);
        // Rows are read from the table named by the configuration's billtable, with the query
        // built from the remaining request keys.
        List<Map<String, Object>> list = getStorageOperations().select(query, exportConfig.get("billtable").toString());

        // The widths map gives name columns 200, amount columns 150 and date columns 180.
        return ExcelUtils.buildExcelHtml(fldlst, disps, fmts, list, Map.of("name", 200, "amount", 150, "date", 180));
    }

    @Override
    public ServiceResponse getslave(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The slave name is required, and is removed so it is not used as a query filter.
        if (StringUtils.isEmpty(jsonparam.get("slave"))) {
            throw new ServiceException("10000", "{0} is null", "slave");
        }
        String slave = jsonparam.getString("slave");
        jsonparam.remove("slave");
        StringBuffer sbtotal = new StringBuffer();

        // The session tenant is used only when the caller gave no ent_id.
        if (StringUtils.isEmpty(jsonparam.get("ent_id"))) {
            jsonparam.put("ent_id", session.getEnt_id());
        }
        // The slave name picks the detail class from the bean's slave fields; the matching rows
        // and their total count are returned under that name.
        Map<String, Class<?>> flds = getSlaveFields(getBeanClass());
        Class<?> clazz = flds.get(slave);
        List<?> lst = super.doSearchForMap(jsonparam, clazz, sbtotal);

        JSONObject json = new JSONObject();
        json.put(slave, lst);
        json.put("total_results", sbtotal.toString());
        return ServiceResponse.buildSuccess(json);
    }


}
