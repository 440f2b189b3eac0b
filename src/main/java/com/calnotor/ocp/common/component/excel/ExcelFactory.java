/*
 * Creates the empty ExcelImpData slots that a Disruptor ring buffer preallocates and reuses.
 */
package com.calnotor.ocp.common.component.excel;

import com.lmax.disruptor.EventFactory;

public class ExcelFactory implements EventFactory<ExcelImpData> {
  @Override
  public ExcelImpData newInstance() {
    return new ExcelImpData();
  }
}
