package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 直接以 HTTP 调用第三方服务(不走平台的 /rest 协议)
 */
public class HttpUtils {

    private static final Logger logger = Logger.getLogger(HttpUtils.class);

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * POST 一段 JSON 文本, authorization 放入 Authorization 头(为空则不带)
     *
     * @return 应答文本
     */
    public static String doPost(String url, String body, String authorization) throws IOException {
        return post(url, "application/json;charset=UTF-8", body, authorization);
    }

    /**
     * 以表单方式 POST 参数并带 Authorization 头(如 OAuth 取 token), 应答为 JSON
     *
     * @param rtnfields 从应答中取出的字段
     * @return 只含 rtnfields 的 JSON
     */
    public static JSONObject postRequestWithAuthorization(String url, Map<String, Object> params, String authorization, String[] rtnfields) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), StandardCharsets.UTF_8));
            }
        }
        String resp = post(url, "application/x-www-form-urlencoded;charset=UTF-8", form.toString(), authorization);
        JSONObject json = JSONObject.parseObject(resp);
        if (json == null) throw new IOException("empty response from " + url);

        JSONObject rtn = new JSONObject();
        if (rtnfields == null) return json;
        for (String fld : rtnfields) {
            rtn.put(fld, json.get(fld));
        }
        return rtn;
    }

    private static String post(String url, String contentType, String body, String authorization) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            if (authorization != null && !authorization.isEmpty()) {
                conn.setRequestProperty("Authorization", authorization);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String resp = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                logger.error("POST " + url + " answered " + code + ": " + resp);
                throw new IOException("POST " + url + " answered HTTP " + code + ": " + resp);
            }
            return resp;
        } finally {
            conn.disconnect();
        }
    }
}
