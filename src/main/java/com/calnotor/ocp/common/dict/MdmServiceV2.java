/*
 * Extends MdmService with the map key under which the row bean is stored and a default method that
 * reads it back.
 */
package com.calnotor.ocp.common.dict;

import com.calnotor.ocp.common.rest.ServiceLogs;

import java.util.Map;

public interface MdmServiceV2 extends MdmService {

    String beanCol = "#bean#";

    /**
     * Logs and returns null when the key is absent. A value under the key that is not a
     * MultilevelTableBean throws ClassCastException.
     */
    default MultilevelTableBean getBean(Map<String, Object> dict) {
        Object bean = dict.get(beanCol);
        if (bean == null) {
            ServiceLogs.debuglog("MdmServiceDBImplV2.getMdmName", "没有bean", 0L);
            return null;
        }
        return (MultilevelTableBean) bean;
    }
}
