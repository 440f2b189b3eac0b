package com.calnotor.ocp.common.rest;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import org.apache.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 平台的服务入口: POST /rest?method=bean.method&ent_id=n, 请求体为 JSON 参数;
 * 会话取自查询参数(ent_id, user_code, user_name, lang ...), 调用期间保存在 getLocale() 中;
 * multipart 上传的文件以 List&lt;FileImportObject&gt; 传给服务; 数据为 {inputStream, filename} 的应答以文件下载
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
    public Response execute(@Context UriInfo uriInfo, String body) {
        JSONObject query = queryOf(uriInfo);
        return toResponse(execute(query.getString("method"), query, body, null));
    }

    /** multipart 上传: 文件部分成为 List<FileImportObject>, 其它部分(param 等)与查询参数一起交给服务 */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response upload(@Context UriInfo uriInfo, FormDataMultiPart form) {
        JSONObject query = queryOf(uriInfo);
        List<FileImportObject> files = new ArrayList<>();
        for (List<FormDataBodyPart> parts : form.getFields().values()) {
            for (FormDataBodyPart part : parts) {
                String filename = part.getContentDisposition().getFileName();
                if (filename != null) files.add(new FileImportObject(filename, part.getValueAs(InputStream.class)));
                else query.put(part.getName(), part.getValue());
            }
        }
        return toResponse(execute(query.getString("method"), query, null, files));
    }

    /** 查询参数(每个取第一个值) */
    private static JSONObject queryOf(UriInfo uriInfo) {
        JSONObject query = new JSONObject();
        uriInfo.getQueryParameters().forEach((k, v) -> query.put(k, v.get(0)));
        return query;
    }

    /** 数据为 {inputStream, filename} 时应答文件, 否则应答 JSON */
    private static Response toResponse(ServiceResponse resp) {
        if (resp.getData() instanceof Map && ((Map<?, ?>) resp.getData()).get("inputStream") instanceof InputStream) {
            Map<?, ?> file = (Map<?, ?>) resp.getData();
            String name = URLEncoder.encode(String.valueOf(file.get("filename")), StandardCharsets.UTF_8).replace("+", "%20");
            return Response.ok(file.get("inputStream"), MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename*=UTF-8''" + name).build();
        }
        return Response.ok(resp.toString(), MediaType.APPLICATION_JSON + ";charset=UTF-8").build();
    }

    /** 调用 method 指定的服务; query 中的 ent_id 等构成会话; files 不为空时为上传 */
    public static ServiceResponse execute(String method, JSONObject query, String body, List<FileImportObject> files) {
        ServiceSession session = null;
        try {
            session = query.toJavaObject(ServiceSession.class);
            if (session.getEnt_id() == null) return ServiceResponse.buildFailure(null, "50001");
            locale.set(session);
            Object ret = files == null ? reflect.executeClassMethod(method, session, body)
                    : reflect.executeClassMethodWithFiles(method, session, query, files);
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
