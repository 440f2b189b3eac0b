package com.calnotor.ocp.common.dict;

import java.util.Map;

/**
 * 主数据服务类
 */
public interface MdmService {

	/**
	 * 获取主数据的行数据
	 * 
	 * @param entId
	 * @param mdmType
	 * @param code
	 * @param idName
	 */
	public Map<String, Object> getMdmRowData(long entId, String mdmType, String code, String idName);

	/***
	 * 判断是否有这个主数据定义
	 * 
	 * @param mdcode
	 * @return
	 */
	public boolean hasType(String mdcode);

	/**
	 * 得到数据行的值
	 * 
	 * @param row
	 * @param nameCol
	 * @return
	 */
	public String getMdmName(Map<String, Object> row, String nameCol);

	/**
	 * 得到主数据的名称列
	 * 
	 * @param mdcode
	 * @return
	 */
	public String getMdmNameCol(String mdcode);

	/**
	 * 得到主数据的上级代码
	 * 
	 * @param mdCode
	 * @return
	 */
	public String getMdmPcodeCol(String mdCode);

	/**
	 * 得到最上级
	 * 
	 * @param mdCode
	 * @return
	 */
	public int getMaxLevel(String mdCode);
}
