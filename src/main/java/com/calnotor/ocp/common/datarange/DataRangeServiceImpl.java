/*
 * Builds and serves per-post data-access ranges. The insdatarange helpers turn a post's
 * department, market and category settings into postdatarangedata rows. Each row is tagged with a
 * drkey and holds either a concrete id and code or the "all" marker; createDataRange writes such
 * rows directly from caller-supplied maps. refreshDataRange reads those rows and resolves each
 * configured key to a mode: all, none, an inline in-list or a subquery. It substitutes the
 * resulting conditions into every configured table's where-template, then replaces the post's
 * DataRange rows and cache entry, so the range rows must be written before it runs. getDataRange
 * serves that cache and falls back to RefreshCached, which reloads from the DataRange table.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.OcpApplicationContext;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.user.DataRange;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered under the name "datarange_service", which getInstance looks up.
 */
@Component(value = "datarange_service")
public class DataRangeServiceImpl implements DataRangeService {

    /**
     * Threshold for an inline in-list: a key with more range rows than this (default 40) switches
     * to the indatarange subquery mode. It is an instance field, so setMAX_DATARANGE_NUM changes
     * it for every caller of this bean.
     */
    private int MAX_DATARANGE_NUM = 40;         // 每个控制项的权限范围(in)最大数量

    /**
     * Mode markers stored in a key row's dataid during refreshDataRange; DRMODE_ALL also matches
     * the "all" dataid written by the insdatarange helpers.
     */
    public static final String DRMODE_ALL = "all";
    public static final String DRMODE_IN = "indatarange";
    public static final String DRMODE_NON = "nodatarange";

    /**
     * Constant predicates substituted for a key's placeholder: 1=2 matches no row, 1=1 matches
     * every row.
     */
    public static final String DRMODE_NONWHERE = " 1=2 ";
    public static final String DRMODE_ALLWHERE = " 1=1 ";
    
    /**
     * Prefix of the per-post cache key, completed by genDataRangeKey as OCP:DR:<entid>:<postid>.
     */
    public static final String DATARANGE_KEY = "OCP:DR:";

    @Autowired
    BatchInsService batchIns;
	
    /**
     * Returns the Spring-registered bean rather than a new object, so callers get the instance
     * with its injected batchIns.
     */
    public static DataRangeServiceImpl getInstance() {
		return SpringBeanFactory.getBean("datarange_service", DataRangeServiceImpl.class);
    }

	/**
	 * Collects all descendants of queryvale, depth-first in pre-order; the start node itself is
	 * not included. Example: rows (id 2, parent 1), (id 3, parent 2), (id 4, parent 1) with
	 * queryvale "1" give 2, 3, 4.
	 */
	public List<Map<String, Object>> getTreeSub(List<Map<String, Object>> listin, String queryvale, String colCurrent, String colParent) throws Exception {

		List<Map<String, Object>> listout = new ArrayList<Map<String, Object>>();
		getTreeSub(listin, listout, queryvale, colCurrent, colParent);
		return listout;
	}


	/**
	 * Scans the whole list for each visited node. Every row needs non-null values in both columns,
	 * since toString() is called on them, and the parent links must form a tree for the recursion
	 * to end.
	 */
	public void getTreeSub(List<Map<String, Object>> listin, List<Map<String, Object>> listout, String queryvale, String colCurrent, String colParent) throws Exception {
		int len = listin.size();
		for (int i = 0; i < len; i++) {
			if (listin.get(i).get(colParent).toString().equals(queryvale)) {

			    listout.add(listin.get(i));
			    getTreeSub(listin, listout, listin.get(i).get(colCurrent).toString(), colCurrent, colParent);
			}
		}
	}


    /**
     * Linear search with deptid compared as text; returns the first match, or null when no row has
     * that id.
     */
    public Map<String, Object> getdep(List<Map<String, Object>> alldep, String depid) {
        for (Map<String, Object> dep : alldep) {
            if (dep.get("deptid").toString().equals(depid)) {
                return dep;
            }
        }            
        
        return null;
    }    

