/*
 * Holds one item-scope row of a promotion event, mapped to the MongoDB collection named in
 * @Document. Most accessors simply read or write their field. getCstr3 instead builds a dimension
 * key on each call from codemode plus one or two code fields, so its result follows whatever those
 * fields hold at that moment. groupcondlist is marked with Spring Data's @Transient, so it is left
 * out of the stored document but still takes part in Java serialization.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 营销管理-促销活动-商品范围表实体类
 * 
 *
 */
@Document(collection = "m$eventscopeitem")
public class EvtScopeItemBean extends EvtBaseBean implements Serializable, Cloneable {

	/**
	 * Keep this value fixed so that serialized instances stay readable; changing it makes Java
	 * serialization reject older streams with InvalidClassException.
	 */
	private static final long serialVersionUID = 2791015681973438804L;
	// 行ID
	long seqno;
	// 母活动流水
	long evt_id;
	// 集团代码
	String corp_id;
	// scd本次活动流水
	long evt_scd;
	// POP策略号
	long policy_id;
	// P=正常促销；L=超期限价
	String policy_type;
	// 策略内组号，0=与之前条件为与的关系
	String policy_group;
	// 1=同 | 2=同非 | 3=或 | 4=或非
	String relation;
	// 输入时的组数
	int itemgroup;
	// 编辑时同组的其它行
	int grouprow;
	// 参与模式
	String codemode;
	// 击中代码一（编码规则一）
	String goods_code;
	// 柜组信息
	String counter_code;
	// 供应商信息
	String gz_code;
	// 编码规则二
	String brand_code;
	// 编码规则三
	String cate_code;
	// 标签组1（编码规则四）
	String tag_code1;
	// 标签组2（编码规则四）
	String tag_code2;
	// 标签组3（编码规则四）
	String tag_code3;
	// 标签组4（编码规则四）
	String tag_code4;
	// 标签组5（编码规则四）
	String tag_code5;
	// 机构代码
	String org_code;
	// 单位代码：区分请购/请售/配送
	String unit_code;
	// 同组内关系，1=日期，2=时段，3=条件
	String joinmode;
	// 开始日期
	String sta_date;
	// 结束日期
	String end_date;
	// 开始时间
	String sta_time;
	// 结束时间
	String end_time;
	// 促销周定义串（周日=0）
	String weeklist;
	// 条件模式 1=单品数量促销价  2=组合促销价-满足数量金额满足其中的一个的时候即执行折扣||3=固定组合促销价（执行固定价格）||9=满减-满足数量金额全部满足的时候才执行整单折扣||4=N元几件-N元N件 ||5=N元任选-A元任选,固定组合 ||6=买A送B-A赠送多少B ||7=买M送N-买几件赠送几件||8=第二件***||A=买A送礼品||B=买A换购B||C=优惠丛||D=买A送积分||11=满件折
	String condmode;
	// 数量条件
	double condsl;
	// 金额条件
	double condje;
	// 等级折扣的限额
	double popmax;
	// 只折扣最低售价 是否
	String poszsz;
	// 等级折扣率
	double levelzkl;
	// 售价计算
	String prcmode;
	// POP类型=L;零售价=t800_key_irj，新零售价
	double poplsj;
	// POP类型=H;会员价=t800_key_irh
	double pophyj;
	// POP类型=S;批发价=t800_key_iris
	double poppfj;
	// POP类型=L;实际零售价=t800_key_irj_new 按对应的浮动方式，根据零售价/折扣率计算出 的新的零售价
	String poplsjfdff;
	// POP类型=H;浮动方式=F;实际零售价=t800_key_irj_new， 浮动方式=T按对应的浮动方式，根据零售价/折扣率计算出新的零售价
	double poplsjzkfd;
	// POP类型=H;实际会员价=t800_key_irh_new
	String pophyjfdff;
	// POP类型=H;浮动方式=F;实际会员价=t800_key_irh_new， 浮动方式=T按对应的浮动方式，根据会员价/折扣率计算出新的 会员价
	double pophyjzkfd;
	// POP类型=S;实际批发价=t800_key_iris_new
	String poppfjfdff;
	// POP类型=S;浮动方式=F;实际批发价=t800_key_iris_new， 浮动方式=T按对应的浮动方式，根据批发价/折扣率计算出新的 批发价
	double poppfjzkfd;
	// 促销备注
	String popmemo;
	// 商品备注
	String memo;
	// 返回原活动号
	String cstr1;
	// 返回说明
	String cstr2;
	// 三个字段合成的key，sql='AOO1' or sql='AOO2' or...
	String cstr3;
	// 三个字段合成的key2
	double nnum1;
	// 三个字段合成的key2
	double nnum2;
	// 三个字段合成的key2
	double nnum3;
	// 同条件的组信息
	@Transient
	List<Integer> groupcondlist;

