/*
 * Manages the life cycle of bill head records on top of the inherited master-slave storage
 * component. It covers numbering and defaults on add, edit and delete only while the stored status
 * is N, audit, cancel and void, and submit, approve, reject, withdraw and add-task through the
 * internal BPM service or optional third-party approval services. Each state change re-reads the
 * stored bill by enterprise id and billno, checks the stored status, fills operator and date
 * fields, writes only a named set of columns keyed by billno, logs the operation and calls
 * overridable before, biz and after hooks. Per-module settings come from the billmain row whose
 * modeid equals the module id: the accepted start status billwfstartflag, the process key in
 * billisworkflow, description fields and message flags. Request methods must compare the client's
 * ph_timestamp before checkBillStatus runs, because that check overwrites the stored timestamp.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.CheckRepeatAnnotation;
import com.calnotor.ocp.common.bpm.BpmService;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.PrebillApprovalException;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.trans.TransactionManager;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.HttpUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.SslUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Generic over the head bean type T, with getBeanClass supplying the concrete class. The static
 * fields MASTER_SLAVE_KEY and BILL_KEY on that class are read by reflection. The protected hooks
 * and prebillapprovalcheck are empty or minimal here, so a subclass can add module-specific checks
 * and extra update columns without changing the status flow.
 */
@Service("bill.common")
@SuppressWarnings({"unchecked", "rawtypes"})
public class BillCommonServiceImpl<T extends BillAbstractHeadBean> extends MasterSlaveComponent<T> implements BillCommonService {

    // SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern
    // yyyyMMddHHmmss is used both for the lasttime stamp that getbpminfo writes and for the
    // parsing in DiffDate, so the two must keep the same format.
    ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));

    // Maps a status code to the action label used in BPM result messages and log entries. It
    // starts empty and getstatusname fills it on first use.
    private Map<String, String> STATUSNAME = new HashMap<String, String>();
    // Operation log sink. It stays null until getOperlog first runs, unless setOperlog assigned
    // one earlier.
    private BillOperLogService operlog;
    @Autowired
    private GlobRuleSrv globrulesrv;

    @Autowired
    MallMessageTemplate mallMessageTemplate;

    // Optional third-party approval services. With required = false and no matching beans the
    // field stays null, which is why every loop over it below checks for null first.
    @Autowired(required = false)
    List<ThirdBPMService> thirdBPMServices;

    // Single-letter codes stored in billstatus. Most comparisons in this class use
    // equalsIgnoreCase, so a stored lower-case code is treated the same as the upper-case one.
    public interface BillStatus {
        String NEW = "N";     //新增
        String GENRATE = "M";
        String EFFECT = "X";
        String AUDIT = "Y";   //审核
        String CANCEL = "C";  //取消
        String WAIT = "W";    //停滞
        String EXEC = "T";    //执行
        String AUDITING = "A";  //审核中
        String SUBMIT = "S";    //提交
        String REJECT = "R";    //驳回
        String ERR = "E";
        String PAY = "P";     //金额支付
        String ADDTASK = "J";//加签
    }

    // Values of a bean's optional billsource field. APP changes the BPM unit code and the
    // notification receiver; anything else, including a missing or null field, is handled as MSS.
    public interface BillSource {
        String APP = "APP";  //APP
        String MSS = "MSS";  //MSS
    }

    // Looks the service up by its bean name in the Spring context, so callers get the
    // container-managed bean. dobillsubmit and dobillbpmexec call prebillapproval through it
    // instead of a plain self-call, so the REQUIRES_NEW setting on that method is handled by the
    // container.
    public static BillCommonServiceImpl getInstance() {
        return SpringBeanFactory.getContext().getBean("bill.common", BillCommonServiceImpl.class);
    }

    @Override
    protected String getMasterSlaveKey() throws IllegalArgumentException, IllegalAccessException {
        return getMasterSlaveKey(null);
    }

    // Reads the static MASTER_SLAVE_KEY field of the given class, or of the service's bean class
    // when cl is null. get(null) works only because the field is static, and a class without that
    // field makes this call fail rather than return null.
    @Override
    protected String getMasterSlaveKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
        return (String) AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "MASTER_SLAVE_KEY").get(null);
    }

    // 申请单据号
    /*
        Json 参数
        {
            "ruleid": "billno",         //单据号规则，默认为 billno, 根据不同情况可以指定不同的规则名称
            "moduleid": "10001",        //模块编号
            "type":"",                  //业务类型(可省略)
            "level":"",                  //层级(可省略)
            "count": 1                   //生成规则的流水号个数
        }

        返回
        {
            "data": {
                   "billno":"LS-2002040002"  //键为规则ID; count 大于 1 时为单号列表
            },
            "returncode": 0,
            "returndesc": ""
        }

     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ServiceResponse applybillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        // 判断 moduleid 是否为空
        if (StringUtils.isEmpty(jsonparam.get("moduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "moduleid");
        }

        // 获取规则ID, 默认为 billno
        String ruleid = jsonparam.getString("ruleid");
        // An empty or missing ruleid falls back to the default rule name, which is also the key of
        // the returned data.
        if (StringUtils.isEmpty(ruleid)) ruleid = "billno";

        int num = 1;
        // count is optional. Any value of 1 or less, including 0 or a negative number, takes the
        // single-number path below, the same as leaving it out.
        if (jsonparam.containsKey("count")) {
            num = jsonparam.getInteger("count");
        }

        // 返回的数据
        JSONObject json = new JSONObject();
        // With count 3 the data is {ruleid: [n1, n2, n3]}, a list. Otherwise it holds one string,
        // or null if the rule service returned nothing.
        if (num > 1) {
            // 批量生成号码
            json.put(ruleid, doApplyBillNoBatch(session.getEnt_id(),
                    ruleid, jsonparam.getString("moduleid"),
                    jsonparam.getString("type"), jsonparam.getString("level"), num));
        } else {
            // 生成号码
            json.put(ruleid, doApplyBillNo(session.getEnt_id(),
                    ruleid, jsonparam.getString("moduleid"),
                    jsonparam.getString("type"), jsonparam.getString("level")));
        }

        return ServiceResponse.buildSuccess(json);
    }

    // 实际申请单据号
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String doApplyBillNo(long ent_id, String ruleid, String moduleid, String type, String level) {
        // Uses the batch path with a count of one and returns its first entry. A null or empty
        // list gives null, and doAdd then stores that null as the bill number.
        List<String> list = doApplyBillNoBatch(ent_id, ruleid, moduleid, type, level, 1);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    // 实际申请一批单据号
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> doApplyBillNoBatch(long ent_id, String ruleid, String moduleid, String type, String level, int num) {
        // The rule service receives the enterprise id, rule id, level and count, with null in the
        // third position and the module id as the only entry in the fields map.
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("moduleid", moduleid); //模块编号

        return globrulesrv.doGenRuleCodeBatch(ent_id, ruleid, null, level, num, fields);
    }

    // Every module uses the default rule here. A subclass can return a different rule per module
    // id to change how doAdd numbers new bills.
    protected String getBillNoRuleID(String billmoduleid) {
        return "billno";
    }

    /**
     * 支持子类覆盖申请号码算法 1. 如果单号为空，则申请一个单号 2. 设置单号，并回写回对象（如果存在单号字段的情况） 3. 追加登录日志
     *
     * @param bean         对象
     * @param uniques      唯一索引数组
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @return Record ID
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        // Only bill heads get numbering, defaults and a log entry; other entity beans go straight
        // to the inherited add.
        if (bean instanceof BillAbstractHeadBean) {
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;

            // 申请单号
            if (StringUtils.isEmpty(bill.getBillno()) && !StringUtils.isEmpty(bill.getBillmoduleid())) {
                // 获取规则ID
                String ruleid = getBillNoRuleID(bill.getBillmoduleid());
                // 生成单号
                String billno = doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null);

                // The number goes onto the head bean and, when the bean class declares BILL_KEY,
                // also into the field that key names, so both hold the same value before the
                // insert.
                bill.setBillno(billno);
                // 单号字段赋值
                if (!StringUtils.isEmpty(getBillKeyField())) getBillKeyField().set(bean, billno);
            }

            // 默认单据内码为单据号
            if (StringUtils.isEmpty(bill.getBillsgno())) {
                // Runs after numbering, so a new bill with no billsgno takes the freshly applied
                // number. A bill that has neither value keeps both empty.
                bill.setBillsgno(bill.getBillno());
            }

            // 单据录入日期
            bill.setInputdate(new Date());

            // 初始化最后修改人
            bill.setLastmodby(bill.getInputer());
            // The inputer is the first last modifier. Later audit, cancel, submit and BPM steps
            // overwrite these fields with their own operator.
            bill.setLastmodby_name(bill.getInputer_name());

            // 日志登录
            getOperlog().log(bill.getInputer(), bill.getInputer_name(), "新增", "", bill);
        }

        return super.doAdd(bean, id, uniques);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            // 校验信息
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            // checkBillStatus stamps a new ph_timestamp on the stored row and then re-reads it.
            // The status test uses that stored record, so a billstatus sent by the caller has no
            // effect on whether the delete is allowed.
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            // 录入状态可以删除
            if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus()))
                throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能删除!", oribill.getBillno());

            // 删除单据日志
            getOperlog().log("删除", "", bill);
        }
        // 单据删除
        return super.doDelete(bean, id, keys);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            // 校验信息
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            // Same guard as delete: only a stored status of N, in any case, passes. Any other
            // status ends with error 10000 naming the stored bill number.
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            // 录入状态可以更新
            if (!BillStatus.NEW.equalsIgnoreCase(oribill.getBillstatus()))
                throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能修改!", oribill.getBillno());

            // 修改单据日志
            getOperlog().log("修改", "", bill);
        }
        // 单据修改
        return super.doUpdate(bean, keys, id, uniques);
    }

    // 校验单据状态
    @Transactional(propagation = Propagation.REQUIRED)
    protected BillAbstractHeadBean checkBillStatus(BillAbstractHeadBean bill) throws Exception {
        // 更新时间戳
        Set<String> keys = new HashSet<String>();
        // The timestamp update is keyed by billno and runs before the re-read, so a number that
        // matches no row updates nothing and then fails the existence check below. Because this
        // replaces the stored ph_timestamp, any comparison with the client's timestamp must happen
        // earlier, as billaudit, billcancel and billvoid do through checkBillTimestamp.
        bill.setPh_timestamp(new Date());
        keys.add("ph_timestamp");
        super.doUpdate(bill, keys, "billno");

        // 重新取出记录
        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", bill.getEnt_id());
        json.put("billno", bill.getBillno());
        // Reads all fields of the service's bean class by enterprise id and bill number. The
        // enterprise id comes from the bean, not from a session.
        T oribill = (T) doSearchOne(json, getBeanClass());
        if (oribill == null)
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", MessageSourceHelper.getMessage(bill.fetchAnnotationTableName(), bill.getLang()), "billno", bill.getBillno());

        return oribill;
    }

    // 单据读取后已被他人修改(传入的时间戳 ph_timestamp 与库中不同)时拒绝操作; 未传时间戳不校验
    protected void checkBillTimestamp(ServiceSession session, BillAbstractHeadBean bill) throws Exception {
        // A request without ph_timestamp skips the concurrency check entirely.
        if (bill.ph_timestamp == null) return;
        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", session.getEnt_id());
        json.put("billno", bill.getBillno());
        T oribill = (T) doSearchOne(json, getBeanClass());
        // Times are compared in whole seconds, so a stored 10:00:05.900 and a sent 10:00:05.100
        // match, while 10:00:05.900 and 10:00:06.000 do not. A missing record or a stored null
        // timestamp also passes.
        if (oribill != null && oribill.ph_timestamp != null && oribill.ph_timestamp.getTime() / 1000 != bill.ph_timestamp.getTime() / 1000)
            throw new ServiceException("10000", "[{0}]单据已被修改,请重新读取后再操作!", bill.getBillno());
    }

    // 校验单据状态
    @Transactional(propagation = Propagation.REQUIRED)
    protected BillAbstractHeadBean checkBillStatusNew(BillAbstractHeadBean bill) throws Exception {
        // 重新取出记录
        JSONObject json = new JSONObject();
        // Same lookup as checkBillStatus but without touching ph_timestamp. Submission and the BPM
        // actions use this variant.
        json.put("fields", "*");
        json.put("ent_id", bill.getEnt_id());
        json.put("billno", bill.getBillno());
        T oribill = (T) doSearchOne(json, getBeanClass());
        if (oribill == null)
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", MessageSourceHelper.getMessage(bill.fetchAnnotationTableName(), bill.getLang()), "billno", bill.getBillno());

        return oribill;
    }

    /**
     * 功能：审核单据 1. 检查单据状态是 未审核/待审核 的单据才能审核 2. 写单据日志 3. 执行子类特定事务回调 4. 可能会生成凭证
     *
     * @param jsonparam
     * @param session 审核人会话信息
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    @Override
    @SuppressWarnings("resource")
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 设置每次请求，启用租户机制
        UserDataRangeSrv.setlocalisrange(false);

        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        // billno is required because the later lookups and the status update are all keyed on it.
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        boolean force = false;
        // force is read as a boolean. In doBillAudit it only decides whether the audit log entry
        // is written.
        if (jsonparam.containsKey("force")) force = jsonparam.getBoolean("force");

        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        // The timestamp must be compared here, before doBillAudit runs, because checkBillStatus
        // inside it replaces the stored timestamp with the current time.
        checkBillTimestamp(session, bean);
        bean.initUpdateMember(session);

        // 审核单据信息
        Object auditdata = doBillAudit(bean, session, force);

        //审核单据发事件消息
        mallMessageTemplate.generateEventMessage(bean);

        // 返回
        JSONObject json = new JSONObject();
        // doBillAudit as written returns null, so the success message is used unless a subclass
        // override returns data while force is false.
        if (!force && auditdata != null) {
            json.put("data", auditdata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核成功!");
        }

        return ServiceResponse.buildSuccess(json);
    }

    // Runs after doBillAudit has already set status Y, so a billsgno of WAITTING changes the
    // result to W. A returned set adds more column names to the update, and null means only the
    // standard columns are written.
    protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
        // 选择了先审后录,直接设置单据状态为停滞
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) bill.setBillstatus(BillStatus.WAIT);
        return null;
    }

    // Empty hook called right after beforeBillAudit and before the status update. An exception
    // thrown here stops the audit before the status row is written.
    protected void bizBillAudit(BillAbstractHeadBean bill) throws Exception {
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        String status=null;
        try {
            // The accepted pre-audit status is the module's billwfstartflag, or N when it is
            // empty. When billmain is missing, billmain.get throws and the catch also falls back
            // to N.
            Map<String, Object> billmain = getbillmain(oribill);
            status= StringUtils.isEmpty(billmain.get("billwfstartflag")) == true ? BillStatus.NEW : billmain.get("billwfstartflag").toString();
        }catch (Exception e){
            status= BillStatus.NEW;
        }
        // 重复审核
        if (BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus())) {
            // A stored Y always fails, even with force.
            throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", oribill.getBillno());
        }
        else if(!status.equalsIgnoreCase(oribill.getBillstatus())){
            // Reached only when the stored status differs from the start status. W passes only
            // when the caller's billsgno is asyncaudit, and any other status passes only if it is
            // A. With start flag N, stored N or A passes, W passes with asyncaudit, and S fails
            // with the not-pending error.
            if(BillStatus.WAIT.equalsIgnoreCase(oribill.getBillstatus())) {
                if (!"asyncaudit".equalsIgnoreCase(bill.getBillsgno())) {
                    throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!", oribill.getBillno());
                }
            }else if(!(BillStatus.WAIT.equalsIgnoreCase(oribill.getBillstatus()) && "asyncaudit".equalsIgnoreCase(bill.getBillsgno()))&&!BillStatus.AUDITING.equalsIgnoreCase(oribill.getBillstatus()))
            throw new ServiceException("10000", "[{0}]单据不是待审核单据,不能审核!", oribill.getBillno());
        }

        // 处理主键
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // The incoming status is cleared, so the check below always sets Y. Only beforeBillAudit
        // can change it after that.
        bill.setBillstatus(null);

        // 已审核
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.NEW.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.AUDIT);
        }

        // 设置审核人
        if (StringUtils.isEmpty(bill.getAuditor()) && session != null)
            bill.setAuditor(session.getUser_code());
        // Operator fields come from the session only when the caller left them empty. The name is
        // built as [code]name, so user code 001 with name Admin gives [001]Admin.
        if (StringUtils.isEmpty(bill.getAuditor_name()) && session != null)
            bill.setAuditor_name("[" + session.getUser_code() + "]" + session.getUser_name());

        // 设置审核时间
        bill.setAuditdate(new Date());
        // 初始化最后修改人
        bill.setLastmodby(bill.getAuditor());
        bill.setLastmodby_name(bill.getAuditor_name());

        // 回调检查子类业务，及更新字段
        Set<String> keys = beforeBillAudit(bill);
        bizBillAudit(bill);
        // A null set from the hook becomes an empty one before the fixed columns are added. Only
        // these columns, plus any the hook named, are written.
        if (keys == null) keys = new HashSet<String>();

        // 沿用原有状态信息
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人
        keys.add("auditor"); //审核人编号
        keys.add("auditor_name"); //审核人
        keys.add("auditdate"); //审核日期

        // 更新记录
        super.doUpdate(bill, keys, "billno");

        // 更新回调
        afterBillAudit(bill);

        // 生成凭证
        doGenerateVoucher(bill, "BillAudit");

        // 追加日志
        if (!force)
            getOperlog().log(bill.getAuditor(), bill.getAuditor_name(), "审核", "", bill);

        // After the update, afterBillAudit runs, then the BillAudit voucher, then the log entry
        // unless force is true.
        return null;
    }

    // Empty hook that runs after the status row is written but before the voucher and the log, so
    // an override sees the final status on the bean.
    protected void afterBillAudit(BillAbstractHeadBean bill) throws Exception {
    }

    // 生成审核凭证
    public void doGenerateVoucher(BillAbstractHeadBean bill, String methodName) throws Exception {
        // The voucher service is looked up by bean name on every call. The method name (BillAudit,
        // BillCancel or BillVoid) tells it which operation triggered it, together with the
        // enterprise id, bill number and module id.
        VoucherService voucherService = SpringBeanFactory.getBean("mss.base.voucher", VoucherService.class);
        voucherService.doGenByBill(bill.getEnt_id(), methodName, bill.getBillno(), bill.billmoduleid);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 设置每次请求，启用租户机制
        UserDataRangeSrv.setlocalisrange(false);

        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        boolean force = false;
        if (jsonparam.containsKey("force")) force = jsonparam.getBoolean("force");

        // Same sequence as billaudit: the timestamp is compared first, then doBillCancel runs, and
        // its checkBillStatus overwrites the stored timestamp.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        checkBillTimestamp(session, bean);
        bean.initUpdateMember(session);

        // 单据取消
        Object canceldata = doBillCancel(bean, session, force);

        // 返回
        JSONObject json = new JSONObject();
        if (!force && canceldata != null) {
            json.put("data", canceldata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据取消成功!");
        }

        return ServiceResponse.buildSuccess(json);

    }

    // 提取为单独方法，以便子类可以覆盖取消时，更新某些字段
    // 为节省更新性能，只更新状态/最后修改人信息
    protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
        // 选择了先审后录,直接设置单据状态为停滞
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno()))
            bill.setBillstatus(BillStatus.WAIT);

        // Unlike the audit hook, this runs while billstatus is still null, so a W set here
        // survives. doBillCancel only replaces an empty or Y status with C.
        return null;
    }

    // 提取为单独方法，以便子类可以覆盖取消时，校验操作人的数据权限
    public void checkBillCancel(ServiceSession session, BillAbstractHeadBean oribill) {
        // 判断老记录是否已经取消或待审的单据
        if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus()))
            throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", oribill.getBillno());

        // Together the two checks allow only a stored Y. A stored C gets its own message, and
        // every other status gets the not-audited one.
        if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus()))
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", oribill.getBillno());
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // 判断是否可以取消
        checkBillCancel(session, oribill);

        // 处理主键信息
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // Clearing the status leaves the decision to the hooks and the rule below: an empty or Y
        // status becomes C, while W set for WAITTING stays.
        bill.setBillstatus(null);

        // 回调检查子类业务，及更新字段
        Set<String> keys = beforeBillCancel(bill);

        // 子类特定回调
        bizBillCancel(bill);

        // 已取消
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.CANCEL);
        }

        // 设置取消人
        if (StringUtils.isEmpty(bill.getCanceler()) && session != null && session.getUser_code() != null)
            bill.setCanceler(session.getUser_code());
        // Unlike audit, a session with a null user code or name leaves that canceler field as
        // sent. For example, code 001 with no user name sets canceler to 001 but keeps
        // canceler_name from the request.
        if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null && session.getUser_name() != null)
            bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());

        // 设置取消时间
        bill.setCanceldate(new Date());
        // 初始化最后修改人
        bill.setLastmodby(bill.getCanceler());
        bill.setLastmodby_name(bill.getCanceler_name());

        if (keys == null) keys = new HashSet<String>();

        // 沿用原有状态信息
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人
        keys.add("canceler"); //取消人编号
        keys.add("canceler_name"); //取消人
        keys.add("canceldate"); //取消日期

        // 更新记录
        super.doUpdate(bill, keys, "billno");

        // 取消单据日志
        getOperlog().log(bill.getCanceler(), bill.getCanceler_name(), "取消", "", bill);

        // 更新回调
        afterBillCancel(bill);

        // 生成凭证
        doGenerateVoucher(bill, "BillCancel");

        // Cancel always writes its log entry whatever force is, then runs afterBillCancel, and
        // generates the BillCancel voucher last, inside this method.
        return null;
    }

    // 取消单独提取的方法，子类覆盖者实现个性化的取消
    protected void bizBillCancel(BillAbstractHeadBean bill) throws Exception {

    }

    // Empty hook run after the cancel update and log entry, before the voucher.
    protected void afterBillCancel(BillAbstractHeadBean bill) throws Exception {

    }

    /** 单据作废
     *
     * @param session 操作用户
     * @param jsonparam {billno:"xxxx",force:‘Y’}
     * @return
     * @throws Exception
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billvoid(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        boolean force = false;
        if (jsonparam.containsKey("force")) force = jsonparam.getBoolean("force");

        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        checkBillTimestamp(session, bean);
        bean.initUpdateMember(session);

        // 单据作废
        Object voiddata = doBillVoid(bean, session, force);

        // 生成凭证
        doGenerateVoucher(bean, "BillVoid");

        // 返回
        JSONObject json = new JSONObject();
        // The BillVoid voucher is generated in this request method after doBillVoid returns, not
        // inside doBillVoid, so a direct call to doBillVoid produces no voucher.
        if (!force && voiddata != null) {
            json.put("data", voiddata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据作废成功!");
        }

        return ServiceResponse.buildSuccess(json);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillVoid(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // 判断老记录是否已经取消或待审的单据
        if (BillStatus.CANCEL.equalsIgnoreCase(oribill.getBillstatus()))
            throw new ServiceException("10000", "[{0}]单据已作废,不能重复作废!", oribill.getBillno());

        // Void uses the same status rule as cancel and also ends in status C. It differs only in
        // its messages, its log label and the absence of the biz hook.
        if (!BillStatus.AUDIT.equalsIgnoreCase(oribill.getBillstatus()))
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能作废!", oribill.getBillno());

        // 处理主键信息
        bill.setBillmoduleid(oribill.getBillmoduleid());
        bill.setBillstatus(null);

        // 回调检查子类业务，及更新字段
        Set<String> keys = beforeBillVoid(bill);

        // 已取消
        if (StringUtils.isEmpty(bill.getBillstatus()) || BillStatus.AUDIT.equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus(BillStatus.CANCEL);
        }

        // 设置取消人
        if (StringUtils.isEmpty(bill.getCanceler()) && session != null) bill.setCanceler(session.getUser_code());
        if (StringUtils.isEmpty(bill.getCanceler_name()) && session != null)
            bill.setCanceler_name("[" + session.getUser_code() + "]" + session.getUser_name());

        // 设置取消时间
        bill.setCanceldate(new Date());
        // 初始化最后修改人
        bill.setLastmodby(bill.getCanceler());
        bill.setLastmodby_name(bill.getCanceler_name());

        if (keys == null) keys = new HashSet<String>();

        // 沿用原有状态信息
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人
        keys.add("canceler"); //取消人编号
        keys.add("canceler_name"); //取消人
        keys.add("canceldate"); //取消日期

        // 更新记录
        super.doUpdate(bill, keys, "billno");

        // 取消单据日志
        getOperlog().log(bill.getCanceler(), bill.getCanceler_name(), "作废", "", bill);

        // 更新回调
        afterBillVoid(bill);

        return null;
    }

    // 作废单独提取的方法，子类覆盖时可更新某些字段
    protected Set<String> beforeBillVoid(BillAbstractHeadBean bill) throws Exception {
        // 选择了先审后录,直接设置单据状态为停滞
        if ("WAITTING".equalsIgnoreCase(bill.getBillsgno())) bill.setBillstatus(BillStatus.WAIT);
        // Runs before the final status is chosen, like the cancel hook, so a W set for WAITTING is
        // kept instead of being turned into C.
        return null;
    }

    // Empty hook run after the void update and log entry.
    protected void afterBillVoid(BillAbstractHeadBean bill) throws Exception {

    }

    // mktid/chid 条件转为明细表(billmktdetail/billchanneldetail)的查询条件
    @SuppressWarnings("resource")
    @Override
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass,
                            StringBuffer total) throws Exception {
        // 查询字段不是空的情况下，
        if (jsonparam != null && (!StringUtils.isEmpty(jsonparam.getString("mktid")) || !StringUtils.isEmpty(jsonparam.getString("chid")))) {
            // Plain mktid and chid filters become filters on the detail tables, but only when the
            // queried class declares billmktdetail or billchanneldetail. Otherwise the original
            // key stays in the conditions unchanged.
            Field mktfld = AbstractEntityBean.fetchDeclaredField(objClass, "billmktdetail");
            Field chlfld = AbstractEntityBean.fetchDeclaredField(objClass, "billchanneldetail");

            // 更新 mktid 条件
            if (mktfld != null && !StringUtils.isEmpty(jsonparam.get("mktid"))) {
                Object mktobj = jsonparam.get("mktid");
                jsonparam.remove("mktid");

                // A JSON object filter is moved as it is. Any other value becomes an $in condition
                // with ,% appended, so mktid 1001 turns into billmktdetail:mktid = {$in:
                // "1001,%"}.
                if (mktobj instanceof JSONObject) {
                    jsonparam.put("billmktdetail:mktid", mktobj);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("$in", mktobj + ",%");
                    jsonparam.put("billmktdetail:mktid", json);
                }
            }

            // 更新渠道编码
            if (chlfld != null && !StringUtils.isEmpty(jsonparam.get("chid"))) {
                Object chlobj = jsonparam.get("chid");
                jsonparam.remove("chid");

                if (chlobj instanceof JSONObject) {
                    jsonparam.put("billchanneldetail:chid", chlobj);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("$in", chlobj + ",%");
                    jsonparam.put("billchanneldetail:chid", json);
                }
            }
        }

        // jsonparam is changed in place, so the caller still sees the renamed keys after this call
        // returns.
        return super.doGet(jsonparam, objClass, total);
    }

    public BillOperLogService getOperlog() {
        // Created on first use from BillOperLogSrvImpl unless a log service was set through
        // setOperlog.
        if (operlog == null) {
            operlog = BillOperLogSrvImpl.getLog();
        }
        return operlog;
    }

    public void setOperlog(BillOperLogService operlog) {
        this.operlog = operlog;
    }

    // 获取HEAD单据ID字段对象
    protected Field getBillKeyField() throws IllegalArgumentException, IllegalAccessException {
        // 获取HEAD单据ID
        if (!StringUtils.isEmpty(getBillKey())) {
            // 调用静态方法
            return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getBillKey());
        }

        return null;
    }

    // 获取HEAD单据ID字段名
    protected String getBillKey() throws IllegalArgumentException, IllegalAccessException {
        return getBillKey(null);
    }

    // 获取HEAD单据ID字段名
    protected String getBillKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
        // 调用静态方法
        Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "BILL_KEY");
        // A bean class without a BILL_KEY field gives null, so getBillKeyField also returns null
        // and doAdd skips copying the number into a key field.
        if (fld == null) return null;

        return (String) fld.get(null);
    }

    @CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "billno")
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        // cc must already be a JSON array of strings, and an empty one is passed as null. A
        // missing comment is passed as an empty string.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());

        String comment = "";
        if (!StringUtils.isEmpty(jsonparam.get("comment"))) {
            comment = jsonparam.getString("comment");
        }
        // 单据提交
        dobillsubmit(bean, session, StringUtils.isEmpty(jsonparam.get("cc")) ? null : (List<String>) jsonparam.get("cc"), comment);
        JSONObject json = new JSONObject();
        json.put("msg", "[" + jsonparam.get("billno") + "] 单据提交成功!");
        return ServiceResponse.buildSuccess(json);
    }

    @Override
    public BillAbstractHeadBean findBill(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Uses the caller's JSON as the search condition as it is, without adding ent_id or
        // requiring billno.
        return (BillAbstractHeadBean) doSearchOne(jsonparam, getBeanClass());
    }

    /***
     * @api {POST} /api/billsubmitforthird 第三方提交单据
     * @apiName billsubmitforthird
     * @apiGroup Base_Bill
     * @apiDescription 单据提交
     * @apiParam (请求参数:) {String} billno 单据编号
     * @apiParamExample {json} 请求参数样例
     * {
     *     "billno":"S2140010000005"
     * }
     */
    @Override
    public ServiceResponse billsubmitforthird(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0}为空", "", "billno");
        //校验单号是否存在
        List<T> beans = super.doSearch(jsonparam, getBeanClass(), null);
        // The whole request is used as the search condition. When several rows match, only the
        // first one is used.
        if (beans == null || beans.size() <=0 )
            return ServiceResponse.buildFailure(session, "50000", "{0}单号不存在", jsonparam.get("billno"));
        //校验单据状态
        T bill = beans.get(0);
        // Rejected, auditing and already submitted bills throw. Any other status except an exact N
        // returns a failure response, and unlike most checks here this N test is case-sensitive.
        if (bill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT))
            throw new ServiceException("10000", "单据[{0}]是驳回状态，请先撤回单据，再提交!", bill.getBillno());
        if (bill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING))
            throw new ServiceException("10000", "单据[{0}]是审批中状态，不能提交!", bill.getBillno());
        if (bill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT))
            throw new ServiceException("10000", "单据[{0}]提交状态!", bill.getBillno());
        // 单号状态校验是为"N"
        if (!BillStatus.NEW.equals(bill.getBillstatus()))
            return ServiceResponse.buildFailure(session, "50000", "{0}单号状态不是[未审核],不能提交", jsonparam.get("billno"));
        //提交效验和触发临时文件
        TransactionStatus transactionStatus = null;
        // A separate transaction is opened only to run the call_billapprove procedure as a trial.
        // On success the PrebillApprovalException thrown right after it leads to the rollback in
        // the first catch, so the procedure's checks run but its writes are undone.
        transactionStatus = TransactionManager.newTransaction();
        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);

        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("billno", bill.getBillno());
            map.put("moduleid", bill.getBillmoduleid());
            storage.getSqlSessionTemplate().insert("call_billapprove", map);
            throw new PrebillApprovalException("预审正常，事务需要回滚");
        }catch (PrebillApprovalException ex){
            TransactionManager.rollback(transactionStatus);
            // 提交调用第三方审批流程
            if(thirdBPMServices != null){
                // Every enabled third-party service receives the submit, in list order.
                for(ThirdBPMService thirdBPMSrv : thirdBPMServices) {
                    if(thirdBPMSrv.isEnable()) {
                        thirdBPMSrv.sumbit(session, bill, BillStatus.SUBMIT);
                    }
                }
            }
            //提交正常，修改单据的状态
            Set<String> keys = new HashSet<>();
            keys.add("billstatus");
            bill.setBillstatus(BillStatus.SUBMIT);
            // Only billstatus is written, set to S, after the trial transaction has been rolled
            // back.
            super.doUpdate(bill, keys, "billno");
            //返回信息
            JSONObject jsonrtn = new JSONObject();
            jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] 提交成功!");
            return ServiceResponse.buildSuccess(jsonrtn);
        } catch(Exception ex) {
            //提交失败，连接数据库异常
            TransactionManager.rollback(transactionStatus);
            // Any other failure, such as an error raised by the procedure, rolls back the separate
            // transaction and is rethrown wrapped. Exceptions thrown inside the first handler are
            // not caught by this sibling handler and propagate as they are.
            throw new Exception(ex);
        }
    }

    /***
     * @api {POST} /api/billrepealforthird 第三方单据的撤回(单据从提交状态退出，可以编辑单据了)
     * @apiName billrepealforthird
     * @apiGroup Base_Bill
     * @apiDescription 单据的撤回
     * @apiParam (请求参数:) {String} billno 单据编号
     * @apiParamExample {json} 请求参数样例
     * {
     *     "billno":"S2140010000005"
     * }
     */
    @Override
    public ServiceResponse billrepealforthird(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0}为空", "", "billno");
        //校验单号是否存在
        List<T> beans = super.doSearch(jsonparam, getBeanClass(), null);
        if (beans == null || beans.size() <=0 )
            return ServiceResponse.buildFailure(session, "50000", "{0}单号不存在", jsonparam.get("billno"));
        //校验单据状态
        T bill = beans.get(0);

        // Only an exact S or R may be withdrawn. Each enabled third-party service is asked to
        // repeal before the stored status goes back to N.
        if (!BillStatus.SUBMIT.equals(bill.getBillstatus())  && !BillStatus.REJECT.equals(bill.getBillstatus())  )
            return ServiceResponse.buildFailure(session, "50000", "{0}单号状态不是[提交或驳回],不能撤回", jsonparam.get("billno"));

        // 删除第三方BPM流程实例
        if(thirdBPMServices != null){
            for(ThirdBPMService thirdBPMSrv : thirdBPMServices) {
                if(thirdBPMSrv.isEnable()) {
                    thirdBPMSrv.repeal(session, bill, BillStatus.SUBMIT);
                }
            }
        }

        Set<String> keys = new HashSet<>();
        keys.add("billstatus");
        bill.setBillstatus(BillStatus.NEW);
        super.doUpdate(bill, keys, "billno");

        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] 撤回成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    /***
     * @api {POST} /api/billcallbackforthird 第三方单据回调
     * @apiName billcallbackforthird
     * @apiGroup Base_Bill
     * @apiDescription 单据回调
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String billcallbackforthird(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001").toString();
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003").toString();
        // Only the first enabled service handles the callback, and its string is returned
        // directly. Later enabled services are not called.
        if (thirdBPMServices != null) {
            for (ThirdBPMService thirdBPMSrv : thirdBPMServices) {
                if (thirdBPMSrv.isEnable()) {
                    return thirdBPMSrv.callback(session, jsonparam, this);
                }
            }
        }
        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put("msg", "没有启用第三方审批流!");
        return ServiceResponse.buildSuccess(jsonrtn).toString();
    }

    /**
     * @api {POST} /api/billapprovalforthird 第三方回调审批通过
     * @apiName billapproveforthird
     * @apiGroup Base_Bill
     * @apiDescription 第三方单据审批
     * @apiParam (请求参数:) {String} billno 单据编号
     * @apiParamExample {json} 请求参数样例
     * {
     *     "billno":"S2140010000005"
     * }
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse billapproveforthird(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0}为空", "", "billno");

        // billislast is passed on as the last-step flag. Only Y, in any case, makes
        // dobillthirdbpmexec finish with a full audit.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());

        // 单据审批
        dobillthirdbpmexec(bean, BillStatus.AUDITING, session, jsonparam.getString("billislast"));

        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] 审核成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    // 获取当前用户发起的任务
    @Override
    public ServiceResponse getTaskByStarter(ServiceSession session, JSONObject jsonparam) throws Exception {

        Map<String, Object> bpmdata = new HashMap<String, Object>();
        // The BPM query is keyed only by the session user code. The same pattern is used by the
        // three task queries below.
        bpmdata.put("userid", session.getUser_code());

        return BpmService.getBpmService().getTaskByStarter(bpmdata);
    }

    // 获取当前用户待审批的任务
    @Override
    public ServiceResponse getTaskByApprover(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> bpmdata = new HashMap<String, Object>();
        bpmdata.put("userid", session.getUser_code());

        return BpmService.getBpmService().getTaskByApprover(bpmdata);
    }

    // 获取抄送给当前用户的任务
    @Override
    public ServiceResponse getTaskByCc(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> bpmdata = new HashMap<String, Object>();
        bpmdata.put("userid", session.getUser_code());

        return BpmService.getBpmService().getTaskByCc(bpmdata);
    }

    @Override
    public ServiceResponse getTaskListByApprover(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> bpmdata = new HashMap<String, Object>();
        bpmdata.put("userid", session.getUser_code());

        return BpmService.getBpmService().getTaskListByApprover(bpmdata);
    }

    /*
        获取流程键值
     */
    public String getprocessdefkey(BillAbstractHeadBean bill) {
        // Reads only the billisworkflow column of the first billmain row whose modeid equals the
        // bill's module id.
        FMybatisTemplate fs = getStorageOperations(FMybatisTemplate.class);
        Criteria criteria = Criteria.where("modeid").is(bill.getBillmoduleid());
        Query q = new Query(criteria);
        q.limit(1);
        q.fields().include("billisworkflow");
        Map<String, Object> billmain = (Map<String, Object>) fs.selectOne(q, "billmain");

        // The default key is BPM plus the module id, so module 10001 gives BPM10001. A
        // billisworkflow value containing | uses its second part instead: Y|PURFLOW gives PURFLOW,
        // while Y alone keeps the default.
        String processdefkey = "BPM" + bill.getBillmoduleid();
        if (billmain != null && !StringUtils.isEmpty(billmain.get("billisworkflow"))) {
            String[] s = billmain.get("billisworkflow").toString().split("\\|");
            if (s.length > 1) {
                processdefkey = s[1];
            }
        }
        return processdefkey;
    }
    /*
          获取单据主表信息
       */
    public Map<String, Object> getbillmain(BillAbstractHeadBean bill) {
        // Returns the whole billmain row for the module. It returns null when there is no such
        // row, and also when the query throws, because the catch drops the exception; callers
        // treat null as no module settings.
        FMybatisTemplate fs = getStorageOperations(FMybatisTemplate.class);
        Criteria criteria = Criteria.where("modeid").is(bill.getBillmoduleid());
        Query q = new Query(criteria);
        q.limit(1);
        Map<String, Object> billmain=null;
        try {
            billmain = (Map<String, Object>) fs.selectOne(q, "billmain");
        }catch (Exception e){

        }
        return billmain;
    }

    /*
        根据单据获取流程变量
     */
    public JSONObject getbpmvariable(BillAbstractHeadBean bill, ServiceSession session) {

        // The bill becomes plain JSON enriched with the session's role id, role code and post.
        // postid prefers the session postid and otherwise uses the station id parsed as a Long,
        // which throws if the station id is not numeric.
        JSONObject obj = (JSONObject) Utils.toNormalJSONObject(bill);
        if (!StringUtils.isEmpty(session.getRoleid())) {
            obj.put("roleid", session.getRoleid());
        }
        if (!StringUtils.isEmpty(session.getRolecode())) {
            obj.put("rolecode", session.getRolecode());
        }
        if (!StringUtils.isEmpty(session.getPostid())) {
            obj.put("postid", session.getPostid());
        } else if (!StringUtils.isEmpty(session.getStationId())) {
            obj.put("postid", Long.valueOf(session.getStationId()));
        }

        return obj;
    }

    //获取单据的muid
    public Object getmuid(BillAbstractHeadBean bill, ServiceSession session) {
        Object muid = null;
        try {
            // Reads the muid field reflectively. If the class lacks it or reading fails, the
            // session department code is used instead; a muid field holding null is returned as
            // null.
            muid = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "muid").get(bill);
        } catch (Exception e) {
            muid = session.getDeptcode();
            e.printStackTrace();
        }
        return muid;
    }

    /*
          获取提交BPM流参数
     */
    public Map<String, Object> getbpminfo(BillAbstractHeadBean bill, ServiceSession session, boolean getvariable, String billstatus) throws DocumentException, NumberFormatException, ParseException {

        // The given status is written onto the bean passed in. dobillsubmit relies on this,
        // because the S it stores on the record comes from here.
        bill.setBillstatus(billstatus);

        Map<String, Object> rtn = new HashMap<String, Object>();

        String processdefkey = getprocessdefkey(bill);
        // A process key of WYC, in any case, builds a sheet payload and an auth value from the
        // workflagtable and workflagtoken tables. Any other key builds the plain parameter map for
        // the internal BPM service.
        if ("WYC".equalsIgnoreCase(processdefkey)) {
            FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
            try {
                try {
                    SslUtils.ignoreSsl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String workconfig = "dbusrpub.workflagtable";

                // 按 rowno 升序排序
                Sort order = Sort.by(Sort.Direction.ASC, "rowno");
                Criteria criteria = Criteria.where("billmoduleid").is(bill.getBillmoduleid());
                Query query = new Query(criteria);
                query.with(order);
                List<Map<String, Object>> map = storage.select(query, workconfig);
                // A module with no workflagtable rows cannot be sent and fails with error 10000.
                if (map == null || map.size() == 0)
                    throw new ServiceException("10000", "单据模块未定义工作流提交信息【workflagtable】配置!");

                JSONObject rtntable = new JSONObject();
                String sheet = "";
                String billdets = "";
                for (Map<String, Object> worktable : map) {
                    String colsql = worktable.get("colsql").toString();
                    // In colsql, '{billno}' and {billno} both become the MyBatis parameter
                    // #{billno}, bound from para, while {ent_id} is pasted in as text. So where
                    // billno='{billno}' and ent_id={ent_id} with enterprise 7 becomes where
                    // billno=#{billno} and ent_id=7.
                    String sql = colsql.replace("'{billno}'", "{billno}").replace("{billno}", "#{billno}").replace("{ent_id}", String.valueOf(bill.getEnt_id()));
                    Map<String, Object> para = new HashMap<String, Object>();
                    para.put("value", sql);
                    para.put("billno", bill.getBillno());

                    List<Map<String, Object>> colvalues = storage.getSqlSessionTemplate().selectList("mybatis.sql.select", para);

                    // The rowno 0 row supplies the sheet head: the value column of its first
                    // result row, followed by an entry like ,"submiter":"[001]Admin". An empty
                    // result for that row throws at get(0).
                    if (worktable.get("rowno").toString().equalsIgnoreCase("0")) {
                        sheet = colvalues.get(0).get("value").toString();
                        Map<String, Object> utc = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

                        String v = utc.get("utctime").toString();
                        sheet += ",\"submiter\":\"[" + session.getUser_code() + "]" + session.getUser_name() + "\"";
                    } else {
                        // Every other row becomes one bracketed group. Column goods with values A
                        // and B gives [goods],[A],[B], and groups are joined as
                        // [[goods],[A],[B]],[[qty],[2]].
                        String colname = worktable.get("colname").toString();
                        String billdet = "[" + colname + "]";
                        for (Map<String, Object> det : colvalues) {
                            billdet += ",[" + det.get("value").toString() + "]";
                        }
                        if (billdets.isEmpty() || billdets.equals("")) {
                            billdets = "[" + billdet + "]";
                        } else {
                            billdets += ",[" + billdet + "]";
                        }
                    }

                }
                // The head and details are wrapped in braces, with sheetDetail as a quoted string.
                // With one group this gives
                // {head,"submiter":"[001]Admin","sheetDetail":"[[[goods],[A],[B]]]"}.
                sheet = "{" + sheet + ",\"sheetDetail\":\"[" + billdets + "]\"}";
                rtn.put("sheet", sheet);
                rtn.put("processdefkey", processdefkey);

                Query queryt = new Query();
                // workflagtoken is read with no conditions. Its first row holds the cached token,
                // its lifetime in seconds, the last refresh stamp and the request settings.
                Map<String, Object> token = storage.selectOne(queryt, "workflagtoken");
                double expired = Double.parseDouble(token.get("expires_in").toString());
                String lasttime = token.get("lasttime").toString();
                String curtime = sdf.get().format(new Date());

                String auth = null;
                // When the seconds since lasttime reach expires_in, a new token is requested with
                // the stored settings, saved with its lifetime and the current stamp, and used.
                // For example, expires_in 7200 with the last refresh 7300 seconds ago triggers a
                // refresh; otherwise the stored token is reused. An IOException during refresh
                // leaves auth null.
                if (DiffDate(curtime, lasttime) >= expired) {
                    String tokenurl = token.get("url").toString();
                    String authorization = token.get("authorization").toString();
                    String tokenkey = token.get("tokenkey").toString();
                    try {
                        Map<String, Object> paramap = new HashMap<String, Object>();
                        paramap.put("username", token.get("username").toString());
                        paramap.put("password", token.get("password").toString());
                        paramap.put("grant_type", token.get("grant_type").toString());

                        String[] rtnfields = {"access_token", "expires_in"};
                        JSONObject tokenjson = HttpUtils.postRequestWithAuthorization(tokenurl, paramap, authorization, rtnfields);
                        String tokenvalue = tokenjson.getString("access_token");
                        Integer expires_in = Integer.valueOf(tokenjson.getString("expires_in"));

                        Update updaterun = new Update();
                        updaterun.set("token", tokenvalue);
                        updaterun.set("expires_in", expires_in);
                        updaterun.set("lasttime", curtime);

                        Query queryrun = new Query();
                        storage.update(queryrun, updaterun, "workflagtoken");

                        auth = tokenkey + tokenvalue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        getLogger().info("bpm token errors:" + e.getMessage());
                    }
                } else {
                    auth = token.get("tokenkey").toString() + token.get("token").toString();
                }
                rtn.put("auth", auth);
            } finally {
                if (storage != null) {
                    // The storage handle is released in finally, whether the WYC branch succeeds
                    // or throws.
                    storage.destroy();
                }
            }
        } else {
            rtn.put("processdefkey", processdefkey);
            rtn.put("billid", bill.getBillno());
            rtn.put("billno", bill.getBillno());
            rtn.put("userid", session.getUser_code());

            //判断是否前台用户提交
            Object muid = null;
            // For approval or rejection the unit code is always the session department. For other
            // statuses, a bill whose billsource is APP uses its muid field, and anything else,
            // including a missing or null billsource, uses the session department.
            if (billstatus.equalsIgnoreCase(BillStatus.AUDITING) || billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
                muid = session.getDeptcode();
            } else {
                //获取单据来源billsource
                Object billsource = null;
                try {
                    billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill) == null ? "MSS" : AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill);
                } catch (Exception e) {
                    billsource = "MSS";
                }

                if (billsource.toString().equalsIgnoreCase("APP")) {
                    muid = getmuid(bill, session);
                } else {
                    muid = session.getDeptcode();
                }
            }

            rtn.put("unitcode", muid);

            // Position prefers the session postid over the station id and is left out when both
            // are empty.
            if (!StringUtils.isEmpty(session.getPostid())) {
                rtn.put("positionid", session.getPostid());
            } else if (!StringUtils.isEmpty(session.getStationId())) {
                rtn.put("positionid", session.getStationId());
            }

            rtn.put("billimoduleid", bill.getBillmoduleid());

            System.out.println("审批流参数:" + rtn.toString());
            // With getvariable true, the bill's fields plus the session role and post go under
            // variable. Every caller in this class passes true.
            if (getvariable == true) {
                JSONObject info = getbpmvariable(bill, session);
                info.put("billstatus", billstatus);
                rtn.put("variable", getbpmvariable(bill, session));
            }
        }
        return rtn;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Object dobillsubmit(BillAbstractHeadBean bill, ServiceSession session, List<String> cc, String comment) throws Exception {
        bill.initUpdateMember(session);
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatusNew(bill);

        Map<String, Object> billmain = getbillmain(oribill);
        // Submission accepts only the module's start status from billwfstartflag, or N when it is
        // empty or there is no billmain row. A stored S gets its own message.
        String status = billmain == null || StringUtils.isEmpty(billmain.get("billwfstartflag")) ? BillStatus.NEW : billmain.get("billwfstartflag").toString();

        // 重复提交
        if (BillStatus.SUBMIT.equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据提交,不能重复提交!", oribill.getBillno());
        }
        else if(!status.equalsIgnoreCase(oribill.getBillstatus())){
            throw new ServiceException("10000", "[{0}]单据不是未提交状态,不能提交!", oribill.getBillno());
        }
        // 处理主键
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // 设置提交状态
        bill.setBillstatus(BillStatus.SUBMIT);
        // 初始化最后修改人
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        // The last modifier falls back to the stored inputer when the session has no user code.
        // Session code 001 with name Admin gives lastmodby 001 and lastmodby_name [001]Admin.
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));

        Set<String> keys = null ;
        /**
         * 在回调之前提前预提交单据，调用事务存储过程校验预提交是否正常
         * 1、如果是正常的话，就会抛出一个异常，ServiceException("0", "")
         * 2、如果是异常类型的话，就抛出真实的异常
         * 3、非 Oracle 数据库直接调用prebillapprovalcheck方法
         * */
        if(isOracle()) {
            // On Oracle the stored-procedure trial runs through the container bean in its own
            // transaction and always ends in a ServiceException. Code 0 means it passed and is
            // swallowed, and any other code stops the submit. Other databases call the overridable
            // prebillapprovalcheck instead.
            try {
                this.getInstance().prebillapproval(bill);
            } catch (ServiceException ex) {
                if (!ex.getErrorCode().equalsIgnoreCase("0"))
                    throw ex;
            }
        }else {
            prebillapprovalcheck(bill);
        }

        // getbpminfo sets oribill's status to S, and that is the value the update below writes,
        // together with the timestamp and the last modifier copied from bill.
        Map<String, Object> bpminfo = getbpminfo(oribill, session, true, BillStatus.SUBMIT);

        // cc and comment are added to the BPM parameters only when they are non-empty.
        if (!StringUtils.isEmpty(cc) && cc.size() > 0) {
            bpminfo.put("cc", cc);
        }
        if (!StringUtils.isEmpty(comment)) {
            bpminfo.put("comment", comment);
        }

        // If the BPM submit throws, the status update, log entry and description step below are
        // all skipped.
        BpmService.getBpmService().submit(bpminfo);

        // 沿用原有状态信息
        if (keys == null) keys = new HashSet<String>();
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人

        // 更新记录
        oribill.setLastmodby(bill.getLastmodby());
        oribill.setLastmodby_name(bill.getLastmodby_name());
        // The stored record is written, not the request bean, so request fields other than these
        // four columns are not saved by a submit.
        super.doUpdate(oribill, keys, "billno");
        // 提交单据日志
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), "提交", "", bill);

        // 提交后处理流程描述
        PostBillsubmit(session, oribill);
        return null;
    }


    /**
     * ---------------单据提交后操作----------------
     * @param bill
     * table:billmain
     * fields:
     *         billbpmdesr:拼接对应字段的流程描述详细
     *
     * @return
     */
    public Set<String> PostBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
        // 处理流程描述
        Map<String, Object> billmain = getbillmain(bill);
        // Nothing happens without a billmain row or with an empty billbpmdesr, and the method
        // always returns null.
        if (billmain == null) return null;

        /**处理流程描述*/
        if (!StringUtils.isEmpty(billmain.get("billbpmdesr"))) {
            // billbpmdesr is a comma list of process variable names, which may be quoted. The
            // texts of this bill's process variables are joined in list order, so 'amount','store'
            // with texts 100 and S1 gives 100S1. Names without a text are skipped, and nothing is
            // written when the result is empty.
            String[] fileds = billmain.get("billbpmdesr").toString().split(",");

            Map<String, Object> para = new HashMap<String, Object>();
            para.put("procdefkey_", getprocessdefkey(bill));
            para.put("procinstkey_", bill.getBillno());
            para.put("fields", billmain.get("billbpmdesr").toString());
            SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
            List<Map<String, Object>> list = db.selectList("select_bpmfieldvar", para);
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < list.size(); i++) {
                map.put(list.get(i).get("name_").toString(), list.get(i).get("text_").toString());
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fileds.length; i++) {
                if (!StringUtils.isEmpty(map.get(fileds[i].replaceAll("'", "")))) {
                    sb.append(map.get(fileds[i].replaceAll("'", "")));
                }
            }

            if (!StringUtils.isEmpty(sb.toString())) {
                para.put("description_", sb.toString());
                db.update("upt_billbpmdesc", para);
            }
        }
        return null;
    }

    public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {

        return null;
    }

    /*
        保存提交流程
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {

        //执行保存
        ServiceResponse sre = this.add(session, jsonparam.toJSONString());
        // The record is saved first through add. A non-zero returncode ends here with the save
        // failure; on success the new id is read from the response under the id key.
        if (!sre.getReturncode().equals("0")) {
            return sre;
        }
        JSONObject rtn = (JSONObject) sre.getData();
        long id = (Long) rtn.get(getIdKey());
        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", session.getEnt_id());
        json.put(getIdKey(), id);

        // The saved bill is re-read by enterprise id and id, so submission works on the stored
        // values, including the number applied during add.
        T oribill = (T) doSearchOne(json, getBeanClass());
        try {
            dobillsubmit(oribill, session, StringUtils.isEmpty(jsonparam.get("cc")) ? null : (List<String>) jsonparam.get("cc"), "");
        } catch (Exception e) {
            //提交失败，删除已保存的单据
            doDelete(oribill, "ph_key");
            // On any submit error the saved bill is deleted again by ph_key, and the error text
            // goes into a failure response. doDelete accepts the bill only if its stored status is
            // still N.
            return ServiceResponse.buildFailure(session, "10000", "提交审批错误:{0}", e.getMessage());
        }

        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put(getIdKey(), Long.valueOf(id));
        jsonrtn.put("billno", oribill.getBillno());
        jsonrtn.put("msg", "单据提交成功!");

        return ServiceResponse.buildSuccess(jsonrtn);

    }

    /*
        审批
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    @CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "billno")
    public ServiceResponse billapproval(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Approve, reject, withdraw and add-task all go through billbpmexec and differ only in the
        // target status A, R, N or J.
        return billbpmexec(session, jsonparam, BillStatus.AUDITING);
    }

    /*
        拒绝
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    @CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "billno")
    public ServiceResponse billreject(ServiceSession session, JSONObject jsonparam) throws Exception {
        return billbpmexec(session, jsonparam, BillStatus.REJECT);
    }

    /*
        撤回
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    @CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "billno")
    public ServiceResponse billrepeal(ServiceSession session, JSONObject jsonparam) throws Exception {
        return billbpmexec(session, jsonparam, BillStatus.NEW);
    }

    /*
          BPM执行
       */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billbpmexec(ServiceSession session, JSONObject jsonparam, String billstatus) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        // comment, taskid and the whole request go to dobillbpmexec. The result message uses
        // getstatusname, so R gives 驳回.
        T bean = (T) StorageUtils.parseBeanObject(jsonparam, getBeanClass());

        // 单据审批/拒绝/撤回
        dobillbpmexec(bean, jsonparam.getString("comment"), jsonparam.getString("taskid"), billstatus, session, jsonparam);

        JSONObject jsonrtn = new JSONObject();
        jsonrtn.put("msg", "单据 [" + jsonparam.get("billno") + "] " + getstatusname(billstatus) + "成功!");
        return ServiceResponse.buildSuccess(jsonrtn);
    }

    public String getstatusname(String billstatus) {
        // Filled once when empty. Codes other than N, A, S, R and J return null, which then
        // appears as the action text.
        if (STATUSNAME.size() <= 0) {
            STATUSNAME.put("N", "撤销");
            STATUSNAME.put("A", "审批");
            STATUSNAME.put("S", "提交");
            STATUSNAME.put("R", "驳回");
            STATUSNAME.put("J", "加签");
        }
        return STATUSNAME.get(billstatus);
    }

    /*
        根据单据号获取任务轨迹
     */
    @Override
    public ServiceResponse gettask(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 判断 session 是否为空
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // 判断 jsonparam 是否为空
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (StringUtils.isEmpty(jsonparam.get("billno")))
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

        JSONObject json = new JSONObject();
        json.put("fields", "*");
        json.put("ent_id", session.getEnt_id());
        json.put("billno", jsonparam.get("billno"));

        T oribill = null;
        oribill = (T) doSearchOne(json, getBeanClass());
        // The bill is read by enterprise id and number. Its stored status is passed to getbpminfo,
        // which writes the same status back onto the bean.
        if (oribill == null)
            throw new ServiceException("10003", "{0} {1} [{2}] does not exist", getBeanTable(), "billno", jsonparam.get("billno"));

        //根据ID查询出数据
        Map<String, Object> bpmdata = getbpminfo(oribill, session, true, oribill.getBillstatus());
        return BpmService.getBpmService().gettask(bpmdata);
    }

    /*
          提交BPM流程
       */
    @Transactional(propagation = Propagation.REQUIRED)
    public Object dobillbpmexec(BillAbstractHeadBean bill, String comment, String taskid, String billstatus, ServiceSession session, JSONObject jsonparam) throws Exception {
        bill.initUpdateMember(session);

        String name = getstatusname(billstatus);
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatusNew(bill);
        // 校验审核
        if (!(oribill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) || oribill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) || oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)))
            throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", oribill.getBillno(), name);
        // The stored status must be S, A or R. A bill in R only accepts withdrawal (target N), so
        // approving or rejecting it again fails.
        if (oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW))
            throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", oribill.getBillno(), name);

        // 处理主键
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // 设置单据状态
        bill.setBillstatus(billstatus);
        // 初始化最后修改人
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));
        Set<String> keys = null;

        //处理审批流
        Map<String, Object> bpminfo = null;
        // BPM parameters are built from the stored record with the target status, and the
        // request's comment, addTaskInfo and cc are added to them.
        bpminfo = getbpminfo(oribill, session, true, billstatus);
        bpminfo.put("comment", comment);
        if (!StringUtils.isEmpty(jsonparam.get("addTaskInfo"))) {
            bpminfo.put("addTaskInfo", jsonparam.get("addTaskInfo"));
        }
        if (!StringUtils.isEmpty(jsonparam.get("cc"))) {
            bpminfo.put("cc", jsonparam.get("cc"));
        }
        //媒介处理
        Object sbid = null;
        try {
            sbid = AbstractEntityBean.fetchDeclaredField(oribill.getClass(), "sbid").get(oribill);
        } catch (Exception e) {
        }

        ServiceResponse resp=null;
        // Only approval runs the pre-approval check, with the same Oracle and non-Oracle split as
        // dobillsubmit, before asking BPM to approve. Rejection also sends the rejection notice
        // right away, while withdrawal and add-task only call BPM; none of these three sets resp.
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            if(isOracle()) {
                try {
                    this.getInstance().prebillapproval(bill);
                } catch (ServiceException ex) {
                    if (!ex.getErrorCode().equalsIgnoreCase("0"))
                        throw ex;
                }
            }else {
                prebillapprovalcheck(bill);
            }
            resp = BpmService.getBpmService().approval(bpminfo);
        } else if (billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            resp = BpmService.getBpmService().reject(bpminfo);
            notification(oribill, billstatus);
        } else if (billstatus.equalsIgnoreCase(BillStatus.NEW)) {
            BpmService.getBpmService().repeal(bpminfo);
        }else if (billstatus.equalsIgnoreCase(BillStatus.ADDTASK)) {
            BpmService.getBpmService().addtask(bpminfo);
        }

        // When the BPM reply data has ismulti Y, its billstatus replaces the target status on the
        // bean. A reply {ismulti:Y, billstatus:S} writes S instead of A.
        if(!StringUtils.isEmpty(resp)&&!StringUtils.isEmpty(resp.getData())){
            JSONObject json1 = JSONObject.parseObject(resp.getData().toString());
            if(!StringUtils.isEmpty(json1)){
              if(!StringUtils.isEmpty(json1.get("ismulti"))){
                  if("Y".equals(json1.getString("ismulti"))){
                      bill.setBillstatus(json1.getString("billstatus"));
                  }
              }
            }
        }

        // An add-task step stores A rather than J.
        if (billstatus.equalsIgnoreCase(BillStatus.ADDTASK)) {
            bill.setBillstatus(BillStatus.AUDITING);
        }

        if (keys == null) keys = new HashSet<String>();
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人

        // 更新记录
        super.doUpdate(bill, keys, "billno");
        // 提交单据日志
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), name, comment, bill);

        // After the status is written, approval checks the reply's islast flag. On Y the row is
        // reset to the module's start status and doBillAudit runs with force true, so it passes
        // its status check, writes Y and skips its own log entry; then the approval notice is
        // sent. Withdrawal also resets to the start status, so a withdrawn bill ends at
        // billwfstartflag rather than always at N.
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            if (!StringUtils.isEmpty(resp)) {
                if (!StringUtils.isEmpty(resp.getData())) {
                    JSONObject jsonrtn = JSONObject.parseObject(resp.getData().toString());
                    String islast = jsonrtn.getString("islast");
                    if (islast.equals("Y")) {
                        //审批最后一个节点
                        doReturnStatus(oribill);
                        doBillAudit(oribill, session, true);
                        //发送通知
                        notification(oribill, billstatus);
                    }
                }
            }
        } else if (billstatus.equalsIgnoreCase(BillStatus.NEW)) {
            doReturnStatus(oribill);
        }

        return null;
    }
    //预审：调用存储过程校验单据，校验通过时抛出错误码为0的异常以回滚事务
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void prebillapproval(BillAbstractHeadBean bill) throws Exception {
        // The status on entry is kept so it can be restored afterwards. The procedure runs only
        // when the module's billmain row has a taskid.
        String oldstatus = bill.getBillstatus();
        try {
            Map<String, Object> billmain = getbillmain(bill);
            //处理是否走流程
            if (billmain != null && !StringUtils.isEmpty(billmain.get("taskid"))) {
                 String status = StringUtils.isEmpty(billmain.get("billwfstartflag")) == true ? BillStatus.NEW : billmain.get("billwfstartflag").toString();
                 FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
                 Set<String> keys = new HashSet<>();
                 keys.add("billstatus");
                 // The row holds the module's start status while call_billapprove runs, and is
                 // then set back to the entry status.
                 bill.setBillstatus(status);
                super.doUpdate(bill, keys, "billno");


                Map<String, String> map = new HashMap<String, String>();
                map.put("billno", bill.getBillno());
                map.put("moduleid", bill.getBillmoduleid());
                storage.getSqlSessionTemplate().insert("call_billapprove", map);
                //重新更新单据的状态
                bill.setBillstatus(oldstatus);
                super.doUpdate(bill, keys, "billno");
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // Only the text after java.sql.SQLException: up to the next line break is kept, so "x
            // java.sql.SQLException: limit exceeded" followed by a newline becomes " limit
            // exceeded". Messages without that marker pass through whole.
            String[] str = msg.split("java.sql.SQLException:");
            if(str.length>1){
                String[] tempstr = str[1].split("\n");
                msg = tempstr[0];
            }
            throw new ServiceException("10000", msg);
        }finally {
            //重新更新单据的状态
            Set<String> keys = new HashSet<>();
            keys.add("billstatus");
            bill.setBillstatus(oldstatus);
            // The finally block restores the entry status again, so it is also restored when the
            // check fails. Because the method then always throws a ServiceException, which is
            // unchecked, Spring rolls back the separate transaction.
            super.doUpdate(bill, keys, "billno");
        }
        //当校验通过，抛出一个错误信息,用来回滚事务
        throw new ServiceException("0", "");
    }
    /*
        非 Oracle 数据库在单据提交/审批时调用的预审校验，子类可覆盖
     */
    public void prebillapprovalcheck(BillAbstractHeadBean bill) throws Exception {

    }

    /*
        单据主状态回滚为主表新增时的状态
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void doReturnStatus(BillAbstractHeadBean bill) throws Exception {

        // Writes only billstatus, set to billwfstartflag from billmain, or N when there is no row
        // or the flag is empty.
        Set<String> keys = new HashSet<>();
        keys.add("billstatus");

        Map<String, Object> billmain = getbillmain(bill);
        String status = billmain == null || StringUtils.isEmpty(billmain.get("billwfstartflag")) ? BillStatus.NEW : billmain.get("billwfstartflag").toString();
        bill.setBillstatus(status);
        super.doUpdate(bill, keys, "billno");
    }

    /*
        提供第三方审核
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public Object dobillthirdbpmexec(BillAbstractHeadBean bill, String billstatus, ServiceSession session,String lastflag) throws Exception {
        bill.initUpdateMember(session);

        // Unlike dobillbpmexec, this uses checkBillStatus, which refreshes the stored
        // ph_timestamp, and calls no BPM service; it only applies the status and writes the log
        // entry.
        String name = getstatusname(billstatus);
        // 校验信息
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // 校验审核
        if (!(oribill.getBillstatus().equalsIgnoreCase(BillStatus.SUBMIT) || oribill.getBillstatus().equalsIgnoreCase(BillStatus.AUDITING) || oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT)))
            throw new ServiceException("10000", "单据[{0}]只有提交和审批中状态时才能执行{1}!", oribill.getBillno(), name);

        if (oribill.getBillstatus().equalsIgnoreCase(BillStatus.REJECT) && !billstatus.equalsIgnoreCase(BillStatus.NEW))
            throw new ServiceException("10000", "单据[{0}]已被驳回,不能执行{1}操作!", oribill.getBillno(), name);

        // 处理主键
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // 设置单据状态
        bill.setBillstatus(billstatus);
        // 初始化最后修改人
        bill.setLastmodby(Utils.nvl(session.getUser_code(), oribill.getInputer()));
        bill.setLastmodby_name("[" + Utils.nvl(session.getUser_code(), oribill.getInputer()) + "]" + Utils.nvl(session.getUser_name(), oribill.getInputer_name()));
        Set<String> keys = null;

        if (keys == null) keys = new HashSet<String>();
        keys.add("billstatus"); // 单据状态
        keys.add("ph_timestamp"); // 保证乐观锁生效
        keys.add("lastmodby"); // 最后修改人编号
        keys.add("lastmodby_name"); //最后修改人

        // 更新记录
        super.doUpdate(bill, keys, "billno");
        // 提交单据日志
        getOperlog().log(bill.getLastmodby(), bill.getLastmodby_name(), name, "", bill);

        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            // With lastflag Y, an approval ends in doBillAudit with force false, which also writes
            // the audit log entry. No status reset comes first, so it relies on the stored A that
            // the update above just wrote.
            if("Y".equalsIgnoreCase(lastflag)) {
                doBillAudit(oribill, session, false);
            }
        }
        return null;
    }

    /*
        通知
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void notification(BillAbstractHeadBean bill, String billstatus) {
        String title = "";
        String notiinfo = "";
        String Notitype = "";
        String userid, postid;
        String billsource = null;

        try {
            // billsource defaults to MSS when the field is missing, unreadable or null.
            billsource = AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill) == null ? "MSS" : AbstractEntityBean.fetchDeclaredField(bill.getClass(), "billsource").get(bill).toString();
        } catch (Exception e) {
            billsource = "MSS";
        }
        //审批完成消息发送
        if (billstatus.equalsIgnoreCase(BillStatus.AUDITING)) {
            //1、审批通过发给提交人
            title = "单据审批提醒";
            notiinfo = "单号【" + bill.getBillno() + "】已审批通过";
            Notitype = "单据审批提醒";
            // 发消息
            mallMessageTemplate.generateEventMessage(bill);
        } else if (billstatus.equalsIgnoreCase(BillStatus.REJECT)) {
            //1、驳回时发给提交人
            title = "单据审批提醒";
            notiinfo = "单号【" + bill.getBillno() + "】已被驳回";
            Notitype = "单据审批提醒";
        } else {
            // Only approval and rejection send a notice. The approval branch also emits the event
            // message.
            return;
        }

        // For APP bills the receiver is the sbid value, falling back to the inputer, with post
        // 99999999; for all other bills it is the inputer with post 0.
        if (billsource.equalsIgnoreCase(BillSource.APP)) {
            //来源为APP，通知发给sbid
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
        FMybatisTemplate storage = null;
        // Errors are printed and swallowed, so a failed insert does not interrupt the approval or
        // submit that called it.
        try {
            storage = getStorageOperations(FMybatisTemplate.class);
            Map<String, String> map = new HashMap<String, String>();
            map.put("postid", postid);
            map.put("userid", userid);
            map.put("moduleid", moduleid);
            map.put("billno", billno);
            map.put("notiinfo", notiinfo);
            map.put("title", title);
            map.put("notitype", Notitype);
            storage.getSqlSessionTemplate().insert("insert_notification", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取单据记录
     *
     * @param session  会话信息
     * @param jsonparam {ids: '1,2', id: 1}
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            // 判断 session 是否为空
            if (session == null) return ServiceResponse.buildFailure(session, "50001");
            // 判断 jsonparam 是否为空
            if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");

            // A request must give either the id key or the master-slave key; when both are empty
            // the result is error 50004.
            String idkey = getIdKey();
            String table = getBeanTable();
            String masterkey = getMasterSlaveKey();

            // 单据号不存在
            if ((!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) &&
                    (!jsonparam.containsKey(masterkey) || StringUtils.isEmpty(jsonparam.get(masterkey)))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", table, idkey);
            }

            // ent_id is always overwritten from the session, whatever the caller sent.
            jsonparam.put("ent_id", session.getEnt_id());

            Object obj;
            // Without fields the full bean is returned; with fields, a map of the requested
            // columns is returned.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = doSearchOne(jsonparam, getBeanClass());
            } else {
                obj = doSearchOneForMap(jsonparam, getBeanClass());
            }

            if (obj == null) {
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", table, idkey, jsonparam.getLong(idkey));
            }

            // 按住户模糊
            obj = filter(obj, getBeanClass());

            // 包装对象
            JSONObject respdata = new JSONObject();
            // The result is wrapped under the table name, as {table: record}.
            respdata.put(table, obj);

            return ServiceResponse.buildSuccess(respdata);

        } catch (ServiceException ex) {
            // Only ServiceException becomes a failure response here; other exceptions propagate to
            // the caller.
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    // 单据新增状态时，给对应门店的审批人发送待审批通知
    @Transactional(propagation = Propagation.REQUIRED)
    public void sendmsg(BillAbstractHeadBean bill) {
        String mktcol = null;
        String mkt = null;
        String sendflag = "N";
        Map<String, Object> billmain = getbillmain(bill);
        // Notices are sent only when billmain has a non-empty billmktcol and billissendmsg is
        // exactly Y.
        if (billmain == null) return;
        mktcol = billmain.get("billmktcol") == null ? "" : billmain.get("billmktcol").toString();
        sendflag = billmain.get("billissendmsg") == null ? "N" : billmain.get("billissendmsg").toString();

        if (mktcol != null && !mktcol.isEmpty() && sendflag != null && !sendflag.isEmpty() && sendflag.equals("Y") == true) {
            try {
                // billmktcol names a bean field and is lower-cased before the lookup. A missing
                // field or null value prints the error and ends the method.
                mkt = AbstractEntityBean.fetchDeclaredField(bill.getClass(), mktcol.toLowerCase()).get(bill).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (mkt == null || mkt.isEmpty()) return;

            Map<String, String> map = new HashMap<String, String>();
            map.put("muid", mkt);
            map.put("moduleid", bill.getBillmoduleid());

            SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
            List<Map<String, Object>> list = db.selectList("select_billauditor", map);
            String userid = null;
            String postid = null;
            for (Map<String, Object> auditor : list) {
                postid = auditor.get("postid").toString();
                userid = auditor.get("userid").toString();

                //1、单据新增时，消息发给相应审批人
                if (bill.getBillstatus().equalsIgnoreCase(BillStatus.NEW) == true) {
                    //1、单据新增时，发给相应mkt的审批人
                    String title = "单据审批提醒";
                    String notiinfo = "单号【" + bill.getBillno() + "】待审批";
                    String Notitype = "单据审批提醒";
                    this.insertnotification(postid, userid, bill.getBillmoduleid(), bill.getBillno(), notiinfo, title, Notitype);
                } else {
                    return;
                }
            }
        }
    }

    //-----------------BPM流程获取提交人和审核人-----------
    public ServiceResponse getBillSubmitter(ServiceSession session, JSONObject jsonparam) throws Exception {

        // The BPM service expects billid, so the value is copied from billno; a billno that is not
        // a string fails this cast.
        jsonparam.put("billid", (String) jsonparam.get("billno"));
        return BpmService.getBpmService().getsubmitter(jsonparam);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse save(ServiceSession session, String param) throws Exception {
        return super.save(session, param);
    }

    public double DiffDate(String curdate, String comparedate) throws ParseException {
        // Both strings use yyyyMMddHHmmss. The millisecond difference is divided as a long, so the
        // result is whole seconds: 12:00:30 against 12:00:00 on the same day gives 30.0, and a
        // negative value means comparedate is later.
        Date now = sdf.get().parse(curdate);
        Date date = sdf.get().parse(comparedate);

        long l = now.getTime() - date.getTime();
        return l / 1000;
    }


    @Override
    public ServiceResponse getslave(ServiceSession session, JSONObject jsonparam) throws Exception {
        // slave names a detail field of the bean class and is removed from the conditions before
        // the search. ent_id defaults to the session's, and total_results carries the count text
        // that the search fills in.
        if (StringUtils.isEmpty(jsonparam.get("slave"))) throw new ServiceException("10000", "{0} is null", "slave");

        String slave = jsonparam.getString("slave");
        jsonparam.remove("slave");

        StringBuffer sbtotal = new StringBuffer();

        if (StringUtils.isEmpty(jsonparam.get("ent_id"))) jsonparam.put("ent_id", session.getEnt_id());

        Map<String, Class<?>> flds = getSlaveFields(getBeanClass());
        Class<?> clazz = flds.get(slave);

        List<?> lst = super.doSearchForMap(jsonparam, clazz, sbtotal);

        JSONObject json = new JSONObject();
        json.put(slave, lst);
        json.put("total_results", sbtotal.toString());

        return ServiceResponse.buildSuccess(json);
    }

    /*
        获取审批日志
     */
    @Override
    public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject jsonparam) throws Exception {

        // The BPM audit log is keyed by billno, so a billid sent by the caller overwrites any
        // billno.
        if (!StringUtils.isEmpty(jsonparam.get("billid"))) {
            jsonparam.put("billno", (String) jsonparam.get("billid"));
        }
        return BpmService.getBpmService().auditlog(jsonparam);
    }

    /*
        获取审批对应的流程
     */
    @Override
    public ServiceResponse getProcessList(ServiceSession session, JSONObject jsonparam) throws Exception {
        return BpmService.getBpmService().processList(jsonparam);
    }

    @Override
    public ServiceResponse getUserList(ServiceSession session, JSONObject jsonparam) throws Exception {
        return BpmService.getBpmService().getuserlist(jsonparam);
    }

    @Override
    public ServiceResponse getUserGroupList(ServiceSession session, JSONObject jsonparam) throws Exception {
        return BpmService.getBpmService().getgrouplist(jsonparam);
    }

    /*
        判断数据库类型是否为 Oracle
     */
    private Boolean isOracle() throws Exception {
        // Asks the storage template for its database type on every call; only ORACLE counts as
        // Oracle.
        FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
        QueryExtractor.DBTYPE dbtype = storage.getDBType();
        if (dbtype == QueryExtractor.DBTYPE.ORACLE) return true;
        return false;
    }

    @CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "billno")
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse billaddtask(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Add-task uses status J through the same BPM path, and dobillbpmexec stores A afterwards.
        return billbpmexec(session, jsonparam, BillStatus.ADDTASK);
    }
}
