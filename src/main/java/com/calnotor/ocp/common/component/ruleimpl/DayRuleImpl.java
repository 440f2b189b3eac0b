/*
 * Supplies the "DAY" numbering rule as a Spring component, rendering the field map's "NOW" value
 * as a yyMMdd string and reporting itself as a date rule.
 */
package com.calnotor.ocp.common.component.ruleimpl;

import com.calnotor.ocp.common.component.INORule;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DayRuleImpl implements INORule{
  @Override
  public String getRuleCode() {
    return "DAY";
  }

  @Override
  public String getCodeStr(String ruleCode,Map<String,Object> fields) {

    SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
    // yyMMdd always yields six characters, so the substring keeps the whole string; a missing or
    // non-date "NOW" makes format throw.
    return df.format(fields.get("NOW")).substring(0,6);
  }

  @Override
  public boolean isDateRule() {
    return true;
  }

}
