/*
 * Turns entity changes into queued sync requests written to the trans_req and trans_reqitems
 * collections. Command definitions are loaded lazily from trans_cmddef into cmdconfig on the first
 * lookup, and the load is retried after a failure. The sync overloads narrow step by step: an
 * entity's table name becomes the command id, the entity's key column supplies the key value, and
 * key plus command build a DxpTransReq via createReq. insertcmd then writes one request per target
 * from getTargets, each with a new id from getId, which is fetched through the Spring bean so its
 * REQUIRES_NEW transaction applies.
 */
package com.calnotor.ocp.common.datasync;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class DxpDataSync extends BasicComponent implements DataSyncService {

  // 同步命令配置，按cmdid索引
  private Map<String,Map<String, Object>> cmdconfig = new HashMap<String,Map<String, Object>>();
  /**
   * Set only after a successful load; while false, getCmdconfig calls init on every lookup.
   */
  private boolean ibinit = false;
  /**
   * Set when a load fails; getCmdconfig clears it before retrying.
   */
  private boolean initerror = false;
  /**
   * Master switch: every sync overload returns at once while this is false, which is the default.
   */
  private boolean ibcanuse = false;

  public boolean isIbcanuse() {
    return ibcanuse;
  }

  public void setIbcanuse(boolean ibCanUse) {
    this.ibcanuse = ibCanUse;
  }

  /**
   * Loads each trans_cmddef document keyed by its cmdid, so a later duplicate cmdid overwrites an
   * earlier one. Being synchronized, with ibinit checked again inside, concurrent first callers
   * load only once; on failure ibinit stays false and the error is only logged.
   */
  private synchronized void init() {

    try {
      if (!ibinit) {
        Criteria criteria = Criteria.where("1").is("1");
        Query query = new Query(criteria);
        List<Map<String, Object>> list = getStorageOperations().select(query, "trans_cmddef");
        for (int i = 0; i < list.size(); i++) {
          String cmdid = (String) list.get(i).get("cmdid");
          cmdconfig.put(cmdid, list.get(i));
        }
        ibinit = true;
      }
    } catch (Exception e) {
      initerror = true;
      getLogger().error("初始化数据同步参数错误->" + e.getMessage());
    }

  }

  @Transactional(propagation = Propagation.REQUIRED)
  @Override
  public void sync(AbstractEntityBean bean) throws IllegalArgumentException, IllegalAccessException {

    if (!ibcanuse) {
      return;
    }

    // The entity's annotated table name serves as the command id.
    String tablename = AbstractEntityBean.fetchAnnotationTableName(bean.getClass());

    this.sync(bean, tablename);

  }

  @Transactional(propagation = Propagation.REQUIRED)
  @Override
  public void sync(AbstractEntityBean bean, String cmdid) throws IllegalArgumentException, IllegalAccessException {

    if (!ibcanuse) {
      return;
    }

    // 找到主键
    if (this.findCmdConfig(cmdid, "keycol") == null) {
      return;
    }
    String keycols = this.findCmdConfig(cmdid, "keycol").toString();
    if (StringUtils.isEmpty(keycols)) {
      return;
    }

    // 取主键值
    Field fld = bean.fetchDeclaredField(keycols);
    Object value = fld.get(bean);
    String keyvalue = null;
    if (!StringUtils.isEmpty(value)) {
      keyvalue = value.toString();
    }

    this.sync(keyvalue, cmdid);
  }

  @Transactional(propagation = Propagation.REQUIRED)
  @Override
  public void sync(String keyvalue, String cmdid) {

    if (!ibcanuse) {
      return;
    }

    // 取配置
    Map<String,Object> cmdconfig = this.findCmdConfig(cmdid);
    if (cmdconfig == null) {
      return;
    }

    // An empty key writes nothing, so createReq is only reached from here with a non-empty key.
    if (StringUtils.isEmpty(keyvalue)) {
      return;
    }

    // 取目标地址
    List<String> targets = this.getTargets(cmdconfig, keyvalue);
    // With no targets nothing is written.
    if (targets.size() <= 0) {
      return;
    }

    // 创建DxpReq对象
    DxpTransReq req = this.createReq(cmdconfig, keyvalue);

    // 写数据到数据库
    this.insertcmd(req, targets);

  }

  /**
   * Serializes the request once without its items, then for each target overwrites targetid and
   * stores a header plus all items; the same JSONObject and item maps are reused on every pass.
   */
  private void insertcmd(DxpTransReq req, List<String> targets) {

    List<Map<String, Object>> reqitem = req.getItems();

    // 掏出items，使得下边生成的JSONObject不会有items属性
    JSONObject reqjson = (JSONObject) JSONObject.toJSON(req);
    reqjson.remove("items");

    for (int i = 0; i < targets.size(); i++) {

      // Only reqjson is stored; the bean's targetid is set but not persisted here.
      req.setTargetid(targets.get(i));
      reqjson.put("targetid", targets.get(i));
      insertcmd(reqjson, reqitem);

    }

  }

  /**
   * Per-term counter in trans_next_value. The first update just rewrites term to itself to test
   * whether the row exists; if it reports no rows, a row with next_value 1 is inserted and 1
   * returned, otherwise the stored value is read, incremented and written back, e.g. stored 41
   * returns 42.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public int getId(String key) {
    FStorageOperations fso = getStorageOperations();
    Criteria criteria = Criteria.where("term").is(key);
    Query query = new Query(criteria);
    Update upt = new Update();
    upt.set("term", key);

    int rtnid = 0;

    if (fso.update(query, upt, "trans_next_value") <= 0) {

      Map<String, Object> data = new HashMap<String, Object>();
      data.put("term", key);
      rtnid++;
      data.put("next_value", rtnid);

      fso.insert(data, "trans_next_value");

    } else {
      // 取序列值
      Map<String, Object> map = fso.selectOne(query, "trans_next_value");
      rtnid = ((Number) map.get("next_value")).intValue();

      rtnid++;
      upt = new Update();
      upt.set("next_value", rtnid);
      fso.update(query, upt, "trans_next_value");
    }

    return rtnid;
  }

  private void insertcmd(JSONObject req, List<Map<String, Object>> items) {

    FStorageOperations fso = getStorageOperations();
    // 通过Spring代理调用，使getId的REQUIRES_NEW事务生效
    DxpDataSync dds = SpringBeanFactory.getBean("calnotor.com.datasync", DxpDataSync.class);
    // All requests share one counter under the key "term".
    long reqid = dds.getId("term");
    
    req.put("reqid", reqid);
    fso.insert(req, "trans_req");

    for (Map<String, Object> map : items) {
      // Each item row points back to its header through reqid.
      map.put("reqid", reqid);
      fso.insert(map, "trans_reqitems");
    }
  }

  /**
   * Extra targets come from a Spring bean named by targetsobj that implements FindTargets; the
   * result is null when the name is absent or empty or no such bean exists.
   */
  private List<String> findOtherTargets(Map<String, Object> cmdconfig, String keyvalue) {

    if (cmdconfig.get("targetsobj") == null) {
      return null;
    }

    String objname = cmdconfig.get("targetsobj").toString();
    if (StringUtils.isEmpty(objname)) {
      return null;
    }

    FindTargets obj = null;
    List<String> rtn = null;

    if (SpringBeanFactory.containsBean(objname)) {
      obj = SpringBeanFactory.getBean(objname, FindTargets.class);
      rtn = obj.find(cmdconfig, keyvalue);
    }

    return rtn;
  }

  public List<String> getTargets(Map<String, Object> cmdconfig, String keyvalue) {

    // targets is required and comma-separated, without trimming: "A, B" yields "A" and " B".
    String[] targets = cmdconfig.get("targets").toString().split(",");
    List<String> rtn = new ArrayList<String>(Arrays.asList(targets));

    // 获取其他的等级
    List<String> others = this.findOtherTargets(cmdconfig, keyvalue);

    if (others != null && others.size() > 0) {
      rtn.addAll(others);
    }
    return rtn;
  }

  /**
   * Appends the key clause to the trimmed SQL prefix, or returns null when the prefix is absent or
   * empty, so unset statements stay null.
   */
  private String concat(Object src, String para) {
    if (!StringUtils.isEmpty(src)) {
      return src.toString().trim() + para;
    }
    return null;
  }

  private DxpTransReq createReq(Map<String, Object> cmdConfig, String keyvalue) {

    String keystr;
    // Single quotes are doubled inside the literal, e.g. key O'K gives ('O''K'); no key gives ().
    if (StringUtils.isEmpty(keyvalue)) {
      keystr = "()";
    } else {
      keystr = "('" + keyvalue.replace("'", "''") + "')";
    }

    Date now = new Date();
    String OPSql = concat(cmdConfig.get("opsql"), keystr);
    String OASql = concat(cmdConfig.get("oasql"), keystr);
    String IPSql = concat(cmdConfig.get("ipsql"), keystr);
    String IASql = concat(cmdConfig.get("iasql"), keystr);

    // datasync.sendtrans初始化的对象
    DxpTransReq req = new DxpTransReq();
    // reqtype must parse as an integer, and sheettype, localtype, cmdname and cmdid must be
    // present, or this throws.
    req.setReqtype((Integer.parseInt(cmdConfig.get("reqtype").toString())));
    req.setReqdate(now);
    req.setSheettype(cmdConfig.get("sheettype").toString());
    req.setLocaltype(cmdConfig.get("localtype").toString());
    req.setExecuteflag(0);
    req.setOpsql(OPSql);
    req.setOasql(OASql);
    req.setIpsql(IPSql);
    req.setIasql(IASql);
    req.setDescription(cmdConfig.get("cmdname").toString());
    req.setCmdid(cmdConfig.get("cmdid").toString());
    req.setKeyvalue(keyvalue);

    // The three lists pair up by position; totables and fromkeycols need at least as many entries
    // as fromtables, or indexing throws.
    String[] fromTables = cmdConfig.get("fromtables").toString().split(",");
    String[] toTables = cmdConfig.get("totables").toString().split(",");
    String[] keyCols = cmdConfig.get("fromkeycols").toString().split(",");
    List<Map<String, Object>> itemlist = new ArrayList<Map<String, Object>>();

    for (int i = 0; i < fromTables.length; i++) {
      String ft = fromTables[i];
      String tt = toTables[i];
      String col = keyCols[i];

      // E.g. fromtables ORD, key column ID and key 7 give select * from ORD where ID = '7'; item
      // ids count from 1.
      String sql = "select * from " + ft + "";
      if (!StringUtils.isEmpty(keyvalue)) {
        sql += " where " + col + " = '" + keyvalue.replace("'", "''") + "'";
      }
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("id", i + 1);
      map.put("nodename", tt);
      map.put("outsql", sql);
      itemlist.add(map);
    }

    req.setItems(itemlist);

    return req;
  }

  /**
   * 找配置
   */
  private Object findCmdConfig(String cmdid, String configkey) {

    Map<String, Object> config = this.findCmdConfig(cmdid);
    if (config == null) {
      return null;
    }
    return config.get(configkey);
  }

  /**
   * 找配置方法
   */
  private Map<String, Object> findCmdConfig(String cmdid){
    // Ids are looked up upper-cased, so "orders" matches only an entry stored as "ORDERS".
    return this.getCmdconfig().get(cmdid.toUpperCase());
  }

  /**
   * Every lookup passes through here, which triggers init until a load succeeds.
   */
  public Map<String, Map<String, Object>> getCmdconfig(){

    if(initerror) {
      initerror = false; //上次初始化失败时重新初始化
    }
    
    if (!ibinit) {
      this.init();
    }
    return cmdconfig;
  }

  
}
