/*
 * Report query and export service that adds virtual-field handling whenever a
 * VirtualFieldServiceImpl instance exists. It lets that instance check the request before
 * querying, and lets it process the returned rows in doQuery. query() turns page_no/page_size into
 * RowBounds and copies every request key plus ent_id into the statement parameters. It returns the
 * rows under datakey with total_results, and adds column sums via getReportTot when asked.
 * export() resolves the field list, runs the query unpaged and builds the spreadsheet with
 * createExportXLS. doQuery destroys the storage and clears the virtual service's fieldUnit in
 * finally, whether the query succeeds or fails.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.github.pagehelper.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

/*
* 查询和导出报表服务 ,兼容虚拟字段
**/
public class VirtualFieldReportServiceImpl extends ReportServiceImpl implements ReportService {


	/**
	* 通用查询方法
	 */
	@Override
	public ServiceResponse query(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Rows are returned under the key "report" by default.
		return query(session,jsonparam,"report");
	}

	@Override
	public  ServiceResponse  query(ServiceSession session,JSONObject  jsonparam,String datakey)throws Exception{
		if(session== null) { return ServiceResponse.buildFailure(session,"50001"); }

		if(StringUtils.isEmpty(jsonparam)) { return ServiceResponse.buildFailure(session,"50003"); }

		if(StringUtils.isEmpty(jsonparam.get("queryid"))) { return ServiceResponse.buildFailure(session,"50000", "{0} {1} is empty","","queryid"); }

		if(VirtualFieldServiceImpl.getInstance() !=null){
			VirtualFieldServiceImpl.getInstance().checkExistVirtualField(session, jsonparam);


		}
		// pageno -1 means unpaged: with neither key, rowBounds stays null and every row is
		// returned. Sending only page_size pages from page 1.
		int pageno  = -1;
		int pagesize= 40;
		if(jsonparam.containsKey("page_no") && !StringUtils.isEmpty(jsonparam.get("page_no"))) { pageno = jsonparam.getInteger("page_no"); if(pageno <= 0) { pageno = 1; } jsonparam.remove("page_no"); }
		// Example: page_no 3 and page_size 20 give RowBounds(40, 20). A page_size of 0 falls back
		// to 40 and 20000 is capped at 10000. Both keys are removed so they do not reach the SQL
		// parameters.
		if(jsonparam.containsKey("page_size") && !StringUtils.isEmpty(jsonparam.get("page_size"))) { pagesize = jsonparam.getInteger("page_size"); if(pagesize <= 0) { pagesize = 40; } if(pagesize > 10000) { pagesize = 10000; } jsonparam.remove("page_size"); if(pageno <= 0) { pageno = 1; } }

		RowBounds rowBounds = null;
		if(pageno >= 1) { rowBounds = new RowBounds((pageno-1)*pagesize, pagesize); }

		Map<String,Object> map = new HashMapCase();
		map.put("ent_id",session.getEnt_id());
		Iterator<String> iter = jsonparam.keySet().iterator();
		for(String key ; iter.hasNext();)
		{
			key = iter.next();
			map.put(key, jsonparam.get(key));
		}

		// Only a paged doQuery appends the row count, so unpaged queries report total_results "0".
		StringBuffer total = new StringBuffer();
		JSONObject json = new JSONObject();
		json.put(datakey,this.doQuery(jsonparam.getString("queryid"), map, rowBounds, total));

		if(total.length() > 0) {
			json.put("total_results",total.toString());
		}else {
			json.put("total_results","0");
		}
		// Runs after total_results is written, so counts appended to total by the sum query do not
		// change the response.
		this.getReportTot(session,json,jsonparam,total);

		return ServiceResponse.buildSuccess(json);


	}


