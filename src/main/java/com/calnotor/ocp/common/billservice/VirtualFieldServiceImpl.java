/*
 * Adds display columns to query result rows for configured "virtual" fields.
 * checkExistVirtualField reads the request's key:display pairs and stores the configured ones in
 * the thread-local fieldUnit. handleVirtualField, which must later run on the same thread, reads
 * that map, looks up each row's code in a per-enterprise, per-field cached map, and clears the
 * thread-local when it finishes. On a cache miss it builds a dictionary or single-table SQL from
 * virtual_fields_config, runs it through executionQuery and formats the row with formatRs. Writes
 * to the cache are guarded by Redis locks named after the cache key plus "LOCK".
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class VirtualFieldServiceImpl extends BasicComponent{

    /**
     * Multiplier for cache lifetime in executionQuery; zero or negative keeps one day (86400 s),
     * while 3 gives 259200 s.
     */
    private int cacheDays;
    public int getCacheDays() {
        return cacheDays;
    }
    public void setCacheDays(int cacheDays) {
        this.cacheDays = cacheDays;
    }

    /**
     * Filled with enterprise id then field key, e.g. ent 5 and field "shop" give
     * "HGO:VF:ENT:5:F:shop"; the lock name is this key with "LOCK" appended.
     */
    private String VirtualFieldCacheKey = "HGO:VF:ENT:%s:F:%s";
    /**
     * Read keys are "field.list" (comma-separated allowed field keys) and, per field key,
     * "<key>.type", ".db", ".table", ".where", ".format" and ".dtcode".
     */
    private Map<String,String> virtual_fields_config;

    public Map<String, String> getVirtual_fields_config() {
        return virtual_fields_config;
    }
    public void setVirtual_fields_config(Map<String, String> virtual_fields_config) {
        this.virtual_fields_config = virtual_fields_config;
    }

    /**
     * Per-thread map from field key to a map holding "display" (output column name) and "ent_id";
     * only handleVirtualField consumes and removes it.
     */
    ThreadLocal<Map<String,Map>> fieldUnit = new ThreadLocal<Map<String,Map>>();

    /**
     * Returns null instead of throwing when no bean named "VirtualFieldService" is registered, so
     * callers must null-check.
     */
    public static VirtualFieldServiceImpl getInstance(){
        if (SpringBeanFactory.containsBean("VirtualFieldService")) {
            return SpringBeanFactory.getBean("VirtualFieldService",VirtualFieldServiceImpl.class);
        }else {
            return null;
        }
    }

    public void checkExistVirtualField(ServiceSession session,JSONObject jsonparam) throws Exception{
        Map<String, String> cacheData = null;
        String virtual_fields = getParamWithCheck(jsonparam,"virtual_fields",false,"");
        // Each entry is "key:display"; e.g. "shop:shop_name,x" yields shop→shop_name, and "x" (or
        // "a:b:c") is skipped because it does not split into exactly two parts.
        String[] vfList = virtual_fields.split(",");
        Map<String,Map> unit = new HashMap<>();
        // Drops any state left on this thread so only the fields of this request are applied.
        fieldUnit.remove();
        for (String kv:vfList){
            String[] pair = kv.split(":");
            if (pair.length == 2){
                String key = pair[0];
                String display = pair[1];
                // Fields not named in the comma-separated "field.list" config are ignored
                // silently.
                if(Arrays.asList(virtual_fields_config.get("field.list").split(",")).contains(key)){
                    String currentCacheKey = String.format(VirtualFieldCacheKey,session.getEnt_id(),key);
                    try{
                        cacheData = (Map<String,String>)CacheUtils.getCacheUtils().getData(currentCacheKey);
                        // Seeds an empty map (one day TTL) only when nothing is cached and the
                        // lock is obtained, so concurrent requests do not overwrite each other's
                        // map.
                        if (cacheData==null && CacheUtils.getRedisUtils().tryLock(currentCacheKey + "LOCK", "LOCK", 10, 1000)) {
                            cacheData = new HashMap<>();
                            CacheUtils.getCacheUtils().putData(currentCacheKey,cacheData,86400);
                        }
                    }finally {
                        // Runs whether or not tryLock succeeded or the cache call threw.
                        CacheUtils.getRedisUtils().releaseLock(currentCacheKey + "LOCK", 10, "LOCK");
                    }
                    Map<String,Object> map = new HashMap<>();
                    map.put("display",display);
                    map.put("ent_id",session.getEnt_id());
                    unit.put(key,map);
                    // Re-set on every accepted field; the thread-local ends up holding the same
                    // unit map, and stays unset if no field was accepted.
                    fieldUnit.set(unit);
                }
            }
        }
    }

    public List<Map<String,Object>> handleVirtualField(List<Map<String,Object>> list){
        try{
            Map<String,Map> unit = fieldUnit.get();
            // With no registered fields the list is returned unchanged.
            if(unit != null && !unit.isEmpty()){
                Map<String,Object> result;
                for (int i=0;i<list.size();i++){
                    result = list.get(i);
                    // A row gets display columns only if it contains every registered field key;
                    // rows missing any of them are left untouched.
                    if(result.keySet().containsAll(unit.keySet())){
                        for (String key:unit.keySet()){
                            if(result.containsKey(key)){
                                // The row value, stringified, is the lookup code, so a null value
                                // becomes the code "null".
                                String code = String.valueOf(result.get(key));
                                Map map = unit.get(key);
                                String display = (String) map.get("display");
                                long ent_id = (long) map.get("ent_id");
                                String currentCacheKey = String.format(VirtualFieldCacheKey,ent_id,key);
                                String displayValue = null;
                                Map<String,String> cacheData = null;
                                try{
                                    cacheData = (Map<String,String>)CacheUtils.getCacheUtils().getData(currentCacheKey);
                                    // A null cache is replaced by a local map that is stored only
                                    // if executionQuery runs.
                                    if (cacheData == null) cacheData = new HashMap<>();
                                    if (!cacheData.isEmpty()){
                                        displayValue = cacheData.get(code);
                                    }
                                    ServiceLogs.debuglog("VIRTUAL","currentCacheKey:"+currentCacheKey, 0L);
                                    // The database is queried only on a miss and with the lock
                                    // held; if the lock is not obtained, the row gets whatever the
                                    // cache has, possibly null.
                                    if(displayValue == null && CacheUtils.getRedisUtils().tryLock(currentCacheKey + "LOCK", "LOCK", 10, 1000)){
                                        String typeKey = key + ".type";
                                        String dbKey = key + ".db";
                                        String tableKey = key + ".table";
                                        String whereKey = key + ".where";
                                        String formatKey = key + ".format";
                                        String dtcodeKey = key + ".dtcode";
                                        String typeConf = virtual_fields_config.get(typeKey);
                                        String dbConf = virtual_fields_config.get(dbKey);
                                        String tableConf = virtual_fields_config.get(tableKey);
                                        String whereConf = virtual_fields_config.get(whereKey);
                                        String formatConf = virtual_fields_config.get(formatKey);
                                        String dtcodeConf = virtual_fields_config.get(dtcodeKey);
                                        String sql ="";
                                        //根据类型(字典/单表)生成查询sql
                                        if ("dict".equals(typeConf)){
                                            sql = parseDictSQL(dbConf,tableConf,whereConf,ent_id,dtcodeConf,code);
                                        }else{
                                            sql = parseTableSQL(dbConf,tableConf,whereConf,ent_id,code);
                                        }
                                        ServiceLogs.debuglog("VIRTUAL","SQL:"+sql, 0L);
                                        // executionQuery writes the formatted value (or the code
                                        // itself) into cacheData, which the put below reads.
                                        Map<String, Object> rs =  executionQuery(dbConf,sql,formatConf,cacheData,currentCacheKey,code);
                                        // Dictionary lookups that find nothing for the enterprise
                                        // retry with ent_id 0; the first miss cached code→code,
                                        // and this second query overwrites that entry with its own
                                        // result or again the code.
                                        if (rs == null && "dict".equals(typeConf)){
                                            sql = parseDictSQL(dbConf,tableConf,whereConf,0,dtcodeConf,code);
                                            executionQuery(dbConf,sql,formatConf,cacheData,currentCacheKey,code);
                                        }
                                    }
                                    ServiceLogs.debuglog("VIRTUAL","result:"+result.toString(), 0L);
                                    // Adds the output column named by display; after a failed
                                    // lookup its value equals the raw code, e.g. "A1".
                                    result.put(display, cacheData.get(code));
                                }finally {
                                    CacheUtils.getRedisUtils().releaseLock(currentCacheKey + "LOCK", 10, "LOCK");
                                }
                            }
                        }
                    }
                }
            }
            ServiceLogs.debuglog("VIRTUAL","result:"+list.toString(), 0L);
            return list;
        }finally {
            if (fieldUnit.get() != null){
                fieldUnit.remove();
            }
        }
    }

    //转义sql字符串字面量中的单引号
    private static String escapeSqlValue(String value){
        // e.g. O'Neil becomes O''Neil inside the quoted literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each comma-separated column in whereConf is ANDed; "ent_id" compares to the number, others
     * to the quoted code. where "ent_id,code", ent 5, code A1, table shop, no db gives "select *
     * from shop where  ent_id = 5 and  code = 'A1'".
     */
    protected String parseTableSQL(String dbConf , String tableConf , String whereConf , long ent_id , String code){
        String[] whereCodes = whereConf.split(",");
        StringBuilder outWhere = new StringBuilder();
        for (String whereCode : whereCodes){
            if (outWhere.length() > 0){
                outWhere.append(" and ");
            }
            if(whereCode.equals("ent_id")){
                outWhere.append(" ent_id = ").append(ent_id);
            }else{
                outWhere.append(" "+whereCode+" = '"+escapeSqlValue(code)+"'");
            }
        }
        // The "custtype" table gets an extra parent_id = 'T' condition.
        if (tableConf.equals("custtype")){
            if (outWhere.length() > 0){
                outWhere.append(" and ");
            }
            outWhere.append(" parent_id = 'T' ");
        }
        // Only a null dbConf drops the schema prefix here; parseDictSQL also drops it for an empty
        // string.
        if (dbConf == null){
            return String.format("select * from %s where %s", tableConf, outWhere.toString());
        }
        else{
            return String.format("select * from %s.%s where %s", dbConf, tableConf, outWhere.toString());
        }
    }

    /**
     * key carries the field's ".dtcode" config value, compared against the dict_group_code column
     * while other columns get the code.
     */
    protected String parseDictSQL(String dbConf , String tableConf , String whereConf , long ent_id , String key , String code){
        String[] whereCodes = whereConf.split(",");
        StringBuilder outWhere = new StringBuilder();
        for (String whereCode : whereCodes){
            if (outWhere.length() > 0){
                outWhere.append(" and ");
            }
            if(whereCode.equals("ent_id")){
                outWhere.append(" ent_id = ").append(ent_id);
            }else if(whereCode.equals("dict_group_code")){
                outWhere.append(" "+whereCode+" = '"+escapeSqlValue(key)+"'");
            }else{
                outWhere.append(" "+whereCode+" = '"+escapeSqlValue(code)+"'");
            }
        }
        // The explicit indexes %2$s and %3$s skip dbConf, so one argument list serves both
        // templates.
        return String.format(StringUtils.isEmpty(dbConf) ? "select * from %2$s where %3$s" : "select * from %s.%s where %s", dbConf, tableConf, outWhere.toString());
    }

    protected Map<String,Object> executionQuery(String sql, String formatConf,  Map<String,String> cacheData, String currentCacheKey, String code){
        // A null dbConf routes the query to the default "StorageOperation" bean.
        return executionQuery(null,sql,formatConf,cacheData,currentCacheKey,code);
    }

    /**
     * Runs the SQL through the MyBatis statement "mybatis.sql.select" on "StorageOperation_<db>"
     * or the default bean, caches either the formatted row or the code itself under the code, and
     * returns the raw row or null.
     */
    protected Map<String,Object> executionQuery(String dbConf,String sql, String formatConf,  Map<String,String> cacheData, String currentCacheKey, String code){
        Map<String, Object> rs;
        int cacheTime = 86400;
        if (cacheDays > 0){
            cacheTime = 86400 * cacheDays;
        }
        String db = "";
        if (!StringUtils.isEmpty(dbConf)){
            db = "StorageOperation_" + dbConf;
        }else{
            db = "StorageOperation";
        }
        ServiceLogs.debuglog("VIRTUAL","db:"+db, 0L);
        if (StringUtils.isEmpty(dbConf)){
            // selectOne returns at most one row as a map; the raw SQL string is the statement
            // parameter.
            rs = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectOne("mybatis.sql.select", sql);
        }else{
            rs = getStorageOperations(db,FMybatisTemplate.class).getSqlSessionTemplate().selectOne("mybatis.sql.select", sql);
        }
        if (rs != null) {
            String outFormatVal = formatRs(formatConf, rs);
            // The whole map is re-stored, so one put refreshes the lifetime of all codes cached
            // for this field.
            cacheData.put(code,outFormatVal);
            CacheUtils.getCacheUtils().putData(currentCacheKey,cacheData,cacheTime);
            ServiceLogs.debuglog("VIRTUAL","outFormatVal:"+outFormatVal, 0L);
        } else {
            ServiceLogs.debuglog("VIRTUAL","code:"+code, 0L);
            // Caching the code as its own value stops repeated lookups for unknown codes until the
            // entry expires.
            cacheData.put(code,code);
            CacheUtils.getCacheUtils().putData(currentCacheKey,cacheData,cacheTime);
        }
        return rs;
    }

    private static String formatRs(String format, Map vals) {
        // Replaces each {word} placeholder with that column's value, empty when absent;
        // "{name}({code})" with name=Shop, code=A1 gives "Shop(A1)".
        Matcher m = Pattern.compile("\\{\\w+\\}").matcher(format);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String param = m.group();
            Object value = vals.get(param.substring(1, param.length() - 1).trim());
            m.appendReplacement(sb, value == null ? "" : value.toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
