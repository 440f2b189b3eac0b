package com.calnotor.ocp.user;

import java.util.List;

/**
 * 用户信息提供接口
 */
public interface UserService 
{
	/**
	 * 根据token获取用户信息
	 */
	UserTokenInfo getuserinfo(String token);

	/**
	 * 根据token获取数据权限信息
	 */
	List<DataRange> getDataRangeBytoken(String token);
	
	/**
	 * 根据postid获取数据权限信息
	 */
	List<DataRange> getDataRangeBypostid(String postid);
	
	/**
	 * 直接根据用户信息登录获取token
	 */
	UserTokenInfo gettoken(String userCode, Object info);
}