    /**
     * Replaces the post's mktid rows. The post's deptid must exist in alldep and murange must be
     * non-null.
     */
    private void insdatarangebymuid(FMybatisTemplate db, List<Map<String, Object>> alldep, Map<String, Object> postinfo) throws Exception {
        
        String murange = (String) postinfo.get("murange");

        String depid = (String) postinfo.get("deptid");

        Map<String, Object> thisdep = getdep(alldep, depid);

        // The delete filters by drkey, so setting it on postinfo limits the delete to mktid rows;
        // the caller's map keeps this value afterwards.
        postinfo.put("drkey", "mktid");
        
        db.getSqlSessionTemplate().delete("del_postdatarangedata", postinfo);
        
        // murange "1" derives a single row from the post's own department; any other value
        // delegates to insert_postdatarangedata_frommkt with postinfo.
        if (murange.equalsIgnoreCase("1")) {
            List<Map<String, String>> listinsert = new ArrayList<Map<String, String>>();

            // A department typed "M" is itself the market, so its own id and code are stored.
            if (thisdep.get("MFTYPECODE").toString().equals("M")) {
                Map<String, String> insmap = new HashMap<String, String>();
                insmap.put("entid", postinfo.get("entid").toString());
                insmap.put("postid", postinfo.get("postid").toString());
                insmap.put("drkey", "mktid");
                insmap.put("dataid", thisdep.get("deptid").toString());
                insmap.put("datacode", thisdep.get("deptcode").toString());
                listinsert.add(insmap);
            } else {
                // Otherwise Muid points at the market department; that id must be present in
                // alldep, since its row is read without a null check.
                if (thisdep.get("Muid") != null && !thisdep.get("Muid").equals("")) {
    
                    Map<String, String> insmap = new HashMap<String, String>();
                    insmap.put("entid", postinfo.get("entid").toString());
                    insmap.put("postid", postinfo.get("postid").toString());
                    insmap.put("drkey", "mktid");
    
                    Map<String, Object> mkt = getdep(alldep, thisdep.get("Muid").toString());
                    insmap.put("dataid", mkt.get("deptid").toString());
                    insmap.put("datacode", mkt.get("deptcode").toString());
                    listinsert.add(insmap);
                } else {
                    // Top departments (treelevel 1 or 2, or deptcode "001") with no market get the
                    // "all" marker, which refreshDataRange turns into 1=1.
                    if (thisdep.get("treelevel").toString().equals("1") || thisdep.get("deptcode").toString().equals("001") || thisdep.get("treelevel").toString().equals("2")) {
                        Map<String, String> insmap = new HashMap<String, String>();
                        insmap.put("entid", postinfo.get("entid").toString());
                        insmap.put("postid", postinfo.get("postid").toString());
                        insmap.put("drkey", "mktid");
                        insmap.put("dataid", "all");
                        insmap.put("datacode", "all");
                        listinsert.add(insmap);
                    } else {
                        Map<String, String> insmap = new HashMap<String, String>();
                        insmap.put("entid", postinfo.get("entid").toString());
                        insmap.put("postid", postinfo.get("postid").toString());
                        insmap.put("drkey", "mktid");
                        insmap.put("dataid", thisdep.get("deptid").toString());
                        insmap.put("datacode", thisdep.get("deptcode").toString());
                        // isall "Y" marks this dataid as a root whose whole subtree counts;
                        // refreshDataRange then fills the key's allsubwhere template with
                        // #{dataid}.
                        insmap.put("isall", "Y");
                        listinsert.add(insmap);
                    }
                }
            }
        
            db.getSqlSessionTemplate().insert("insert_postdatarangedata", listinsert);
        } else {
            db.getSqlSessionTemplate().insert("insert_postdatarangedata_frommkt", postinfo);
        }
    }


