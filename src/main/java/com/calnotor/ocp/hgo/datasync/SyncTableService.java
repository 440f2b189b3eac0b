/*
 * Pulls paged table data from a remote HGO endpoint and mirrors it row by row into local storage
 * for one enterprise, tracking progress in a "lastsyncdate" record. doSync drives the run: it
 * reads the last sync time, requests pages through getEventList, replaces each row through
 * doInsDb, and after every page stores the highest master-table timestamp seen through
 * uptThisDate. The ent_id, mastertable and timestamp-column fields are shared by all steps and
 * must be set before doSync is called.
 */
package com.calnotor.ocp.hgo.datasync;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class SyncTableService extends BasicComponent {

    /**
     * Scopes every delete, lookup and progress record, so rows and sync times of different
     * enterprises never mix.
     */
    private long ent_id;
    private String mastertable;              // 主表
    private String mastertable_tmddcolname;  // 主表数据同步时间字段名称
    private String metadataColName = "metadata";
    private String url;
    /**
     * Spring bean name used to look up the RestClientUtils that sends the page request.
     */
    private String RestClientObj;

    // http请求HGO同步表数据
    public JSONObject getEventList(long tmdd,int pageno){
        // Each request asks for a fixed 50 rows of the given page, filtered by the tmdd watermark;
        // a failed request is only logged, leaving retdata null so the caller sees null and stops
        // paging.
        JSONObject postparam = new JSONObject();
        postparam.put("tmdd",tmdd);
        postparam.put("mastertable", mastertable);
        postparam.put("pageno", pageno);
        postparam.put("pagesize", 50);

        RestClientUtils restclient = SpringBeanFactory.getBean(RestClientObj,RestClientUtils.class);
        Object retdata = null;
        try {
            retdata = restclient.sendRequest(null, url, postparam.toString(), "HGO:").getData();
        }catch (Exception e) {
            getLogger().error(e.getMessage());
        }
        return (JSONObject)retdata;
    }

    /**
     * Returns 0 when no progress record exists, so a first run requests everything from tmdd 0;
     * the stored value must be a Long for the cast to hold.
     */
    public long getLastSyncdate(String tablename){
        FStorageOperations fso = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("table").is(tablename);
        Query query = new Query(criteria);
        Map<String,Object> querydata = fso.selectOne(query, "lastsyncdate");
        if(querydata!=null && querydata.containsKey("lastdate")) {
            return ((Long)querydata.get("lastdate")).longValue();
        }
        return 0;
    }

    /**
     * metadata is a JSON object keyed by table name, and each table's entry supplies the
     * "tablekey" column that doInsDb matches on.
     */
    public JSONObject getTableMetadata(String tablename,String metadata){
        JSONObject jsonmeta = JSONObject.parseObject(metadata);
        return (JSONObject)jsonmeta.get(tablename);
    }

    /* 每一行插入数据库之前的数据处理 */
    public long doInsDb(String tab, Object data,String metadata){

        JSONObject tableMetadata = getTableMetadata(tab,metadata);

        // 表主键
        JSONObject tabdata = (JSONObject)data;
        String tablekey = (String) tableMetadata.get("tablekey");
        String tmddColName = mastertable_tmddcolname;
        String tablekeyvalue = null;
        // Without a key column the row is only logged and nothing is written; 0 is returned so it
        // never moves the watermark.
        if(StringUtils.isEmpty(tablekey)){
            getLogger().error(data);
            return 0;
        }else{
            tablekeyvalue = tabdata.getString(tablekey);
        }

        // 每条记录 先删除 再插入

        FStorageOperations fso = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and(tablekey).is(tablekeyvalue);
        Query query = new Query(criteria);
        // Deleting by ent_id and key before inserting makes the write a replace: a row sent twice,
        // on one page or across runs, leaves one copy holding the latest data.
        fso.delete(query, tab);
        fso.insert(tabdata, tab);

        // Only master-table rows report their timestamp; rows of other tables, or master rows
        // lacking the column, return 0 and so never raise thisdate.
        if(tab.equalsIgnoreCase(mastertable) && tabdata.containsKey(tmddColName)){
            return tabdata.getLongValue(tmddColName);
        }

        return 0;
    }

    public String doSync(){
        // 先读取同步时间-----------------
        long lastdate = getLastSyncdate(mastertable);

        long rowdate = 0 , thisdate = 0 ;
        int pageno = 1,thiseventnum = 0;
        String metadata = null,rtnmsg="没有数据需要同步";

        // 获取UTC时间
        FMybatisTemplate fmybatis = getStorageOperations(FMybatisTemplate.class);
        // Database time is read once before paging; it becomes the stored sync time when no master
        // row carried a timestamp.
        Map<String,Object> map = fmybatis.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
        long utctime = Long.parseLong(map.get("utctime").toString());

        // 获取远程数据
        while (true){

            // lastdate stays fixed for the whole run, so every page uses the same watermark and
            // only pageno advances.
            Map<String,Object> eventlist = getEventList(lastdate,pageno);

            if(eventlist==null ||eventlist.size()<1)
                break;

            if(eventlist.containsKey(metadataColName)){
                metadata = eventlist.get(metadataColName).toString();
            }else{
                metadata = getMetadata(mastertable);
            }

            // 逐表同步
            for (Map.Entry<String,Object> entry : (eventlist).entrySet()) {
                String tablename = entry.getKey();

                if(tablename.equalsIgnoreCase(metadataColName)){
                    continue;
                }

                List<Object> tabledata = (List<Object>)entry.getValue();

                if(tablename.equalsIgnoreCase(mastertable)){
                    // Counts master rows over all pages, e.g. pages of 50 and 12 master rows give
                    // 62 in the message.
                    thiseventnum += tabledata.size();
                }

                // 每张表逐行插入数据库
                for(int i=0;i<tabledata.size();i++){

                    JSONObject rowdata = (JSONObject)tabledata.get(i);

                    rowdate=doInsDb(tablename,rowdata,metadata);

                    // Keeps the largest master timestamp: rows with tmdd 100, 250, 180 leave
                    // thisdate at 250.
                    if(tablename.equalsIgnoreCase(mastertable) && rowdate>thisdate){
                        thisdate = rowdate;
                    }
                }
            }//for end

            if(thisdate == 0){
                thisdate = utctime;
            }

            // 更新同步时间
            uptThisDate(mastertable,thisdate);

            rtnmsg = "已同步"+mastertable+"表"+String.valueOf(thiseventnum)+"条数据";

            // 下一页
            pageno++;

        }

        return rtnmsg;

    }

    private String getMetadata(String mastertable) {
        return null;
    }

    private void uptThisDate(String tablename,final long thisdate) {
        FStorageOperations fso = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("table").is(tablename);
        Query query = new Query(criteria);
        Map<String,Object> querydata = fso.selectOne(query, "lastsyncdate");
        if(querydata!=null){
            Update upt =new Update();
            upt.set("lastdate", thisdate);
            // 更新
            fso.update(query, upt, "lastsyncdate");
        }else{
            // 首次同步: 登记同步时间
            fso.insert(new JSONObject().fluentPut("ent_id", ent_id).fluentPut("table", tablename).fluentPut("lastdate", thisdate), "lastsyncdate");
        }
    }

}