	/**
	 * Narrows the return type of the superclass clone to this class. Because the class implements
	 * Cloneable, Object's clone does not throw for lack of that marker. If the inherited clone is
	 * the default field-by-field copy, the new row shares the same groupcondlist instance with the
	 * original, so editing that list through one row shows in the other.
	 */
	@Override
	public EvtScopeItemBean clone() throws CloneNotSupportedException {
		return (EvtScopeItemBean) super.clone();
	}

	public long getSeqno() {
		return this.seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	public long getEvt_scd() {
		return evt_scd;
	}

	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}

	public String getCorp_id() {
		return this.corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public int getItemgroup() {
		return itemgroup;
	}

	public void setItemgroup(int itemgroup) {
		this.itemgroup = itemgroup;
	}

	public int getGrouprow() {
		return grouprow;
	}

	public void setGrouprow(int grouprow) {
		this.grouprow = grouprow;
	}

	/**
	 * codemode is the only input that selects the branch in getCstr3, so changing it changes the
	 * derived key even if no code field changes.
	 */
	public String getCodemode() {
		return this.codemode;
	}

	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}

	public String getGoods_code() {
		return this.goods_code;
	}

	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}

	public String getUnit_code() {
		return this.unit_code;
	}

	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}

	/**
	 * gz_code is not read by getCstr3. The supplier branch of that key uses tag_code3.
	 */
	public String getGz_code() {
		return this.gz_code;
	}

	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
	}

	public String getCounter_code() {
		return this.counter_code;
	}

	public void setCounter_code(String counter_code) {
		this.counter_code = counter_code;
	}

	public String getBrand_code() {
		return this.brand_code;
	}

	public void setBrand_code(String brand_code) {
		this.brand_code = brand_code;
	}

	public String getCate_code() {
		return this.cate_code;
	}

	public void setCate_code(String cate_code) {
		this.cate_code = cate_code;
	}

	public String getTag_code1() {
		return this.tag_code1;
	}

	public void setTag_code1(String tag_code1) {
		this.tag_code1 = tag_code1;
	}

	public String getTag_code2() {
		return this.tag_code2;
	}

	public void setTag_code2(String tag_code2) {
		this.tag_code2 = tag_code2;
	}

	public String getTag_code3() {
		return this.tag_code3;
	}

	public void setTag_code3(String tag_code3) {
		this.tag_code3 = tag_code3;
	}

	public String getTag_code4() {
		return this.tag_code4;
	}

	public void setTag_code4(String tag_code4) {
		this.tag_code4 = tag_code4;
	}

	public String getOrg_code() {
		return this.org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}

	public String getSta_date() {
		return this.sta_date;
	}

	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}

	public String getEnd_date() {
		return this.end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getSta_time() {
		return this.sta_time;
	}

	public void setSta_time(String sta_time) {
		this.sta_time = sta_time;
	}

	public String getEnd_time() {
		return this.end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getWeeklist() {
		return this.weeklist;
	}

	public void setWeeklist(String weeklist) {
		this.weeklist = weeklist;
	}

	/**
	 * condmode (the condition mode) is a separate field from codemode. Only codemode affects
	 * getCstr3.
	 */
	public String getCondmode() {
		return this.condmode;
	}

	public void setCondmode(String condmode) {
		this.condmode = condmode;
	}

	public double getCondsl() {
		return condsl;
	}

	public void setCondsl(double condsl) {
		this.condsl = condsl;
	}

	public double getCondje() {
		return condje;
	}

	public void setCondje(double condje) {
		this.condje = condje;
	}

	public double getPopmax() {
		return popmax;
	}

	public void setPopmax(double popmax) {
		this.popmax = popmax;
	}

	public String getPrcmode() {
		return this.prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getPoplsj() {
		return poplsj;
	}

	public void setPoplsj(double poplsj) {
		this.poplsj = poplsj;
	}

	public double getPophyj() {
		return pophyj;
	}

	public void setPophyj(double pophyj) {
		this.pophyj = pophyj;
	}

	public double getPoppfj() {
		return poppfj;
	}

	public void setPoppfj(double poppfj) {
		this.poppfj = poppfj;
	}

	public String getPoplsjfdff() {
		return this.poplsjfdff;
	}

	public void setPoplsjfdff(String poplsjfdff) {
		this.poplsjfdff = poplsjfdff;
	}

	public double getPoplsjzkfd() {
		return poplsjzkfd;
	}

	public void setPoplsjzkfd(double poplsjzkfd) {
		this.poplsjzkfd = poplsjzkfd;
	}

	public String getPophyjfdff() {
		return this.pophyjfdff;
	}

	public void setPophyjfdff(String pophyjfdff) {
		this.pophyjfdff = pophyjfdff;
	}

	public double getPophyjzkfd() {
		return pophyjzkfd;
	}

	public void setPophyjzkfd(double pophyjzkfd) {
		this.pophyjzkfd = pophyjzkfd;
	}

	public String getPoppfjfdff() {
		return this.poppfjfdff;
	}

	public void setPoppfjfdff(String poppfjfdff) {
		this.poppfjfdff = poppfjfdff;
	}

	public double getPoppfjzkfd() {
		return poppfjzkfd;
	}

	public void setPoppfjzkfd(double poppfjzkfd) {
		this.poppfjzkfd = poppfjzkfd;
	}

	public String getPopmemo() {
		return this.popmemo;
	}

	public void setPopmemo(String popmemo) {
		this.popmemo = popmemo;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getCstr1() {
		return cstr1;
	}

	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}

	public String getCstr2() {
		return cstr2;
	}

	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}

	/**
	 * Ignores the stored cstr3 field and computes a key each time: a one-letter prefix for the
	 * matched codemode, followed by the relevant code value. String concatenation turns a null
	 * code field into the text "null", so a single-item row with no goods_code gives "Anull".
	 */
	public String getCstr3() {
		String DimKey = null;
		// A row with no codemode gets the same "F" key as a row whose codemode matches none of the
		// listed values, so callers cannot tell the two cases apart from the key.
		if (codemode == null) return "F"; // 未设置编码方式
		// Each branch accepts two exact ten-character values that differ only in the eighth
		// character, so that position does not change the key. The comparison uses equals, so any
		// value with extra spaces or a different length falls through to "F".
		if (codemode.equals("0000000001") || codemode.equals("0000000101")) { // 单品-可用
			// Example: codemode "0000000101" with goods_code "123" returns "A123".
			DimKey = "A" + this.goods_code;
		} else if (codemode.equals("0010000000") || codemode.equals("0010000100")) { // 供应商
			// The supplier key is built from tag_code3, not from gz_code. For example,
			// "0010000100" with tag_code3 "S9" gives "B S9" without the space, that is "BS9".
			DimKey = "B" + this.tag_code3;
		} else if (codemode.equals("0000100000") || codemode.equals("0000100100")) { // 大类
			DimKey = "C" + this.tag_code1;
		} else if (codemode.equals("0000001000") || codemode.equals("0000001100")) { // 品牌
			DimKey = "D" + this.brand_code;
		} else if (codemode.equals("0000010000") || codemode.equals("0000010100")) { // 品类
			DimKey = "E" + this.cate_code;
		} else if (codemode.equals("0000011000") || codemode.equals("0000011100")) { // 品牌-品类
			// The only composite key, with category first and then brand, separated by hyphens.
			// For example, codemode "0000011000", cate_code "X1" and brand_code "B7" give
			// "G-X1-B7".
			DimKey = "G-" + this.cate_code + "-" + this.brand_code;
		} else {
			// Any codemode not listed above, such as one naming a counter or a tag group, maps to
			// the single key "F".
			DimKey = "F";
		}
		return DimKey;
	}

	/**
	 * Stores the field as given. getCstr3 in this class does not return the stored value; it
	 * derives its key from codemode.
	 */
	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}

	public double getNnum1() {
		return nnum1;
	}

	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}

	public double getNnum2() {
		return nnum2;
	}

	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}

	public double getNnum3() {
		return nnum3;
	}

	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}

	public String getPolicy_type() {
		return policy_type;
	}

	public void setPolicy_type(String policy_type) {
		this.policy_type = policy_type;
	}

	public String getPolicy_group() {
		return policy_group;
	}

	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
	}

	public String getTag_code5() {
		return tag_code5;
	}

	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}

	public double getLevelzkl() {
		return levelzkl;
	}

	public void setLevelzkl(double levelzkl) {
		this.levelzkl = levelzkl;
	}

	public String getPoszsz() {
		return poszsz;
	}

	public void setPoszsz(String poszsz) {
		this.poszsz = poszsz;
	}

	/**
	 * Returns the list reference itself, not a copy. The result is null until a list has been set,
	 * because the field has no initializer.
	 */
	public List<Integer> getGroupcondlist() {
		return groupcondlist;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list are
	 * visible through this row.
	 */
	public void setGroupcondlist(List<Integer> groupcondlist) {
		this.groupcondlist = groupcondlist;
	}

}