    /**
     * Replaces the post's mfid rows. Unlike the other helpers it builds a separate parameter map,
     * leaving postinfo's drkey untouched.
     */
    private void insdatarangebymfid(FMybatisTemplate db, List<Map<String, Object>> alldep, Map<String, Object> postinfo) throws Exception {
       
        List<Map<String, String>> listinsert = new ArrayList<Map<String, String>>();

        Map<String, Object> para = new HashMap<String, Object>();
        para.put("entid", postinfo.get("entid"));
        para.put("postid", postinfo.get("postid"));
        para.put("drkey", "mfid");
        
        db.getSqlSessionTemplate().delete("del_postdatarangedata", para);
        
        String murange = (String) postinfo.get("murange");
        
        // With murange "1", select_rangbymuid is queried by mfrange. Rows with "2" are expanded
        // into their mmfid entries, and rows with "1" store the muid itself. If the mfrange "2"
        // query returns nothing, the "1" query is skipped and a single "all" row is stored
        // instead.
        if (murange.equalsIgnoreCase("1")) {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("postid", postinfo.get("postid").toString());

            map.put("mfrange", "2");
            List<Map<String, Object>> lst1 = db.getSqlSessionTemplate().selectList("select_rangbymuid", map);

            if (lst1 != null && !lst1.equals("") && lst1.size() > 0) {

                for (int j = 0; j < lst1.size(); j++) {
                    // The same parameter map is reused, so each pass overwrites muid before
                    // querying select_rangbymfid.
                    map.put("muid", lst1.get(j).get("muid"));

                    List<Map<String, Object>> lst2 = db.getSqlSessionTemplate().selectList("select_rangbymfid", map);

                    for (int i = 0; i < lst2.size(); i++) {
                        Map<String, String> insmap1 = new HashMap<String, String>();
                        insmap1.put("entid", postinfo.get("entid").toString());
                        insmap1.put("postid", postinfo.get("postid").toString());
                        insmap1.put("drkey", "mfid");
                        insmap1.put("dataid", lst2.get(i).get("mmfid").toString());
                        insmap1.put("datacode", lst2.get(i).get("mmfcode").toString());
                        listinsert.add(insmap1);
                    }

                }
                Map<String, Object> map3 = new HashMap<String, Object>();

                map3.put("postid", postinfo.get("postid").toString());

                map3.put("mfrange", "1");
                List<Map<String, Object>> lst3 = db.getSqlSessionTemplate().selectList("select_rangbymuid", map3);

                for (int j = 0; j < lst3.size(); j++) {

                    Map<String, String> insmap1 = new HashMap<String, String>();
                    insmap1.put("entid", postinfo.get("entid").toString());
                    insmap1.put("postid", postinfo.get("postid").toString());
                    insmap1.put("drkey", "mfid");
                    // muid doubles as datacode because these rows carry no separate code.
                    insmap1.put("dataid", lst3.get(j).get("muid").toString());
                    insmap1.put("datacode", lst3.get(j).get("muid").toString());
                    listinsert.add(insmap1);

                }

            } else {
                Map<String, String> insmap1 = new HashMap<String, String>();
                insmap1.put("entid", postinfo.get("entid").toString());
                insmap1.put("postid", postinfo.get("postid").toString());
                insmap1.put("drkey", "mfid");
                insmap1.put("dataid", "all");
                insmap1.put("datacode", "all");
                listinsert.add(insmap1);

            }

        } else {

            // Without murange "1" the muid rows are read without an mfrange filter, and each one
            // is classified by its own mfrange value. An empty result leaves listinsert empty, so
            // no "all" row is written in this branch.
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("postid", postinfo.get("postid").toString());

            List<Map<String, Object>> lst1 = db.getSqlSessionTemplate().selectList("select_rangbymuid", map);
            if (lst1 != null && !lst1.equals("") && lst1.size() > 0) {
                for (int j = 0; j < lst1.size(); j++) {

                    if (lst1.get(j).get("mfrange").equals("2")) {
                        map.put("muid", lst1.get(j).get("muid"));

                        List<Map<String, Object>> lst2 = db.getSqlSessionTemplate().selectList("select_rangbymfid", map);

                        for (int i = 0; i < lst2.size(); i++) {
                            Map<String, String> insmap1 = new HashMap<String, String>();
                            insmap1.put("entid", postinfo.get("entid").toString());
                            insmap1.put("postid", postinfo.get("postid").toString());
                            insmap1.put("drkey", "mfid");
                            insmap1.put("dataid", lst2.get(i).get("mmfid").toString());
                            insmap1.put("datacode", lst2.get(i).get("mmfcode").toString());
                            listinsert.add(insmap1);
                        }

                    } else {
                        Map<String, String> insmap1 = new HashMap<String, String>();
                        insmap1.put("entid", postinfo.get("entid").toString());
                        insmap1.put("postid", postinfo.get("postid").toString());
                        insmap1.put("drkey", "mfid");
                        insmap1.put("dataid", lst1.get(j).get("muid").toString());
                        insmap1.put("datacode", lst1.get(j).get("muid").toString());
                        listinsert.add(insmap1);
                    }

                }
            }

        }

        // Every branch reaches this one insert; in the non-"1" branch the list may be empty.
        db.getSqlSessionTemplate().insert("insert_postdatarangedata", listinsert);

    }

