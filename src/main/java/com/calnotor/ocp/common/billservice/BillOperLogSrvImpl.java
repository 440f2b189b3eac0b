package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.BillOperLogBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.Date;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 单据操作日志服务: 写入 billoperlog 表(与单据操作同一事务); 作为组件服务可按 billno 查询 (billoperlog.search)
 */
@Service("billoperlog")
public class BillOperLogSrvImpl extends BasicComponentService<BillOperLogBean> implements BillOperLogService {

    public static BillOperLogService getLog() {
        return SpringBeanFactory.getBean("billoperlog", BillOperLogService.class);
    }

    @Override
    public void log(BillOperLogBean log) {
        if (log.getPh_key() == 0) log.setPh_key(UniqueID.getUniqueID());
        if (log.getOperdate() == null) log.setOperdate(new Date());
        getStorageOperations().insert(log);
    }

    @Override
    public void log(long billkey, String billno, String module_id, String operate, String remark, String operator, String operator_name) {
        BillOperLogBean log = new BillOperLogBean();
        log.setBillkey(billkey);
        log.setBillno(billno);
        log.setBillmoduleid(module_id);
        log.setOperate(operate);
        log.setRemark(remark);
        log.setOperator(operator);
        log.setOperator_name(operator_name);
        log(log);
    }

    // 调用者按 (操作人, 操作人名称, 操作, 备注, 单据) 传参
    @Override
    public void log(String operator, String operator_name, String operate, String remark, BillAbstractHeadBean input) {
        log(null, operator, operator_name, operate, remark, input);
    }

    // 调用者按 (操作, 备注, 单据) 传参, 操作人取单据的最后修改人
    @Override
    public void log(String operate, String remark, BillAbstractHeadBean input) {
        log(null, input.getLastmodby(), input.getLastmodby_name(), operate, remark, input);
    }

    // 调用者按 (会话, 操作人, 操作人名称, 操作, 备注, 单据) 传参; 操作人为空时取会话用户
    @Override
    public void log(ServiceSession session, String operator, String operator_name, String operate, String remark, BillAbstractHeadBean input) {
        BillOperLogBean log = new BillOperLogBean();
        log.setEnt_id(input.getEnt_id());
        if (log.getEnt_id() == 0 && session != null && session.getEnt_id() != null) log.setEnt_id(session.getEnt_id());
        log.setBillkey(input.getPh_key());
        // 请求传入的单据只有单号: 取库中该单据的主键
        if (log.getBillkey() == 0 && !StringUtils.isEmpty(input.getBillno())) {
            BillAbstractHeadBean stored = getStorageOperations().selectOne(new Query(Criteria.where("ent_id").is(log.getEnt_id()).and("billno").is(input.getBillno())), input.getClass());
            if (stored != null) log.setBillkey(stored.getPh_key());
        }
        log.setBillno(input.getBillno());
        log.setBillmoduleid(input.getBillmoduleid());
        log.setBillstatus(input.getBillstatus());
        log.setOperate(operate);
        log.setRemark(remark);
        if (StringUtils.isEmpty(operator) && session != null) {
            operator = session.getUser_code();
            operator_name = "[" + session.getUser_code() + "]" + session.getUser_name();
        }
        log.setOperator(operator);
        log.setOperator_name(operator_name);
        log(log);
    }
}
