/*
 * Picks a RestClientUtils: the default from getRestUtils() when the name is empty, otherwise the
 * Spring bean with that name.
 */
package com.calnotor.ocp.common.restclientext;

import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.util.StringUtils;

public class RestClientUtils_Middleware extends RestClientUtils{
	public static RestClientUtils getRestUtils(String obj){
		if(StringUtils.isEmpty(obj)){
			return getRestUtils();
		}else{
			return SpringBeanFactory.getBean(obj,RestClientUtils.class);
		}
	}
}