    /**
     * Walks up parentid links from thisdepid until it reaches a row whose treelevel text equals
     * treelevel. Example: a level-4 department climbs through its level-3 parent to its level-2
     * ancestor. Returns null if an id on the way is absent from alldep.
     */
    private Map<String, Object> getparentinfo(List<Map<String, Object>> alldep, String thisdepid, int treelevel) {
        for (Map<String, Object> dep : alldep) {
            if (dep.get("deptid").toString().equals(thisdepid)) {
                if (dep.get("treelevel").toString().equals(String.valueOf(treelevel))) {
                    return dep;
                } else {
                    return getparentinfo(alldep, dep.get("parentid").toString(), treelevel);
                }
            }
        }
        return null;
    }


    /**
     * Replaces the post's single region row, which holds the department's level-2 ancestor, or
     * "all" for the top of the tree.
     */
    private void insdatarangebyregion(FMybatisTemplate db, List<Map<String, Object>> alldep, Map<String, Object> postinfo) throws Exception {
        postinfo.put("drkey", "region");
        db.getSqlSessionTemplate().delete("del_postdatarangedata", postinfo);
        
        String depid = (String) postinfo.get("deptid");

        Map<String, Object> thisdep = null;

        Map<String, String> region = new HashMap<String, String>();
        region.put("entid", postinfo.get("entid").toString());
        region.put("postid", postinfo.get("postid").toString());
        region.put("drkey", "region");

        for (Map<String, Object> dep : alldep) {
            if (dep.get("deptid").toString().equals(depid)) {
                thisdep = dep;
                break;
            }
        }

        // If the department is not found, region still lacks dataid and datacode when it reaches
        // the final insert.
        if (null != thisdep && thisdep.size() > 0) {

            // A level-2 department other than "001" is its own region.
            if (thisdep.get("treelevel").toString().equals("2") && !thisdep.get("deptcode").toString().equals("001")) {
                region.put("dataid", thisdep.get("deptid").toString());
                region.put("datacode", thisdep.get("deptcode").toString());
            } else {
                // Level 1 or code "001" stores "all" through a dedicated statement and returns
                // early, skipping the list insert below.
                if (thisdep.get("treelevel").toString().equals("1") || thisdep.get("deptcode").toString().equals("001")) {
                    region.put("dataid", "all");
                    region.put("datacode", "all");

                    db.getSqlSessionTemplate().insert("insert_postdatarangedata_region", region);
                    return;
                }

                // Deeper departments take their level-2 ancestor; getparentinfo must find one,
                // since its result is read directly.
                Map<String, Object> pdep = this.getparentinfo(alldep, depid, 2);

                region.put("dataid", pdep.get("deptid").toString());
                region.put("datacode", pdep.get("deptcode").toString());
            }
        }

        db.getSqlSessionTemplate().insert("insert_postdatarangedata", Collections.singletonList(region));

    }
    
	/**
	 * Replaces the post's cat rows. catrange "1" stores a single "all" row; anything else copies
	 * the mid and mmfcode rows returned by select_PostsRES_FW. catrange must be non-null.
	 */
	private void insdatarangebycat(FMybatisTemplate db, Map<String, Object> postinfo) throws Exception {

        String catrange = (String) postinfo.get("catrange");

        // postinfo carries drkey "cat" into both the delete and the select_PostsRES_FW query.
        postinfo.put("drkey", "cat");
        db.getSqlSessionTemplate().delete("del_postdatarangedata", postinfo);

        if (catrange.equals("1")) {
            List<Map<String, String>> listins = new ArrayList<Map<String, String>>();
            Map<String, String> cat = new HashMap<String, String>();
            cat.put("entid", postinfo.get("entid").toString());
            cat.put("postid", postinfo.get("postid").toString());
            cat.put("drkey", "cat");
            cat.put("dataid", "all");
            cat.put("datacode", "all");

            listins.add(cat);
            db.getSqlSessionTemplate().insert("insert_postdatarangedata", listins);

        } else {
            List<Map<String, Object>> listcat = db.getSqlSessionTemplate().selectList("select_PostsRES_FW", postinfo);
            List<Map<String, String>> listins = new ArrayList<Map<String, String>>();
            for (Map<String, Object> c : listcat) {
                Map<String, String> cat = new HashMap<String, String>();
                cat.put("entid", postinfo.get("entid").toString());
                cat.put("postid", postinfo.get("postid").toString());
                cat.put("drkey", "cat");
                cat.put("dataid", c.get("mid").toString());
                cat.put("datacode", c.get("mmfcode").toString());
                listins.add(cat);
            }
            db.getSqlSessionTemplate().insert("insert_postdatarangedata", listins);

        }
    }
	