	/**
	 * On the paged path the result is cast to a PageHelper Page to read its total, so that cast
	 * needs the paged select to return a Page.
	 */
	@Override
	public List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
		FMybatisTemplate storage = null;
		try {
			storage = super.getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			List<Map<String, Object>> list = null;
			if(rowBounds == null)
			{
				list = db.selectList(queryid, param);
			}
			else
			{
				list = db.selectList(queryid, param, rowBounds);
				if(total != null) { total.append(((Page<?>)list).getTotal()); }
			}
			if(VirtualFieldServiceImpl.getInstance() !=null){
				list = VirtualFieldServiceImpl.getInstance().handleVirtualField(list);
			}
			return list;
		} finally {
			if(storage != null) { storage.destroy(); }
			if(VirtualFieldServiceImpl.getInstance() !=null){ VirtualFieldServiceImpl.getInstance().fieldUnit.remove(); }
		}
	}

	/**
	 * Example: "amt,qty" becomes "sum(amt) amt,sum(qty) qty". A piece that is not only word
	 * characters after trimming, including an empty cols string, raises ServiceException.
	 */
	@Override
	public String  sumcol_sql(String cols) throws Exception{
		String  sumcols = "";
		for (String col : cols.split(",")) {
			if(!col.trim().matches("\\w+")) { throw new ServiceException("50000", "{0} {1} is invalid", "tot_cols", col); }
			sumcols =sumcols+"sum("+col+") "+col+",";
		}
		// Drops the trailing comma added after the last column.
		sumcols = sumcols.substring(0,sumcols.length()-1);
		return  sumcols;
	}

	@Override
	protected void getReportTot(ServiceSession session,JSONObject json, JSONObject jsonparam,StringBuffer total){
		Map<String,Object> map = null;
		List<Map<String,Object>> tot_row = null;
		try {
			if(StringUtils.isEmpty(jsonparam.get("tot_cols")) || StringUtils.isEmpty(jsonparam.get("tot_queryid"))) { return; }
			String tot_cols = jsonparam.getString("tot_cols");
			// jsonparam's tot_cols is replaced by the sum expression for the statement, while the
			// local tot_cols keeps the plain names used to read the sums back.
			jsonparam.put("tot_cols",sumcol_sql(tot_cols));
			map = new HashMapCase();
			map.put("ent_id",session.getEnt_id());
			Iterator<String> iter = jsonparam.keySet().iterator();
			for(String key ; iter.hasNext();){
				key = iter.next();
				map.put(key, jsonparam.get(key));
			}

			tot_row = this.doQuery(jsonparam.getString("tot_queryid"),map,new RowBounds(0,100),total);
			if(tot_row.size() <= 0){return ;}
			map = tot_row.get(0);
			// Only the first row of the sum query is used; each original column name is copied
			// into the response with that row's value.
			for (String key : tot_cols.split(",")) {
				json.put(key,  map.get(key));
			}
		} catch (Exception e){return ;}
	}

	@Override
	public String export(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Unlike query, export reports bad input by throwing ServiceException instead of returning
		// a failure response.
		if(session== null) { throw new ServiceException("50001", "session is empty"); }

		if(StringUtils.isEmpty(jsonparam)) { throw new ServiceException("50003", "param is empty"); }
		if(VirtualFieldServiceImpl.getInstance() !=null){
			VirtualFieldServiceImpl.getInstance().checkExistVirtualField(session, jsonparam);
		}

		if(StringUtils.isEmpty(jsonparam.get("fields"))) { throw new ServiceException("50000", "{0} {1} is empty", "", "fields"); }
		StringBuffer flds = new StringBuffer();
		List<String> fldlst = new ArrayList<String>();
		Map<String,String> disps = new HashMap<String,String>();
		Map<String,String> fmts = new HashMap<String,String>();
		this.analyzeExportFields(jsonparam.getString("fields"), flds, fldlst, disps, fmts);
		// The fields value is replaced with the list built by analyzeExportFields before the
		// parameters are copied.
		jsonparam.put("fields",flds.toString());
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("ent_id",session.getEnt_id());
		Iterator<String> iter = jsonparam.keySet().iterator();
		for(String key ; iter.hasNext();)
		{
			key = iter.next();
			map.put(key, jsonparam.get(key));
		}
		// Null RowBounds and total fetch every matching row with no count.
		List<Map<String,Object>> list = this.doQuery(jsonparam.getString("queryid"), map, null, null);

		return this.createExportXLS(list, fldlst, disps, fmts);
	}




}
