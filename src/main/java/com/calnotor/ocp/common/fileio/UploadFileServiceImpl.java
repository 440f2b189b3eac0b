/*
 * Stores, fetches, pages through and deletes uploaded files through an FMongoTemplate, reading
 * every request's parameters from a JSON string. save takes exactly one FileObject, sets its
 * auto-delete flag, TTL and uid from the request, then passes it to either temporary or resource
 * storage. get looks a file up by uuid first and falls back to uid. list loads every file and
 * slices one page in memory, while clear and remove delegate expiry and deletion to the template.
 */
package com.calnotor.ocp.common.fileio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMongoTemplate;
import com.calnotor.omd.storage.FileObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class UploadFileServiceImpl {

    /**
     * The only state; it is set once by the constructor and used by every operation.
     */
    private FMongoTemplate template;

    public UploadFileServiceImpl(FMongoTemplate template) {
        this.template = template;
    }

    /**
     * 保存上传的文件
     *    参数：
     *    	uid : 业务提交时上传的id，唯一id，业务侧保证唯一性
     *    	type: 类型  0=临时文件  1=资源文件
     *    	ttl : 临时文件的失效超时时间
     *
     *    返回：保存文件的唯一标识符
     *
     * @param session 系统对象
     * @param req     文件参数
     * @param list    文件
     * @return ServiceResponse
     */
    public ServiceResponse save(ServiceSession session, String req, List<FileObject> list) {
        if (list == null || list.isEmpty()) {
            return ServiceResponse.buildFailure(session, "没有上传文件");
        }
        if (list.size() > 1) {
            return ServiceResponse.buildFailure(session, "只支持单文件上传");
        }
        JSONObject params = JSONObject.parseObject(req);

        String id_string = params.getString("uid");
        String type = params.getString("type");
        String ttl = params.getString("ttl"); // 单位 秒

        FileObject fo = list.get(0);

        // 默认不自动删除
        boolean autodel = false;
        // 过期时间
        long ttl_seconds = -1;
        // Types "0"/"temp" become auto-deleted temp files. Any other type, including null or an
        // unknown value, leaves autodel false and is stored as a resource, but only "1"/"resource"
        // enforces the uid check below.
        if ("0".equals(type) || "temp".equals(type)) {
            // 临时文件
            autodel = true;
            if (ttl != null && !ttl.isEmpty()) {
                // The TTL is in seconds, so "3600" gives 3600. A non-numeric value makes
                // Long.valueOf throw NumberFormatException, and a missing TTL keeps -1.
                ttl_seconds = Long.valueOf(ttl);
            }
        }
        else if("1".equals(type) || "resource".equals(type)){
            // 资源
            autodel = false;

            if (id_string == null || id_string.isEmpty()) {
                return ServiceResponse.buildFailure(session, "10000", "上传资源文件必须指定唯一标识(uri或uuid)");
            }
        }
        //有uid使用uid，没uid生成uuid
        String uuid;
        // Only temp files or untyped uploads can reach here without a uid, because resource
        // uploads have already failed without one.
        if (id_string == null || id_string.isEmpty()) {
            // 生成新的 uuid
            id_string = UUID.randomUUID().toString();
        }

        fo.setAutodel(autodel);
        fo.setTtl_seconds(ttl_seconds);
        fo.setUid(id_string);

        // Routing reads the flag just set on the FileObject, so it matches the type decision
        // above.
        if(fo.isAutodel()){
            // 临时文件
            uuid = template.tempfileSave(fo.getFilename(), fo.getUid(), fo.getContentType(), fo.getTtl_seconds(),
                    fo.getStream());
        }else{
            // 保存文件
            uuid = template.resourceSave(fo.getFilename(), fo.getUid(), fo.getContentType(), fo.getStream());
        }

        JSONObject rtn = new JSONObject();
        // The returned uuid is whatever the template's save call produced, which can differ from
        // the uid set on the file.
        rtn.put("uuid", uuid);
        return ServiceResponse.buildSuccess(rtn);
    }

    /**
     * 根据uuid或uid获取文件
     * @param session 系统对象
     * @param req 文件对象
     * @return FileObject
     */
    public FileObject get(ServiceSession session, String req) {
        if (!StringUtils.hasLength(req)) {
            req = "{}";
        }
        JSONObject params = JSONObject.parseObject(req);
        String uuid = params.getString("uuid");
        FileObject file = null;

        // A non-empty uuid takes precedence. Otherwise the uid, possibly null, is passed to the
        // uid lookup.
        if (StringUtils.hasLength(uuid)) {
            // 使用文件uuid下载
            file = template.fileBrower(uuid);
        }
        else {
            String uid = params.getString("uid");
            file = template.fileBrowerByUid(uid);
        }
        return file;
    }

    public ServiceResponse list(ServiceSession session, String req) {
        if (!StringUtils.hasLength(req)) {
            req = "{}";
        }
        JSONObject params = JSONObject.parseObject(req);
        String _pageno = params.getString("pageno");
        String _pagesize = params.getString("pagesize");

        int pageno, pagesize;
        if (!StringUtils.hasLength(_pageno)) {
            pageno = 1;
        }
        else {
            pageno = Integer.valueOf(_pageno);
        }
        if (!StringUtils.hasLength(_pagesize)) {
            pagesize = 40;
        }
        else {
            pagesize = Integer.valueOf(_pagesize);
        }

        // Fetches the full list in one call; paging below happens in memory.
        List<FileObject> list = template.fileBrower(false);

        // 分页
        List<FileObject> rs = new ArrayList<>();
        // With pageno 3 and pagesize 40, the start index is 80 and items 80 to 119 are returned if
        // present. pageno 0 or below counts as 1, and a pagesize of 0 yields an empty page.
        int i = (Math.max(pageno, 1) - 1) * pagesize, n = 0;
        for (; i < list.size(); i++) {
            if (n >= pagesize) {
                break;
            }
            rs.add(list.get(i));
            n++;
        }

        JSONObject data = new JSONObject();
        // total is the size of the whole list, not of the returned page.
        data.put("total", list.size());
        data.put("list", rs);
        return ServiceResponse.buildSuccess(data);
    }

    public ServiceResponse clear(ServiceSession session, String req) {
        template.cleanExpired();
        return ServiceResponse.buildSuccess("成功清理过期文件");
    }

    public ServiceResponse remove(ServiceSession session, String req) {
        JSONObject params = JSONObject.parseObject(req);
        String uuid = params.getString("uuid");

        if (uuid != null && uuid.length() > 0) {
            template.fileRemove(uuid);
        }

        // A single uuid and a list can both be given in one request. Each list entry is turned
        // into a string with String.valueOf before removal.
        if (params.containsKey("list")) {
            JSONArray list = params.getJSONArray("list");

            if (list != null) {
                for (Object s : list) {
                    uuid = String.valueOf(s);
                    template.fileRemove(uuid);
                }
            }
        }

        return ServiceResponse.buildSuccess("ok");
    }
}