	/**
	 * 
	 * @Description: 数据过滤  (通过 key 得到所有流向code)
	 */
	private List<Map<String, Object>> filterAllData(List<Map<String, Object>> allData,String keyCol,String keyData){
		// A null input passes through as null rather than as an empty list.
		if(allData==null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < allData .size(); i++) {
			// Case-insensitive match; rows without keyCol are compared as "N/A".
			if(MapUtils.getString(allData.get(i), keyCol, "N/A").equalsIgnoreCase(keyData)) {
				result.add(allData.get(i));
			}
		}
		return result;
	}
	

	@Override
	public void refreshDataRange(FMybatisTemplate db, long entid, String postid) throws Exception {

		// Passing null makes the overload load the post's range rows from the database.
		refreshDataRange(db, entid, postid, null);
		
	}

	/**
	 * Rebuilds the DataRange rows for one post in two passes. First each configured key gets a
	 * dataid mode from the post's range rows. Then each table's where-template has every key
	 * placeholder replaced with the matching condition, and the result is batch-inserted and
	 * cached.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refreshDataRange(FMybatisTemplate db, long entid, String postid, List<Map<String, Object>> postData)
			throws Exception {
		
		//delete from DataRange
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("entid", String.valueOf(entid));
        map.put("postid", postid);
        // keycode "%" goes into the parameters used by both the range select and the del_DataRange
        // delete.
        map.put("keycode", "%");

        //基础卡片信息流向数据
        List<Map<String, Object>> list_allData = postData;
        // Caller-supplied rows, when given, replace the database read; they must carry drkey,
        // dataid, isall and each key's keycol column.
        if(list_allData==null) {
        	list_allData = db.getSqlSessionTemplate().selectList("select_postdatarangedata", map);	
        }
        

        // The key rows are modified in place below (entid, postid, dataid, isallsub) and read back
        // later in the config loop.
        List<Map<String, Object>> listkey = DataRangeServiceImpl.getInstance().getDataRangeKey(db);

        for (Map<String, Object> key : listkey) {
        	
        	key.put("entid", entid);
            key.put("postid", postid);
            key.put("isallsub", "N");
            String keycol = MapUtils.getString(key, "keycol");
            // 得到所有流向code
            List<Map<String, Object>> listdata = filterAllData(list_allData,"drkey",MapUtils.getString(key, "keycode"));

            // The mode is chosen in this order. No rows gives nodatarange, and a first row with
            // dataid "all" gives all. A first row with isall "Y" keeps its single dataid with
            // isallsub "Y". More than MAX_DATARANGE_NUM rows gives indatarange; otherwise an
            // inline list is built. Only the first row is inspected for the "all" and isall cases.
            if (listdata.size() == 0) {
                key.put("dataid", DRMODE_NON);
                continue;
            }

            if (listdata.get(0).get("dataid").toString().equalsIgnoreCase(DRMODE_ALL)) {
                key.put("dataid", DRMODE_ALL);
                continue;
            }
            
            // isall must be non-null on the first row, since toString() is called on it.
            if (listdata.get(0).get("isall").toString().equalsIgnoreCase("Y")) {
                key.put("dataid", listdata.get(0).get("dataid").toString());
                key.put("isallsub", "Y");
                continue;
            }
            
            // 用指定条件
            if (listdata.size() > MAX_DATARANGE_NUM) {
                key.put("dataid", DRMODE_IN);
                continue;
            } else {
                // Builds a quoted, comma-separated list from each row's keycol value, with single
                // quotes doubled. Example: values A1 and O'B give ('A1','O''B'); a null value
                // becomes 'null' through String.valueOf.
                StringBuffer sb = new StringBuffer();
                sb.append("(");
                for (int i = 0; i < listdata.size(); i++) {
                    sb.append("'" + String.valueOf(listdata.get(i).get(keycol)).replace("'", "''") + "',");
                }

                // Strips the trailing comma; listdata is non-empty here, so there is always one.
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.setLength(sb.length() - 1);
                }
                sb.append(")");

                key.put("dataid", sb.toString());
            }
        }
        
        // Old DataRange rows are removed only after every key is resolved, so a failure in the
        // first pass leaves them in place.
        db.getSqlSessionTemplate().delete("del_DataRange", map);
        
        List<Map<String, Object>> listconfig = DataRangeServiceImpl.getInstance().getDataRangeConfig(db);
        
        List<Map<String, Object>> list_datarange = new ArrayList<Map<String, Object>>();

        // postid is written into SQL literals, so single quotes are escaped
        String sqlPostid = postid == null ? null : postid.replace("'", "''");
        
        // iball stays true until some key produces a column-specific condition. A config whose
        // keys all resolve to 1=1 or 1=2, or whose template has no key markers, gets no DataRange
        // row.
        for (Map<String, Object> config : listconfig) {
            boolean iball = true;
            String wherestr = String.valueOf(config.get("wherestr"));

            for (Map<String, Object> key : listkey) {
                // sl and el are the key's start and end markers in the template. The text between
                // them becomes col, and the whole marked span becomes replacestr. Only the first
                // occurrence is located, but the later replace() rewrites every identical span.
                int s = wherestr.indexOf(key.get("sl").toString());
                int e = wherestr.indexOf(key.get("el").toString());
     
                // A marker at position 0 is accepted only after re-checking the prefix; a missing
                // marker (-1) skips the key.
                if (s > 0 || (s == 0 && wherestr.substring(s, key.get("sl").toString().length()).equalsIgnoreCase(key.get("sl").toString()))) {

                } else {
                    continue;
                }

                // An end marker that is missing, or that does not come after the start marker,
                // also skips this key.
                if (e <= s) {
                    continue;
                }

                String col = wherestr.substring(s + key.get("sl").toString().length(), e);
                String replacestr = wherestr.substring(s, e + key.get("el").toString().length());
                String subwhere = key.get("wherestr").toString();
                String dataid = key.get("dataid").toString();
                String isallsub = String.valueOf(key.get("isallsub"));
                String allsubwhere = String.valueOf(key.get("allsubwhere"));            
                
                // Example with markers { and }: template "t.{mktid} and x=1" and dataid
                // "('A1','B2')" give col "mktid" and the text "t.mktid in ('A1','B2') and x=1".
                if (dataid.equalsIgnoreCase(DRMODE_ALL)) {
                    subwhere = DRMODE_ALLWHERE;
                } else if (dataid.equalsIgnoreCase(DRMODE_NON)) {
                    subwhere = DRMODE_NONWHERE;
                } else if (dataid.equalsIgnoreCase(DRMODE_IN)) {
                    // For indatarange the key's own wherestr fragment is appended to the column,
                    // with #{postid} and #{entid} replaced by quoted literals. An empty fragment
                    // falls back to 1=1 and leaves iball unchanged.
                    if(!StringUtils.isEmpty(subwhere)){
                        subwhere = col + subwhere.replace("#{postid}", "'" + sqlPostid + "'").replace("#{entid}", "'" + entid + "'");
                        iball = false;
                    } else {
                        subwhere = DRMODE_ALLWHERE;
                    }
                    
                } else {
                	// isallsub "Y" uses allsubwhere, which also receives the stored dataid with
                	// its quotes doubled. The config counts as restricted even when allsubwhere is
                	// empty and 1=1 is used.
                	if(isallsub.equalsIgnoreCase("Y")) {
                		iball = false;
                		if(!StringUtils.isEmpty(allsubwhere)){
                            subwhere = col + allsubwhere.replace("#{postid}", "'" + sqlPostid + "'").replace("#{entid}", "'" + entid + "'").replace("#{dataid}", "'" + dataid.replace("'", "''") + "'");
                            
                        } else {
                            subwhere = DRMODE_ALLWHERE;
                        }
                		
                	}else {
                		iball = false;
                        // Here dataid is the parenthesised list built in the first pass.
                        subwhere = col + " in " + dataid;	
                	}
                }

				// Optional wrapper tags <keycodewhere>...</keycodewhere> surround a larger clause.
				// When the key resolves to 1=1, the whole wrapped span is replaced, so the
				// surrounding clause disappears. Otherwise only the tags are removed and the
				// marker inside them is replaced.
				String subwherekey_s = "<" + key.get("keycode") + "where>";
				String subwherekey_e = "</" + key.get("keycode") + "where>";

                int ws = wherestr.indexOf(subwherekey_s);
                int we = wherestr.indexOf(subwherekey_e);

                if ((ws > 0 || (ws == 0 && wherestr.substring(ws, subwherekey_s.length()).equalsIgnoreCase(subwherekey_s))) && we > ws) {

                    if(subwhere.equalsIgnoreCase(DRMODE_ALLWHERE)){
                        replacestr = wherestr.substring(ws, we + subwherekey_e.length());
                    }else{
                        wherestr = wherestr.replace(subwherekey_s, "").replace(subwherekey_e, "");
                    }
                }
                wherestr = wherestr.replace(replacestr, subwhere);

            }

            // Each stored row keeps the finished where text together with the post, tenant and
            // refresh time.
            if(!iball) {
                // 表，权限条件，岗位号，租户号, 刷新时间
                
                Map<String,Object> data = new HashMap<>();
                
                data.put("tablename", MapUtils.getString(config, "tablename"));
                data.put("wherestr", wherestr);
                data.put("postid", postid);
                data.put("entid", String.valueOf(entid));
                data.put("ph_time", new Date());
                list_datarange.add(data);
            }
        
        }
		// list_datarange is created above, so the insert and cache write happen even when no
		// config produced a row.
		if (list_datarange != null) {
			// Rows go to the datarange table in batches of 1000.
			batchIns.batchInsert(db, list_datarange, "datarange", 1000);

			String key = genDataRangeKey(entid, postid);
	    	//保存到缓存

	    	try {
	        	List<DataRange> range = new ArrayList<DataRange>();
	        	for (int i = 0; i < list_datarange.size(); i++) {
	        		DataRange dr = new DataRange();
	        		dr.setTablename(MapUtils.getString(list_datarange.get(i), "tablename"));
	        		dr.setWherestr(MapUtils.getString(list_datarange.get(i), "wherestr"));
	        		
	        		range.add(dr);
				}
	        	
	        	// Cached for 86400 seconds (24 hours). A cache failure is only printed, leaving
	        	// the inserted rows for RefreshCached to reload.
	        	CacheUtils.getCacheUtils().putData(key, range, 86400);	        	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * postid must be non-null, because String.concat throws on a null argument.
	 */
	private String genDataRangeKey(long ent_id, String postid) {
		return DATARANGE_KEY.concat(String.valueOf(ent_id)).concat(":").concat(postid);
	}
	
