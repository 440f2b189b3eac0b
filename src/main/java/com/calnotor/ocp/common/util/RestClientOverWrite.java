package com.calnotor.ocp.common.util;

import java.util.Map;

/* rest 请求重写接口
 * 
 */
public interface RestClientOverWrite {
	
    /*是否可用
     * 
     */
    public boolean isCanUse();

    /*重写请求
     * 
     */
    public Map<String,Object> doOverWrite(Object context,String method,String url, Object request) throws Exception ;
}
