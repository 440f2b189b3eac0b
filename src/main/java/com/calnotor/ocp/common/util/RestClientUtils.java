package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 调用平台的其它服务: POST {地址}?method=bean.method&ent_id=n, 请求体为 JSON 参数, 应答为 ServiceResponse 的 JSON.
 * 服务地址取自配置(用 {NGINX_INSIDE}/{NGINX_ENTRY} 代替 calnotor.rest.nginx.inside/entry):
 *   calnotor.rest.uri.&lt;方法全名&gt;  该方法的完整地址
 *   calnotor.rest.uri.&lt;bean名&gt;    该服务的 rest 地址, 后接 ?method=方法全名
 *   calnotor.rest.uri.&lt;opt&gt;       sendRequest 的 opt 指定的服务(如 portal)的 rest 地址
 *   calnotor.rest.uri.default      平台网关的 rest 地址
 * 远端的失败应答原样返回; 连接不上、超时或应答不是 JSON 时返回失败的 ServiceResponse(50004), 没有地址时 50005.
 */
public class RestClientUtils {

    private static final Logger logger = Logger.getLogger(RestClientUtils.class);

    public static final String URI_PREFIX = "calnotor.rest.uri.";
    public static final String OPT_NOTRACE = "notrace";

    private static final RestClientUtils defaultUtils = new RestClientUtils();
    private static GenericObjectPool<Client> clientPool;

    // 默认客户端: 配置 calnotor.rest.client 指定的 bean, 没有时为本类的实例
    public static RestClientUtils getRestUtils() {
        RestClientUtils utils = clientBean(EnvironmentParaUtils.getEnvPra("calnotor.rest.client", "RestClientUtils_OCM"));
        return utils == null ? defaultUtils : utils;
    }

    // 指定 bean 名的客户端, 没有该 bean 时用默认客户端
    public static RestClientUtils getRestUtils(String beanName) {
        RestClientUtils utils = clientBean(beanName);
        return utils == null ? getRestUtils() : utils;
    }

    // 名为 name 的 RestClientUtils bean, 没有时为 null
    private static RestClientUtils clientBean(String name) {
        if (!StringUtils.isEmpty(name) && SpringBeanFactory.containsBean(name)) {
            Object bean = SpringBeanFactory.getBean(name);
            if (bean instanceof RestClientUtils) {
                return (RestClientUtils) bean;
            }
        }
        return null;
    }

    /**
     * 方法的服务地址(含 ?method=), 只看方法或其 bean 名自己的配置; 没有配置时为 ""
     */
    public String queryServiceURI(String method) {
        if (StringUtils.isEmpty(method)) {
            return "";
        }
        String uri = getSetting(URI_PREFIX + method);
        if (!StringUtils.isEmpty(uri)) {
            return uri;
        }
        int idx = method.lastIndexOf('.');
        if (idx > 0) {
            uri = getSetting(URI_PREFIX + method.substring(0, idx));
            if (!StringUtils.isEmpty(uri)) {
                return withMethod(uri, method);
            }
        }
        return "";
    }

    public ServiceResponse sendRequest(ServiceSession session, String method, String json) {
        return sendRequest(session, method, json, null);
    }

    public ServiceResponse sendRequest(ServiceSession session, String method, JSONObject json, String opt) {
        return sendRequest(session, method, json == null ? null : json.toJSONString(), opt);
    }

    public ServiceResponse sendRequest(Long ent_id, String url, String json) {
        return sendRequest(new ServiceSession(ent_id), url, json, null);
    }

    public ServiceResponse sendRequest(long ent_id, String url, String json) {
        return sendRequest(Long.valueOf(ent_id), url, json);
    }

    /**
     * @param method 方法全名(bean.method)或完整的 http(s) 地址
     * @param opt    notrace: 不记调试日志; 其它值: 方法没有自己的地址时所用服务的配置名(如 portal)
     */
    public ServiceResponse sendRequest(ServiceSession session, String method, String json, String opt) {
        if (session == null) {
            session = new ServiceSession();
        }
        String url = resolveURL(method, opt);
        if (StringUtils.isEmpty(url)) {
            return ServiceResponse.buildFailure(session, "50005", "50005", method);
        }
        String body = json == null ? "{}" : json;

        RestClientOverWrite overWrite = getOverWrite();
        if (overWrite != null) {
            try {
                Map<String, Object> rewritten = overWrite.doOverWrite(session, method, url, body);
                if (rewritten != null && rewritten.get("url") != null) url = rewritten.get("url").toString();
                if (rewritten != null && rewritten.get("request") != null) body = rewritten.get("request").toString();
            } catch (Exception e) {
                return ServiceResponse.buildFailure(session, "50000", "50000", e.getMessage());
            }
        }
        url = withSession(url, session);

        boolean trace = !OPT_NOTRACE.equalsIgnoreCase(opt);
        long start = System.currentTimeMillis();
        if (trace) ServiceLogs.debuglog(session, "rest-request", "{0} {1}", start, url, body);
        String answer;
        int status;
        Client client = null;
        try {
            client = getClientPool().borrowObject();
            try (Response resp = client.target(URI.create(url)).request(MediaType.APPLICATION_JSON_TYPE)
                    .post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")))) {
                status = resp.getStatus();
                answer = resp.readEntity(String.class);
            }
        } catch (Exception e) {
            logger.warn("rest call " + url + " failed: " + e);
            return ServiceResponse.buildFailure(session, "50004", "50004", method, String.valueOf(e.getMessage()));
        } finally {
            if (client != null) getClientPool().returnObject(client);
        }
        if (trace) ServiceLogs.debuglog(session, "rest-response", "{0} {1}", start, status, answer);
        return parseResponse(session, method, status, answer);
    }