	/**
	 * Serves the list from the cache. A missing or empty list triggers a reload through the
	 * GlobalStorageOperation bean, so a post with no ranges is re-read on every call.
	 */
	@Override
	public List<DataRange> getDataRange(long ent_id, String postid) {
		
		List<DataRange> range = null;

		String key = genDataRangeKey(ent_id, postid);
		
		range = (List<DataRange>) CacheUtils.getCacheUtils().getData(key);
		
		if(null == range || range.size()<=0) {
			return RefreshCached(ent_id, postid, OcpApplicationContext.getInstance().getBean("GlobalStorageOperation", FMybatisTemplate.class));
		}
		return range;
	}
	
	/**
	 * Reads the post's DataRange rows, caches them for 24 hours and returns them. Any exception,
	 * from the query or the cache write, yields null instead.
	 */
	@Override
	public List<DataRange> RefreshCached(long ent_id, String postid, FMybatisTemplate db) {
		
		List<DataRange> range = null;
		
		String key = genDataRangeKey(ent_id, postid);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("postid", postid);
		map.put("entid", String.valueOf(ent_id));
		try {
			
			 range = db.getSqlSessionTemplate().selectList("select_DataRange", map);
			 CacheUtils.getCacheUtils().putData(key, range, 86400);
		} catch (Exception e) {
			return null;
		}

		return range;
		
	}
	/**
	 * Accessors for the in-list threshold used by refreshDataRange.
	 */
	public int getMAX_DATARANGE_NUM() {
        return MAX_DATARANGE_NUM;
    }
    public void setMAX_DATARANGE_NUM(int mAX_DATARANGE_NUM) {
        MAX_DATARANGE_NUM = mAX_DATARANGE_NUM;
    }

