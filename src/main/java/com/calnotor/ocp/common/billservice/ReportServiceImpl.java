package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.github.pagehelper.PageHelper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

/*
* 报表服务的基类: queryid 为 mapper XML 中的查询语句(如 mapper/report.xml 的 report.*), 参数为 ent_id 及请求的各参数;
* 查询、导出、合计由子类(VirtualFieldReportServiceImpl, 兼容虚拟字段)实现
**/
public abstract class ReportServiceImpl extends BasicComponent implements ReportService {

	/**
	 * 查询 name 的记录数(PageHelper 生成 count 语句)
	 */
	@Override
	public long count(String name, Object obj) {
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		return PageHelper.count(() -> db.selectList(name, obj));
	}

	/**
	 * 查询单条记录(queryid 的第一行)
	 */
	@Override
	public ServiceResponse getrptinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null) { return ServiceResponse.buildFailure(session,"50001"); }
		if(StringUtils.isEmpty(jsonparam) || StringUtils.isEmpty(jsonparam.get("queryid"))) { return ServiceResponse.buildFailure(session,"50000", "{0} {1} is empty","","queryid"); }
		Map<String,Object> param = new HashMapCase();
		param.putAll(jsonparam);
		param.put("ent_id", session.getEnt_id());
		List<Map<String, Object>> list = doQuery(jsonparam.getString("queryid"), param, new RowBounds(0, 1), null);
		return ServiceResponse.buildSuccess(list.isEmpty() ? null : list.get(0));
	}

	/**
	 * 执行查询; rowBounds 不为空时分页, total 不为空时写入总数
	 */
	public abstract List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total);

	/**
	 * 合计列: "a,b" -> "sum(a) a,sum(b) b"
	 */
	public abstract String sumcol_sql(String cols) throws Exception;

	/**
	 * 合计行: tot_queryid 以 tot_cols 的合计查询, 各合计值放入 json
	 */
	protected abstract void getReportTot(ServiceSession session, JSONObject json, JSONObject jsonparam, StringBuffer total);
}
