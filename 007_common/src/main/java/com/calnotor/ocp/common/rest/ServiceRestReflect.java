package com.calnotor.ocp.common.rest;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;
import org.apache.log4j.Logger;

/**
 * 平台的服务入口: POST /rest?method=bean.method&ent_id=n, 请求体为 JSON 参数;
 * 会话取自查询参数(ent_id, user_code, user_name, lang ...), 调用期间保存在 getLocale() 中
 */
@Path("/rest")
public class ServiceRestReflect {

    private static final Logger logger = Logger.getLogger(ServiceRestReflect.class);
    private static final ThreadLocal<ServiceSession> locale = new ThreadLocal<>();
    private static final ServiceMethodReflect reflect = new ServiceMethodReflect();

    public static ThreadLocal<ServiceSession> getLocale() {
        return locale;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public String execute(@Context UriInfo uriInfo, String body) {
        JSONObject query = new JSONObject();
        uriInfo.getQueryParameters().forEach((k, v) -> query.put(k, v.get(0)));
        return execute(query.getString("method"), query, body).toString();
    }

    /** 调用 method 指定的服务; query 中的 ent_id 等构成会话 */
    public static ServiceResponse execute(String method, JSONObject query, String body) {
        ServiceSession session = query.get("ent_id") == null ? null : query.toJavaObject(ServiceSession.class);
        if (session == null) return ServiceResponse.buildFailure(null, "50001");
        locale.set(session);
        try {
            Object ret = reflect.executeClassMethod(method, session, body);
            return ret instanceof ServiceResponse ? (ServiceResponse) ret : ServiceResponse.buildSuccess(ret);
        } catch (ServiceException ex) {
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        } catch (Exception ex) {
            logger.error("service " + method + " failed", ex);
            return ServiceResponse.buildFailure(session, "50000", String.valueOf(ex.getMessage()));
        } finally {
            locale.remove();
        }
    }
}