    // 由远端应答的 JSON 构造 ServiceResponse
    protected ServiceResponse parseResponse(ServiceSession session, String method, int status, String answer) {
        JSONObject json = null;
        try {
            Object parsed = StringUtils.isEmpty(answer) ? null : JSON.parse(answer);
            if (parsed instanceof JSONObject) json = (JSONObject) parsed;
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null || !json.containsKey("returncode")) {
            return ServiceResponse.buildFailure(session, "50004", "50004", method, "HTTP " + status + " " + answer);
        }
        return new ServiceResponse(json.getString("returncode"), json.getString("returndesc"), json.get("data"));
    }

    protected String resolveURL(String method, String opt) {
        if (StringUtils.isEmpty(method)) {
            return "";
        }
        if (method.startsWith("http://") || method.startsWith("https://")) {
            return replaceNginx(method);
        }
        String url = queryServiceURI(method);
        if (StringUtils.isEmpty(url) && !StringUtils.isEmpty(opt) && !OPT_NOTRACE.equalsIgnoreCase(opt)) {
            String base = getSetting(URI_PREFIX + opt);
            if (!StringUtils.isEmpty(base)) url = withMethod(base, method);
        }
        if (StringUtils.isEmpty(url)) {
            String base = getSetting(URI_PREFIX + "default");
            if (!StringUtils.isEmpty(base)) url = withMethod(base, method);
        }
        return url;
    }

    protected String getSetting(String key) {
        String value = EnvironmentParaUtils.getEnvPra(key, "");
        return StringUtils.isEmpty(value) ? "" : replaceNginx(value);
    }

    protected String replaceNginx(String value) {
        if (value.contains("{NGINX_INSIDE}")) value = value.replace("{NGINX_INSIDE}", PropertiesCommon.CONFIG.NGINX_INSIDE.getVal());
        if (value.contains("{NGINX_ENTRY}")) value = value.replace("{NGINX_ENTRY}", PropertiesCommon.CONFIG.NGINX_ENTRY.getVal());
        return value;
    }

    private static String withMethod(String base, String method) {
        return base + (base.contains("?") ? "&" : "?") + "method=" + encode(method);
    }

    // 会话(ent_id、用户、语言、token...)放到查询参数中, 地址里已有的不重复; 会话无 ent_id 时取当前服务调用的会话
    private static String withSession(String url, ServiceSession session) {
        JSONObject fields = (JSONObject) JSON.toJSON(session);
        if (session.getEnt_id() == null) {
            ServiceSession current = ServiceRestReflect.getLocale().get();
            fields.put("ent_id", current != null && current.getEnt_id() != null ? current.getEnt_id() : 0L);
        }
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : "";
        Map<String, Boolean> present = new HashMap<>();
        for (String part : query.split("&")) {
            if (!part.isEmpty()) present.put(part.split("=", 2)[0], Boolean.TRUE);
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() == null || present.containsKey(e.getKey())) continue;
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static RestClientOverWrite getOverWrite() {
        if (SpringBeanFactory.getContext() == null) return null;
        for (RestClientOverWrite ow : SpringBeanFactory.getContext().getBeansOfType(RestClientOverWrite.class).values()) {
            if (ow.isCanUse()) return ow;
        }
        return null;
    }

    private static synchronized GenericObjectPool<Client> getClientPool() {
        if (clientPool == null) {
            Map<String, Object> props = new HashMap<>();
            props.put("connectTimeout", EnvironmentParaUtils.getEnvPra("calnotor.rest.client.connectTimeout", "10000"));
            props.put("readTimeout", EnvironmentParaUtils.getEnvPra("calnotor.rest.client.readTimeout", "30000"));
            clientPool = new GenericObjectPool<>(new RestClientFactory(props));
            clientPool.setMaxTotal(EnvironmentParaUtils.getEnvPra("calnotor.rest.client.maxTotal", Integer.class, 32));
        }
        return clientPool;
    }
}
