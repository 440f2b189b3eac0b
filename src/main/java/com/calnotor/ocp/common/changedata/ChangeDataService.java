package com.calnotor.ocp.common.changedata;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.List;
import java.util.Map;

/**
 * 修改数据
 */
public interface ChangeDataService {
	/**
	 * 获取系统自定义配置
	 */
	List<Map<String, Object>> getChangeDataConfig(long ent_id);

	/**
	 * 获取单个配置
	 */
	Map<String, Object> getChangeDataConfigByName(long ent_id, String objectname);

	/**
	 * 获取单个配置
	 */
	Map<String, Object> getChangeDataConfigById(long ent_id, String id);

	/**
	 * 比较BeanObject数据
	 */
	String contrastBeanObj(AbstractEntityBean pojo, AbstractEntityBean npojo,long ent_id,String key,String keyValue);
	/**
	 * 比较MapObject数据
	 * @param pojo 旧数据
	 * @param npojo 新数据
	 */
	String contrastMapObj(Map pojo,Map npojo,long ent_id,String key,String keyValue);

}
