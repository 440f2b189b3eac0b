/*
 * Builds a tree of UI classes from a flat list by recursively attaching each item's children.
 */
package com.calnotor.ocp.common.component.excel.uiconfig;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UiClassSrv {

  /**
   * 递归获取子分类
   */
  public List<UiClass> getChildCategoryList(UiClass currMenu, List<UiClass> uiclasss) {
    // Each call rescans the whole list, so n items cost roughly n squared comparisons; peek
    // attaches children before sorting by getSort, and each item's parent id must be non-null
    // because equals is called on it.
    return uiclasss.stream()
        // 父分类下的子数据
        .filter(o -> o.getPItemId().equals(currMenu.getItemId()))
        // 遍历当前所有子分类
        .peek(o -> o.setChildrens(getChildCategoryList(o, uiclasss)))
        .sorted(Comparator.comparingInt(UiClass::getSort)).collect(Collectors.toList());
  }
}
