/*
 * Contract for deferred audit entries: gettask fetches one, runtask performs it, endrun records
 * the outcome, and ins takes a new entry's fields.
 */
package com.calnotor.ocp.common.billservice;

import java.util.Map;

public interface AsynauditService {

     void run();
     
     AsyncauditlistBean gettask();
     
     void endrun(AsyncauditlistBean billinfo,boolean isok,String errmsg);
     
     Map<String,String> runtask(AsyncauditlistBean billinfo) throws Exception;
     
     void ins(long ph_key,String billno,String billmoduleid, String billobjectname, String billobjectclass, String auditor,String auditor_name);
     
     void uptexeccount(AsyncauditlistBean billinfo,long execount) throws Exception;
     
}
