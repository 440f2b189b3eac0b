package com.calnotor.ocp.common.fileio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;
import java.util.Map;

/**
 *
 * @title     导入通用服务接口
 */
public interface FileImportService {

    /**
     * 组装返回信息
     * @param session 会话对象
     * @param respJson 输出文件
     * @param reqJson 请求参数
     * @param inputJson 整体输入参数
     * @param rootObject 输入参数根节点树
     * @param commonArray 非根节点树
     * @throws Exception 异常抛出
     */
    void doResponseServiceImp(ServiceSession session, String respJson, String reqJson,
                              JSONObject inputJson, JSONArray rootObject, JSONArray commonArray)
            throws Exception;

    /**
     * 获取文件导入配置信息
	 * @param session 会话对象
     * @param formData form表单对象
     * @return ServiceResponse
     * @throws Exception 异常抛出
     */
    ServiceResponse getConfig(ServiceSession session, JSONObject formData) throws Exception;


    /**
     * 完成导入动作前置动作
     * @param session       会话对象
     * @param retJsonObject jsonObject
     * @param importList    importList
     * @return jsonObject
     * @throws Exception    异常抛出
     */
    JSONObject beforeFileImport(ServiceSession session, JSONObject retJsonObject,
                                List<FileImportObject> importList) throws Exception;
    /**
     * 打印数据
     * @return List<Map<String, Object>> 打印数据集合
     */
    List<Map<String, Object>> getOutStyle() throws Exception;
}
