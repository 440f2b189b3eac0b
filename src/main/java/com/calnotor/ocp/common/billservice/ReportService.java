package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Report queries and single-table export. fromnewocp "1" queries the new ocp, and any other value
 * the old one. count takes a name and an arbitrary object rather than a session. export returns
 * its result as a String instead of a ServiceResponse, unlike query and getrptinfo.
 */
public interface ReportService {
    /**
     * 通过QueryRequest中的filter属性来查询SERVICE中的 rptname
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse query(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 通过QueryRequest中的filter属性来查询SERVICE中的 rptname
     * @param session
     * @param param
     * @param fromnewocp 值为1表示从新ocp查询，其他表示从旧ocp查询
     * @return
     * @throws Exception
     */
    public ServiceResponse query(ServiceSession session, JSONObject param, String fromnewocp) throws Exception;

    /**
     * 单据导出功能  只能单表导出 不可多张表关联导出
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public String export(ServiceSession session, JSONObject param) throws  Exception;

    /**
     * 获取导出条数
     * @param name
     * @param obj
     * @return
     */
    public long count (String name, Object obj);

    /**
     * 获取查询单个条件信息
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse getrptinfo(ServiceSession session, JSONObject param) throws Exception;

}
