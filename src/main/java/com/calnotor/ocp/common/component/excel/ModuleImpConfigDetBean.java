/*
 * Describes one column of an Excel import configuration, stored in the moduleimpconfigdet
 * collection. Each row gives a field, its display name and data type, its position, a required
 * flag, and a default parameter, default value and format. The package-private static constants
 * declare the id key, the business unique key, the master link field and the sort field and
 * direction as plain strings.
 */
package com.calnotor.ocp.common.component.excel;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

// excel导入配置表
@Document(collection = "moduleimpconfigdet")
public class ModuleImpConfigDetBean extends BillAbstractBean {
  final static String ID_KEY = "ph_key";
  /**
   * The array holds one element, "eid,field", so the two columns appear as a single comma-joined
   * entry, not as two array entries.
   */
  final static String[] UNIQUE_KEYS = {"eid,field"};// 值为业务主键字段
  /**
   * Null means no dependency mapping is declared for this bean.
   */
  final static Map<String, Object> DEPENDENCY = null;
  /**
   * Names the eid field below as the link from each detail row to its master configuration.
   */
  final static String MASTER_SLAVE_KEY = "eid";
  /**
   * Together with ORDER_DIR this names isorder ascending as the sort, so column position follows
   * the isorder value.
   */
  final static String ORDER_FLD = "isorder";
  final static String ORDER_DIR = "asc";

  String eid;
  String field;
  String field_name;
  String field_datatype;
  /**
   * An int, so a row whose order was never set holds 0 and sorts before rows with positive
   * positions.
   */
  int isorder;
  /**
   * Kept as a String, not a boolean, so the required flag is compared as text.
   */
  String isnonullfield;
  String defaultparam;
  String defaultvalue;
  String format;

  public String getEid() {
    return eid;
  }

  public void setEid(String eid) {
    this.eid = eid;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getField_name() {
    return field_name;
  }

  public void setField_name(String field_name) {
    this.field_name = field_name;
  }

  public String getField_datatype() {
    return field_datatype;
  }

  public void setField_datatype(String field_datatype) {
    this.field_datatype = field_datatype;
  }

  public int getIsorder() {
    return isorder;
  }

  public void setIsorder(int isorder) {
    this.isorder = isorder;
  }

  public String getIsnonullfield() {
    return isnonullfield;
  }

  public void setIsnonullfield(String isnonullfield) {
    this.isnonullfield = isnonullfield;
  }

  public String getDefaultparam() {
    return defaultparam;
  }

  public void setDefaultparam(String defaultparam) {
    this.defaultparam = defaultparam;
  }

  public String getDefaultvalue() {
    return defaultvalue;
  }

  public void setDefaultvalue(String defaultvalue) {
    this.defaultvalue = defaultvalue;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }
}
