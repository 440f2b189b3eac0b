/*
 * Groups bill module ids as String constants in a nested interface, so ids compare as text, e.g.
 * BILLMODULEID.CouponCreate equals "6003111".
 */
package com.calnotor.ocp.common.billservice;

public class BillCommonConst {

	/*
	 * 单据模块号常量定义
	 */
	public static interface BILLMODULEID {

		
		/*
		 * 切客服务	9006661
		 */
		String CustGroup          = "9006661";
		
		/*
		 * 优惠券创建	6003111
		 */
		String CouponCreate        = "6003111";
		/*
		 * 优惠券激活	6003112
		 */
		String CouponActive        = "6003112";
		/*
		 * 优惠券私有导入	6003114
		 */
		String CouponPrivImp        = "6003114";
		/**
		 * 优惠券资源活动申请 单据号
		 */
		String MerchantCoupon       = "6003312";
	}
}