	/**
	 * Replaces the post's rows of one rangeType in postdatarangedata. Each element must be a Map
	 * and is modified in place with entid, postid, drkey, one shared timestamp and isall "N".
	 * DataRange rows and the cache are not rebuilt here; refreshDataRange does that.
	 */
	@Override
	public void createDataRange(long entid, String postid, String rangeType, List<Object> range) throws Exception {
	    // delete exists datarange
	    Map<String, Object> para = new HashMap<String, Object>();
	    para.put("drkey", rangeType);
	    // entid goes in as a long here, whereas refreshDataRange passes it as a string.
	    para.put("entid", entid);
	    para.put("postid", postid);
	    
	    FMybatisTemplate fso = OcpApplicationContext.getInstance().getBean("GlobalStorageOperation", FMybatisTemplate.class);
	    
	    fso.getSqlSessionTemplate().delete("del_postdatarangedata", para);
	    
	    // insert new datarange of postid
	    List<Map<String, Object>> postdatarange = new ArrayList<Map<String, Object>>();
	    
	    Date now = new Date();
	    for(Object obj : range) {
	        Map<String, Object> insmap = (Map<String, Object>)obj;
	        insmap.put("entid", entid);
	        insmap.put("postid", postid);
	        insmap.put("drkey", rangeType);
	        insmap.put("ph_time", now);
	        insmap.put("isall", "N");
	        postdatarange.add(insmap);
	    }
	    
        // A locally created BatchInsService is used here, not the injected field; inserts go in
        // batches of 2000.
        BatchInsService batchIns = new BatchInsService();
	    batchIns.batchInsert(fso, postdatarange, "postdatarangedata", 2000);
	    
	}
	
