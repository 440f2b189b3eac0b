/*
 * Checks and queries the payment state of business orders through a remote order-query service.
 * Both methods build the trade number by appending the bill number to a business type code, using
 * the codes in the nested interfaces. When no state value is passed in, `getStateByOutTradeNo`
 * reads it from the first pay-attach record, which `getPayAttachData` fetches. `verifyPay` answers
 * true or false and writes an `OrderFailureLogBean` through the storage bean for most rejections.
 * `queryPay` runs the same query but returns failure responses instead. The shared instance is
 * looked up by bean name through `SpringBeanFactory`.
 */
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.OrderFailureLogBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Date;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("HgoPayUtils")
public class HgoPayUtils {

    /**
     * Returns null when no bean named HgoPayUtils is registered, so static callers must check the
     * result before use.
     */
    public static HgoPayUtils getInstance() {

        if (!SpringBeanFactory.containsBean("HgoPayUtils"))
            return null;
        return SpringBeanFactory.getBean("HgoPayUtils", HgoPayUtils.class);
    }

    public FStorageOperations getStorageOperations() {
        // Looks the storage bean up by name on every call instead of keeping a reference.
        return SpringBeanFactory.getBean("StorageOperation", FStorageOperations.class);
    }

    // 商城业务类型
    public interface Smg {
        // 商城订单
        String ScanShop = "SORD";
    }

    // 活动业务类型
    public interface Activity {
        // 购买券
        String BuyCoupon = "BCOP";
        // 券退款
        String RefCoupon = "RCOP";
        // 购买礼品
        String BuyGift = "BGIF";
        // 礼品退款
        String RefGift = "RGIF";
    }

    // 停车业务类型
    public interface Park {
        // 停车支付
        String CarPark = "PARK";
        // 停车缴费退款
        String RefCarPark = "RPAR";
    }

    // 物业业务类型
    public interface Community {
        // 账单支付
        String Pay = "BMAL";
        // 退款
        String Refund = "RMAL";
    }

    // 会员卡充值业务类型
    public interface Wallet {
        // 会员卡购卡
        String BuyCard = "PURH";
        // 会员购卡退款
        String RefBuyCard = "RPUR";
        // 会员卡充值
        String Recharge = "CHAG";
        // 会员卡充值退款
        String RefRecharge = "RCHA";
    }

    // 订单取消
    public final String CancelOrder = "CANC";

    /**
     * Pre-fills a failure record with a new unique key, the session's enterprise id, the type,
     * state, bill number and the serialised query params; `insertLog` adds the cause and times
     * later. `query_params` must not be null, since `toJSONString` is called on it.
     */
    private OrderFailureLogBean createOrderFailureLog(ServiceSession session, String business_type, String gh_state,
            String billno, JSONObject query_params) {
        OrderFailureLogBean log = new OrderFailureLogBean();
        log.setPh_key(UniqueID.getUniqueID());
        log.setEnt_id(session.getEnt_id());
        log.setBusiness_type(business_type);
        log.setGh_state(gh_state);
        log.setOrderno(billno);
        log.setQuery_string(query_params.toJSONString());

        return log;
    }

    /**
     * Catches every storage exception and only writes its message to the debug log, so a failed
     * insert never changes the caller's result.
     */
    private void insertLog(ServiceSession session, OrderFailureLogBean log, String error_cause) {
        try {
            log.setError_cause(error_cause);
            // `request_time` and `tmdd` come from two separate `new Date()` calls, so they can
            // differ by a few milliseconds.
            log.setRequest_time(new Date());
            // 毫秒转成秒
            log.setTmdd(new Date().getTime() / 1000);
            getStorageOperations().insert(log);
        } catch (Exception e) {
            ServiceLogs.debuglog(session, "insertLog_err", e.getMessage(), 0);
        }
    }

