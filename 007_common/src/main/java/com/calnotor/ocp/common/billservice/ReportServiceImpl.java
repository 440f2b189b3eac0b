package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

/*
* 查询和导出报表服务: queryid 为 mapper XML 中的查询语句(如 mapper/report.xml 的 report.*),
* 参数为 ent_id 及请求的各参数; page_no/page_size 分页(总数 total_results), tot_queryid/tot_cols 合计
**/
public class ReportServiceImpl extends BasicComponent implements ReportService {

	/**
	* 通用查询方法
	 */
	@Override
	public ServiceResponse query(ServiceSession session, JSONObject jsonparam) throws Exception {
		return query(session, jsonparam, "report");
	}

	/**
	 * 通用查询方法 指定返回json对象的key
	 */
	@Override
	public ServiceResponse query(ServiceSession session, JSONObject jsonparam, String datakey) throws Exception {
		if(session == null) { return ServiceResponse.buildFailure(session,"50001"); }
		if(StringUtils.isEmpty(jsonparam)) { return ServiceResponse.buildFailure(session,"50003"); }
		if(StringUtils.isEmpty(jsonparam.get("queryid"))) { return ServiceResponse.buildFailure(session,"50000", "{0} {1} is empty","","queryid"); }

		int pageno = -1;
		int pagesize = 40;
		if(!StringUtils.isEmpty(jsonparam.get("page_no"))) { pageno = Math.max(jsonparam.getInteger("page_no"), 1); }
		if(!StringUtils.isEmpty(jsonparam.get("page_size"))) { pagesize = jsonparam.getInteger("page_size"); pagesize = pagesize <= 0 ? 40 : Math.min(pagesize, 10000); pageno = Math.max(pageno, 1); }
		jsonparam.remove("page_no");
		jsonparam.remove("page_size");

		StringBuffer total = new StringBuffer();
		JSONObject json = new JSONObject();
		json.put(datakey, doQuery(jsonparam.getString("queryid"), toParam(session, jsonparam), pageno >= 1 ? new RowBounds((pageno-1)*pagesize, pagesize) : null, total));
		json.put("total_results", total.length() > 0 ? total.toString() : "0");
		getReportTot(session, json, jsonparam, total);
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 通用导出方法(html 表格的 xls 文本), fields 为导出字段
	 */
	@Override
	public String export(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null) { throw new ServiceException("50001", "session is empty"); }
		if(StringUtils.isEmpty(jsonparam)) { throw new ServiceException("50003", "param is empty"); }
		if(StringUtils.isEmpty(jsonparam.get("fields"))) { throw new ServiceException("50000", "{0} {1} is empty", "", "fields"); }
		StringBuffer flds = new StringBuffer();
		List<String> fldlst = new ArrayList<String>();
		Map<String,String> disps = new HashMap<String,String>();
		Map<String,String> fmts = new HashMap<String,String>();
		analyzeExportFields(jsonparam.getString("fields"), flds, fldlst, disps, fmts);
		jsonparam.put("fields", flds.toString());
		return createExportXLS(doQuery(jsonparam.getString("queryid"), toParam(session, jsonparam), null, null), fldlst, disps, fmts);
	}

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
		List<Map<String, Object>> list = doQuery(jsonparam.getString("queryid"), toParam(session, jsonparam), new RowBounds(0, 1), null);
		return ServiceResponse.buildSuccess(list.isEmpty() ? null : list.get(0));
	}

	/**
	 * 执行查询; rowBounds 不为空时分页, total 不为空时写入总数
	 */
	public List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		if(rowBounds == null) {
			return db.selectList(queryid, param);
		}
		List<Map<String, Object>> list = db.selectList(queryid, param, rowBounds);
		if(total != null && list instanceof Page) { total.append(((Page<?>)list).getTotal()); }
		return list;
	}

	/**
	 * 合计列: "a,b" -> "sum(a) a,sum(b) b"
	 */
	public String sumcol_sql(String cols) throws Exception {
		StringBuilder sumcols = new StringBuilder();
		for (String col : cols.split(",")) {
			sumcols.append(sumcols.length() > 0 ? "," : "").append("sum(").append(col).append(") ").append(col);
		}
		return sumcols.toString();
	}

	/**
	 * 合计行: tot_queryid 以 tot_cols 的合计查询, 各合计值放入 json
	 */
	protected void getReportTot(ServiceSession session, JSONObject json, JSONObject jsonparam, StringBuffer total) {
		try {
			if(StringUtils.isEmpty(jsonparam.get("tot_cols")) || StringUtils.isEmpty(jsonparam.get("tot_queryid"))) { return; }
			String tot_cols = jsonparam.getString("tot_cols");
			jsonparam.put("tot_cols", sumcol_sql(tot_cols));
			List<Map<String,Object>> tot_row = doQuery(jsonparam.getString("tot_queryid"), toParam(session, jsonparam), null, null);
			if(tot_row.isEmpty() || tot_row.get(0) == null) { return; }
			for (String key : tot_cols.split(",")) {
				json.put(key, tot_row.get(0).get(key));
			}
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
		}
	}

	private Map<String,Object> toParam(ServiceSession session, JSONObject jsonparam) {
		Map<String,Object> map = new HashMapCase();
		map.putAll(jsonparam);
		map.put("ent_id", session.getEnt_id());
		return map;
	}
}