    /**
     * Key definitions whose keycode, keycol, sl, el, wherestr and allsubwhere columns drive
     * refreshDataRange; the annotation sets a 24-hour timeout.
     */
    @AutoCache(Service = "OCP", KeyArgIndex = 100, TimeOut = 24 * 3600)
    public List<Map<String, Object>> getDataRangeKey(FMybatisTemplate db) {
        return db.getSqlSessionTemplate().selectList("select_DataRangeKey", null);
    }
    
    /**
     * Per-table where-templates (tablename, wherestr) that refreshDataRange fills in.
     */
    @AutoCache(Service = "OCP", KeyArgIndex = 100, TimeOut = 24 * 3600)
    public List<Map<String, Object>> getDataRangeConfig(FMybatisTemplate db) {
        return db.getSqlSessionTemplate().selectList("select_DataRangeConfig", null);
    }

    /**
     * Asks the portal service for the permission tree with drpid -1. Returns its data on success,
     * or null on any other return code.
     */
    @Override
    @AutoCache(Service = "OCP", KeyArgIndex = 100, TimeOut = 24 * 3600)
	public JSONObject getDataRangeTree(ServiceSession session) throws Exception {
		String METHOD_TREE = "calnotor.dataRangPermission.tree";
		
	   ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, METHOD_TREE, DataUtils.newJSONObject("drpid", -1).toJSONString(), "portal");
       //是否成功
       if (ServiceResponse.SUCCESS.equalsIgnoreCase(resp.getReturncode())) {
          //1、解析
          
          return (JSONObject) resp.getData();
       }		
		return null;
	}

	/**
	 * Passes "OCP:DataRangeServiceImpl" to deleteBatch; the OCP:DR: per-post keys written by
	 * refreshDataRange do not start with that string.
	 */
	@Override
	public void clearAutoCache() {
		CacheUtils.getCacheUtils().deleteBatch("OCP:" + DataRangeServiceImpl.class.getSimpleName());

	}
	
}
