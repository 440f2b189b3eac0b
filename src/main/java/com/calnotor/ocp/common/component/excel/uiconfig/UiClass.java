package com.calnotor.ocp.common.component.excel.uiconfig;

import java.util.List;

// 界面配置项(calnotor.uiconfig.getUiConfig 返回的 uiclass), 以 pItemId 组成树
public class UiClass {

  private String itemId;
  private String pItemId;// 上级配置项
  private String itemCode;// 配置项编码(列为查询结果的字段)
  private String itemName;// 显示名称(列标题)
  private int itemClass;// 配置项类别, 2 为 grid
  private int sort;
  private List<UiClass> childrens;
  private List<UiProperty> propertys;

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getPItemId() {
    return pItemId;
  }

  public void setPItemId(String pItemId) {
    this.pItemId = pItemId;
  }

  public String getItemCode() {
    return itemCode;
  }

  public void setItemCode(String itemCode) {
    this.itemCode = itemCode;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public int getItemClass() {
    return itemClass;
  }

  public void setItemClass(int itemClass) {
    this.itemClass = itemClass;
  }

  public int getSort() {
    return sort;
  }

  public void setSort(int sort) {
    this.sort = sort;
  }

  public List<UiClass> getChildrens() {
    return childrens;
  }

  public void setChildrens(List<UiClass> childrens) {
    this.childrens = childrens;
  }

  public List<UiProperty> getPropertys() {
    return propertys;
  }

  public void setPropertys(List<UiProperty> propertys) {
    this.propertys = propertys;
  }
}
