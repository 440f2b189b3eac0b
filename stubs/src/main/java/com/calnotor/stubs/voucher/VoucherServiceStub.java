package com.calnotor.stubs.voucher;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.VoucherService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * STAND-IN for the platform's voucher module (bean "mss.base.voucher", VoucherService), which is another
 * module of the platform and not part of this repository. The bill service (BillCommonServiceImpl.doGenerateVoucher)
 * asks it for a voucher when a bill is audited, cancelled or voided.
 * <p>
 * What it does: voucher numbers count up per whid (the enterprise / warehouse id) from 1, and every voucher made
 * is recorded per bill number (in memory, for the life of the process): whid, siteid (the step that made it:
 * BillAudit / BillCancel / BillVoid), billno, billkind (the bill's module id), voucherno, date.
 * It is compiled only from stubs/ (pom.xml includes stubs/src/main/java); drop that include when the real
 * voucher module is deployed.
 */
@Service("mss.base.voucher")
public class VoucherServiceStub implements VoucherService {

    private final Map<Long, AtomicLong> vouchernos = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> vouchers = new ConcurrentHashMap<>();

    @Override
    public long getVoucherno(long whid) {
        return vouchernos.computeIfAbsent(whid, k -> new AtomicLong()).incrementAndGet();
    }

    @Override
    public void doGenByBill(long whid, String siteid, String billno, String billkind) throws Exception {
        JSONObject voucher = new JSONObject(true);
        voucher.put("voucherno", getVoucherno(whid));
        voucher.put("whid", whid);
        voucher.put("siteid", siteid);
        voucher.put("billno", billno);
        voucher.put("billkind", billkind);
        voucher.put("vdate", new Date());
        vouchers.computeIfAbsent(billno, k -> Collections.synchronizedList(new ArrayList<>())).add(voucher);
    }

    /**
     * mss.base.voucher.genVoucherByBill {whid(默认会话 ent_id), siteid, billno, billkind}: 生成凭证, 返回该单据的全部凭证
     */
    @Override
    public ServiceResponse genVoucherByBill(ServiceSession session, JSONObject parameterObject) throws Exception {
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (parameterObject == null || parameterObject.getString("billno") == null)
            return ServiceResponse.buildFailure(session, "50003");
        long whid = parameterObject.containsKey("whid") ? parameterObject.getLongValue("whid") : session.getEnt_id();
        String billno = parameterObject.getString("billno");
        doGenByBill(whid, parameterObject.getString("siteid"), billno, parameterObject.getString("billkind"));
        JSONObject data = new JSONObject();
        data.put("vouchers", getVouchers(billno));
        return ServiceResponse.buildSuccess(data);
    }

    // 该单据生成过的凭证(按生成顺序)
    public List<JSONObject> getVouchers(String billno) {
        List<JSONObject> list = vouchers.get(billno);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
