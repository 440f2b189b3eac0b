/*
 * Collects the shared settings and lookups for sliced (sharded) storage. Two maps are built from
 * storage rows: split table name to field name, and entity market to split code. Both are kept in
 * the "OBJ" in-memory cache, expire after reloadTime(), and are rebuilt lazily on the next read.
 * Feature switches come from environment properties and are read once into static fields. The
 * current slice and entity market are held on the request locale that ServiceRestReflect exposes.
 */
package com.calnotor.ocp.common.slice.filter;

import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.slice.entity.SplitConfigBean;
import com.calnotor.ocp.common.slice.entity.SplitTableConfigBean;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class SliceBase {
	
	  // 拦截器 invocation 参数数组中的下标
	  public static int MAPPED_STATEMENT_INDEX = 0;
	  public static int PARAMETER_INDEX = 1;
	  public static int ROWBOUNDS_INDEX = 2;
	  public static int RESULT_HANDLER_INDEX = 3;
	  public static int CACHEKEY_INDEX = 4;
	  public static int BOUNDSQL_INDEX = 5;
	  
	  protected static Logger logger = LoggerFactory.getLogger(SliceBase.class);
	  
	  /**
	   * null means the property has not been read yet; the same holds for isEnableSlice and
	   * noFindError.
	   */
	  private static Boolean isDebugLog = null;
	  
	  private static Boolean isEnableSlice = null;
	  
	  private static String noFindError = null;
	  
	  /**
	   * 0 means not yet read, so a configured value of 0 makes reloadTime() re-read the property
	   * on every call.
	   */
	  private static int reloadTime = 0;
	  
	  private static String CACHE_PREFIX = "OCP:SliceBase:";
	  
	  /**
	   * SQL whose text contains one of these names is treated as a query on the slice
	   * configuration tables themselves.
	   */
	  private List<String> LIST_ParaTable = Arrays.asList("splitconfig","splittableconfig");
	  
	  public interface SliceStatus {
		  public static  String READ = "read";
		  public static  String TRUE = "true"; 
		  public static  String FALSE = "false"; 
	  }
	  
	  public static FStorageOperations getStorageOperations() {
		  return SpringBeanFactory.getBean("GlobalStorageOperation", FStorageOperations.class);
	  }
	  
	  public static String print() {
		  if (getOrganizationMap() == null) return "NULL";
		  return getOrganizationMap().toString();
	  }
	  /**
	   * 分片配置表，票据信息表数据
	   * @return
	   */
	  @SuppressWarnings("unchecked")
	public static Map<String, String> getCollectionMap() {
			String key = CACHE_PREFIX.concat("collectionMap");
		  
			Map<String, String> result=(Map<String, String>)CacheUtils.getInMemUtils("OBJ").getData(key);
			if (result == null) {
		        synchronized (key){
		        	// The cache is checked again inside the block, because another caller may have
		        	// filled it while this one waited.
		        	result=(Map<String, String>)CacheUtils.getInMemUtils("OBJ").getData(key);
			        if (result == null) {
				        Map<String, String> collectionMap = new HashMap<String, String>();
		    			List<SplitTableConfigBean> list=getStorageOperations().select(new Query(), SplitTableConfigBean.class);
				        if (list != null && list.size() > 0) {
		    				// Duplicate table names keep the field name of the last row read.
		    				list.stream().forEach(config -> collectionMap.put(config.getSplitTableName(), config.getFieldName()));
		    		 	}
				        System.out.println("collectionMap size: " + String.valueOf(list.size()) + " , " + String.valueOf(collectionMap.size()));
					    // The new map is stored with reloadTime() as its lifetime, so changes to
					    // the configuration rows show up only after expiry.
					    CacheUtils.getInMemUtils("OBJ").putData(key, collectionMap, reloadTime());
				        return collectionMap;
				    }
		        }
		        if (result == null) {
			        System.out.println("collectionMap is Null, 分片信息异常");
			    }
			    return result;
		    }
		    return result;

	  }
	  /**
	   * 获取主体与分片代码
	   * @return
	   */
	  @SuppressWarnings("unchecked")
	public static Map<String, String> getOrganizationMap() {
			String key = CACHE_PREFIX.concat("organizationMap");
		  
			Map<String, String> result=(Map<String, String>)CacheUtils.getInMemUtils("OBJ").getData(key);
			if (result == null) {
		        synchronized (key){
		        	result=(Map<String, String>)CacheUtils.getInMemUtils("OBJ").getData(key);
			        if (result == null) {
				        Map<String, String> organizationMap = new HashMap<String, String>();
		    			List<SplitConfigBean> list=getStorageOperations().select(new Query(), SplitConfigBean.class); 
		    			if (list != null && list.size() > 0) {
		    				// Several markets may share one split code, which is why getAllSlice
		    				// gathers the values into a set.
		    				list.stream().forEach(config -> organizationMap.put(config.getEntMarket(), config.getSplitCode()));
		    		 	}
				        System.out.println("organizationMap size: " + String.valueOf(list.size()) + " , " + String.valueOf(organizationMap.size()));
					    CacheUtils.getInMemUtils("OBJ").putData(key, organizationMap, reloadTime());
				        return organizationMap;
				    }
		        }
		        if (result == null) {
			        System.out.println("organizationMap is Null, 分片信息异常");
			    }
			    return result;
		    }
		    return result;
	  }
	  
	  /**
	   * 获取所有分片代码
	   * @return
	   */
	  public static Set<String> getAllSlice() {
		  Map<String, String> all_orgs = getOrganizationMap();
		  // Returns null rather than an empty set when no markets are configured.
		  if (all_orgs != null && all_orgs.size() > 0) {
			  Set<String> result = new HashSet<>();
			  for (Map.Entry<String, String> entry : all_orgs.entrySet()) {
				  result.add(entry.getValue());
			  }
			  return result;
		  }
		  return null;
	  }
	  
	  /**
	   * 缓存周期
	   * @return
	   */
	  public static int reloadTime(){
		  // The default is 300 when the property is absent; a non-numeric value makes parseInt
		  // throw.
		  if (reloadTime == 0) reloadTime = Integer.parseInt(EnviromentUtil.getProperty("calnotor.slice.reload","300"));
		  return reloadTime;
	  }
	  
	  /**
	   * 是否启用分片
	   * @return
	   */
	  public static boolean isEnableSlice(){
		  if (isEnableSlice == null) isEnableSlice = "true".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.enable","false"));
		  return isEnableSlice;
	  }
	  
	  /**
	   * 是否启用日志
	   * @return
	   */
	  public static boolean isDebugLog(){
		  if (isDebugLog == null) isDebugLog = "true".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.slice.debuglog","false"));
		  return isDebugLog;
	  }
	  
	  /**
	   * 无法捕获表名无法捕获
	   * 如event scopeitme表
	   * @return
	   */
	  public static String getNoFindError(){
		  if (noFindError == null) {
			  // The value is a comma-separated list of table-name fragments; "true" (the default)
			  // selects the built-in list, and "false" or empty disables the check.
			  noFindError = EnviromentUtil.getProperty("calnotor.slice.nofinderror","true");
			  //装载默认环境
			  if ("true".equalsIgnoreCase(noFindError)){
				  noFindError = "m$eventscopeitem";
			  }
		  }
		  return noFindError;
	  }
	  
	  /**
	   * 无法捕获表情况，根据sqlstatement
	   * @param sqlStatement
	   * @return
	   */
	  public boolean isNoFindErrorTable(String sqlStatement) {
		  String err=getNoFindError();
		  if (StringUtils.isEmpty(err) || "false".equalsIgnoreCase(err)) return false;
		  
		  String[] ss=err.split(",");
		  for (int i = 0; i < ss.length; i ++) {
		  		// Plain substring search on the raw SQL; only a match after the first character
		  		// counts, since indexOf must be greater than 0.
		  		if (sqlStatement.indexOf(ss[i]) > 0) return true;
		  }
		  return false;
	  }
	  
	  public boolean isParaTable(String sqlStatement) {
		  for(String table:LIST_ParaTable) {
			// The same greater-than-0 substring rule applies here.
			if (sqlStatement.indexOf(table) > 0) return true;
		  }
		  return false;
	  }
	  
	  /**
	   * 调试日志
	   * @param logmsg
	   * @param args
	   */
	  protected static void sliceFilterLog(String logmsg,Object ...args) {
		  if (isDebugLog()) logger.info(logmsg, args);
	  }
	  
	  public static void setCurrentSlice(String slice) {
		  // Writes to the locale object of the current request, so it affects only what
		  // getCurrentSlice returns within that context.
		  ServiceRestReflect.getLocale().get().setSlice(slice);
	  }
	  
	  public static String getCurrentSlice() {
		  return ServiceRestReflect.getLocale().get().getSlice();
	  }
	  
	  public static String getCurrentEntMarket() {
		  return ServiceRestReflect.getLocale().get().getEntMarket();
	  }
	  
	  
}