    /**
     * 校验订单是否已经支付
     * @param session
     * @param business_type 业务类型：BMAL/账单支付
     * @param billno 业务单号
     * @param out_trade_no 支付时的流水号：业务类型+业务单号
     * @param transaction_id 微信订单号 注：如果恶意传过来重复的微信订单号，但是out_trade_no不一样会查询不到
     * @param gh_state 支付状态参数，为空时按out_trade_no查询
     * @param query_params 记录到失败日志的参数
     * @return 是否已支付
     */
    public boolean verifyPay(ServiceSession session, String business_type, String billno, String out_trade_no,
            String transaction_id, String gh_state, JSONObject query_params) {
        // The expected trade number is type followed by bill number; for example `BMAL` and `123`
        // give `BMAL123`, and `out_trade_no` must match it exactly. A null type or bill number
        // throws here, before the try block.
        String verifyTradeNo = business_type.concat(billno);
        // 创建订单核验失败日志
        OrderFailureLogBean log = createOrderFailureLog(session, business_type, gh_state, billno, query_params);
        // A mismatched trade number is logged and rejected before any remote call is made.
        if (!verifyTradeNo.equals(out_trade_no)) {
            insertLog(session, log, "\u0062\u0069\u006c\u006c\u006e\u006f\u4e0e\u006f\u0075\u0074\u005f\u0074\u0072\u0061\u0064\u0065\u005f\u006e\u006f\u4e0d\u5339\u914d");
            return false;
        }

        long starttime = new Date().getTime();

        // 未传入gh_state时根据支付流水号查询
        if (StringUtils.isEmpty(gh_state)) {
            // The failure record was already built with the state that was passed in, so later log
            // entries keep that empty value and not the one found here.
            gh_state = getStateByOutTradeNo(session, out_trade_no);
        }

        if (StringUtils.isEmpty(gh_state)) {
            insertLog(session, log, "无法找到gh_state");
            return false;
        }

        JSONObject jsonparam = buildVerifyParam(business_type, billno, gh_state);
        try {
            ServiceLogs.debuglog(session, "verifyPay_request", jsonparam.toJSONString(), starttime);

            // The service URI is resolved by name through the default rest utils, but the request
            // is sent through the instance named RestClientUtils_Wechat.
            String queryUrl = RestClientUtils.getRestUtils().queryServiceURI("omw.pay.orderquery");
            ServiceResponse response = RestClientUtils.getRestUtils("RestClientUtils_Wechat").sendRequest(session, queryUrl, jsonparam.toJSONString());
            ServiceLogs.debuglog(session, "verifyPay_response", JSONObject.toJSONString(response), starttime);

            JSONObject result = null;
            // The response data may be a JSON string or an already parsed object; anything else,
            // including null, is treated as a malformed result.
            if (response.getData() instanceof String) {
                result = JSON.parseObject((String) response.getData());
            } else if (response.getData() instanceof JSONObject) {
                result = (JSONObject) response.getData();
            } else {
                ServiceLogs.debuglog(session, "verifyPay_err", "订单查询返回结果格式错误", starttime);
                insertLog(session, log, "订单查询返回结果格式错误:".concat(JSONObject.toJSONString(response)));
                return false;
            }
            // Both `return_code` and `trade_state` must be present and equal SUCCESS, ignoring
            // case; this rejection returns false without writing a failure record.
            if (!result.containsKey("return_code") || !result.containsKey("trade_state")
                    || !result.getString("return_code").equalsIgnoreCase("SUCCESS")
                    || !result.getString("trade_state").equalsIgnoreCase("SUCCESS"))
                return false;

            // 传入微信订单号时需与查询结果一致
            if (!StringUtils.isEmpty(transaction_id)) {
                // When a transaction id is supplied, the queried `transaction_id` must equal it
                // exactly, case included.
                if (result.containsKey("transaction_id") && result.getString("transaction_id").equals(transaction_id))
                    return true;
                insertLog(session, log, "微信支付返回结果验证失败:".concat(JSONObject.toJSONString(result)));
                return false;
            }

            // With no transaction id supplied, a successful trade state alone is enough.
            return true;
        } catch (Exception e) {
            // Any exception, including a parse error on a string response, ends as false with a
            // failure record.
            ServiceLogs.debuglog(session, "verifyPay_err", e.getMessage(), starttime);
            insertLog(session, log, "订单验证异常:" + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same trade-number rule and state lookup as `verifyPay`, but returns a
     * `ServiceResponse`. Every failure uses code 10000, and success returns the remote query
     * result itself.
     */
    public ServiceResponse queryPay(ServiceSession session, String business_type, String billno, String gh_state) {
        String out_trade_no = business_type.concat(billno);
        long starttime = new Date().getTime();
        if (StringUtils.isEmpty(gh_state))
            gh_state = getStateByOutTradeNo(session, out_trade_no);
        if (StringUtils.isEmpty(gh_state))
            return ServiceResponse.buildFailure(session, "10000", "没有gh_state");

        JSONObject jsonparam = buildVerifyParam(business_type, billno, gh_state);
        try {
            ServiceLogs.debuglog(session, "isOrderPay_request", jsonparam.toJSONString(), starttime);

            String queryUrl = RestClientUtils.getRestUtils().queryServiceURI("omw.pay.orderquery");
            ServiceResponse response = RestClientUtils.getRestUtils("RestClientUtils_Wechat").sendRequest(session, queryUrl, jsonparam.toJSONString());
            ServiceLogs.debuglog(session, "isOrderPay_response", JSONObject.toJSONString(response), starttime);

            JSONObject result = null;
            if (response.getData() instanceof String) {
                result = JSON.parseObject((String) response.getData());
            } else if (response.getData() instanceof JSONObject) {
                result = (JSONObject) response.getData();
            } else {
                ServiceLogs.debuglog(session, "isOrderPay_err", "订单查询返回结果格式错误", starttime);
                return ServiceResponse.buildFailure(session, "10000", "订单查询返回结果格式错误");
            }
            if (!result.containsKey("return_code") || !result.containsKey("trade_state")
                    || !result.getString("return_code").equalsIgnoreCase("SUCCESS")
                    || !result.getString("trade_state").equalsIgnoreCase("SUCCESS"))
                return ServiceResponse.buildFailure(session, "10000", "没有查询到支付信息");

            // Adds the state that was used, which may have been looked up, so callers can reuse
            // it.
            result.put("gh_state", gh_state);
            return ServiceResponse.buildSuccess(result);
        } catch (Exception e) {
            ServiceLogs.debuglog(session, "isOrderPay_err", e.getMessage(), starttime);
            // An exception gives the same failure message as an unpaid trade, so callers cannot
            // tell the two apart from the message.
            return ServiceResponse.buildFailure(session, "10000", "没有查询到支付信息");
        }
    }

    // 查询支付附加数据
    private JSONObject getPayAttachData(ServiceSession session, JSONObject jsonparam) {
        // Calls `omw.payattach.search` with the `notrace` option. An exception is turned into a
        // failure response with code 50000, which then fails the return-code check, so the method
        // returns null.
        long starttime = new Date().getTime();
        JSONObject attachJson = null;
        ServiceResponse response = null;

        try {
            response = RestClientUtils.getRestUtils().sendRequest(session, "omw.payattach.search", jsonparam, "notrace");
            ServiceLogs.debuglog(session, "getPayattachData_response", JSONObject.toJSONString(response), starttime);
        } catch (Exception e) {
            ServiceLogs.debuglog(session, "getPayattachData_err", e.getMessage(), starttime);
            response = ServiceResponse.buildFailure(session, "50000", e.getMessage());
        }

        // Only a return code of "0" with object data is read; any other response gives null.
        if (response != null && response.getReturncode().equalsIgnoreCase("0") && response.getData() instanceof JSONObject) {
            JSONObject data = (JSONObject) response.getData();

            // When `total_results` is present it must be exactly 1, so zero or several matches
            // give null; when it is absent, the check is skipped.
            if (data.containsKey("total_results") && data.getInteger("total_results") != 1) {
                ServiceLogs.debuglog(session, "getPayattachData_err", "微信支付查询异常:".concat(JSONObject.toJSONString(response)), starttime);
                return null;
            }

            if (data.containsKey("pay_attach") && data.get("pay_attach") instanceof JSONArray) {
                JSONArray payAttachs = data.getJSONArray("pay_attach");
                // Only the first element of `pay_attach` is used, and only if it is a JSON object.
                if (payAttachs.get(0) instanceof JSONObject)
                    attachJson = payAttachs.getJSONObject(0);
            }
        }

        return attachJson;
    }

    /**
     * The `paydata` field holds a JSON string that is parsed again to read `attach`; a runtime
     * error during that step is logged and gives null.
     */
    public String getPayAttachByOutTradeNo(ServiceSession session, String out_trade_no) {
        long starttime = new Date().getTime();
        String attach = null;

        JSONObject jsonparam = new JSONObject();
        jsonparam.put("orderid", out_trade_no);
        JSONObject payAttachJson = getPayAttachData(session, jsonparam);
        if (payAttachJson != null && payAttachJson.containsKey("paydata")) {
            try {
                JSONObject attachJson = JSONObject.parseObject(payAttachJson.getString("paydata"));
                if (attachJson.containsKey("attach"))
                    attach = attachJson.getString("attach");
            } catch (RuntimeException e) {
                ServiceLogs.debuglog(session, "getPayAttach_err",
                        "微信支付查询异常:".concat(JSONObject.toJSONString(payAttachJson)), starttime);
            }
        }

        return attach;
    }

    /**
     * Returns the `state` field of the first pay-attach record for the trade number, or null when
     * there is no usable record.
     */
    public String getStateByOutTradeNo(ServiceSession session, String out_trade_no) {
        long starttime = new Date().getTime();
        String gh_state = null;
        JSONObject jsonparam = new JSONObject();
        jsonparam.put("orderid", out_trade_no);
        JSONObject payAttachJson = getPayAttachData(session, jsonparam);
        if (payAttachJson != null && payAttachJson.containsKey("state"))
            gh_state = payAttachJson.getString("state");

        return gh_state;
    }

    /**
     * The request body carries the state and the same type-plus-bill trade number that `verifyPay`
     * checks against.
     */
    private JSONObject buildVerifyParam(String business_type, String billno, String gh_state) {
        JSONObject json = new JSONObject();
        json.put("state", gh_state);

        json.put("out_trade_no", business_type.concat(billno));
        return json;
    }
}
