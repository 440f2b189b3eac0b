package com.calnotor.ocp.common.component.excel;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

// excel导入配置表(主表), 明细为 ModuleImpConfigDetBean
@Document(collection = "moduleimpconfighead")
public class ModuleImpConfigHeadBean extends BillAbstractBean {
  private static final long serialVersionUID = 4412768233913270147L;
  final static String ID_KEY = "ph_key";
  final static String[] UNIQUE_KEYS = {"ent_id,eid"};// 值为业务主键字段
  final static Map<String, Object> DEPENDENCY = null;
  final static String MASTER_SLAVE_KEY = "eid";
  final static String ORDER_FLD = "eid";
  final static String ORDER_DIR = "asc";

  String eid;// 导入配置标识
  String moduleid;// 模块ID
  String ename;// 配置名称
  String uniquecolumn;// 联合唯一列(逗号分隔)
  String isnorepeatfield;// 不可重复列(逗号分隔)
  String tiprowcol;// 错误提示中表示行号的列
  String esubmit;// Y: 错误行记入 imperrmsg, 其余照常导入; 否则有错误行时终止导入
  String temptable;// 导入的临时表

  @Transient
  List<ModuleImpConfigDetBean> moduleimpconfigdet;

  public String getEid() {
    return eid;
  }

  public void setEid(String eid) {
    this.eid = eid;
  }

  public String getModuleid() {
    return moduleid;
  }

  public void setModuleid(String moduleid) {
    this.moduleid = moduleid;
  }

  public String getEname() {
    return ename;
  }

  public void setEname(String ename) {
    this.ename = ename;
  }

  public String getUniquecolumn() {
    return uniquecolumn;
  }

  public void setUniquecolumn(String uniquecolumn) {
    this.uniquecolumn = uniquecolumn;
  }

  public String getIsnorepeatfield() {
    return isnorepeatfield;
  }

  public void setIsnorepeatfield(String isnorepeatfield) {
    this.isnorepeatfield = isnorepeatfield;
  }

  public String getTiprowcol() {
    return tiprowcol;
  }

  public void setTiprowcol(String tiprowcol) {
    this.tiprowcol = tiprowcol;
  }

  public String getEsubmit() {
    return esubmit;
  }

  public void setEsubmit(String esubmit) {
    this.esubmit = esubmit;
  }

  public String getTemptable() {
    return temptable;
  }

  public void setTemptable(String temptable) {
    this.temptable = temptable;
  }

  public List<ModuleImpConfigDetBean> getModuleimpconfigdet() {
    return moduleimpconfigdet;
  }

  public void setModuleimpconfigdet(List<ModuleImpConfigDetBean> moduleimpconfigdet) {
    this.moduleimpconfigdet = moduleimpconfigdet;
  }
}
