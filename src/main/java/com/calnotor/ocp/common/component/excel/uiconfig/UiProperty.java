package com.calnotor.ocp.common.component.excel.uiconfig;

// 界面配置项的属性(calnotor.uiconfig.getUiConfig 返回的 uiproperty)
public class UiProperty {

  private String itemId;// 所属配置项
  private String propertyName;// 属性名, 如 textName / fieldType / format / vtype / contentAlign / isExport
  private String propertyValue;

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getPropertyValue() {
    return propertyValue;
  }

  public void setPropertyValue(String propertyValue) {
    this.propertyValue = propertyValue;
  }
}
