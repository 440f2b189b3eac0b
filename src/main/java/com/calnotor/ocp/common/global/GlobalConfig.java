/*
 * Looks up, or creates on first use, the stored access-limit record for a key, using the
 * "GlobalStorageOperation" storage bean when the Spring context has one and the inherited storage
 * otherwise. The static accessor returns this component from the context, or null when it is not
 * registered. When a record already exists, the stored values win and the caller's mode, time and
 * limit are ignored.
 */
package com.calnotor.ocp.common.global;

import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("GlobalConfig")
public class GlobalConfig extends BasicComponent {
	
	private final String GlobalSOP = "GlobalStorageOperation";

	/**
	 * Returns null instead of throwing when no "GlobalConfig" bean is registered, so callers must
	 * null-check.
	 */
	public static GlobalConfig getInstance(){
		if(SpringBeanFactory.containsBean("GlobalConfig")) {
			return SpringBeanFactory.getBean("GlobalConfig",GlobalConfig.class);
		}
		return null;
	}

	@Override
	public FStorageOperations getStorageOperations() {
		if(SpringBeanFactory.containsBean(GlobalSOP)) {
			return SpringBeanFactory.getBean(GlobalSOP,FStorageOperations.class);
		}else {
			return super.getStorageOperations();
		}
	}

	@AutoCache(Service="OCP",KeyArgIndex=0,CacheLevel="MEM",TimeOut = 6 * 3600)
	public AccessLimitBean getAndSetAccessLimit(String key,int mode,int time,int maxLimit) throws Exception {
		try {
			FStorageOperations storage  = this.getStorageOperations();
			
			// The lookup matches on the key field only, so each key maps to a single record.
			Query query = new Query(Criteria.where("key").is(key));
			AccessLimitBean limitBean = storage.selectOne(query,AccessLimitBean.class);
			// For a new key, maxLimit becomes permits per second and time becomes the warm-up
			// period; both timestamps are epoch seconds.
			if(limitBean == null) {
				limitBean = new AccessLimitBean();
				limitBean.setKey(key);
				limitBean.setLimitMode(mode);
				limitBean.setPermitsPerSecond(maxLimit);
				limitBean.setWarmUpPeriod(time);
				limitBean.setTcrd(System.currentTimeMillis() / 1000);
				limitBean.setTmdd(System.currentTimeMillis() / 1000);
				try {
					storage.insert(limitBean);
				}catch(Exception ex) { //同时的首次调用已插入此键: 按已存的规则计数
					limitBean = storage.selectOne(query,AccessLimitBean.class);
				}
			}
			return limitBean;
		}catch(Exception ex) {
			return null;
		}
	}

}
