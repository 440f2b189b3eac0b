/*
 * Rewrites a string from simplified Chinese characters to traditional ones when the language code
 * is 1, and returns it untouched for any other code. The single static method runs a fixed,
 * ordered list of substring substitutions, each working on the output of the one before, so the
 * order of the list is part of the behaviour: two-character phrases are swapped before the single
 * characters they contain. No state is kept between calls; each result depends only on the two
 * arguments.
 */
package com.calnotor.ocp.common.exception;

/**
 * Holds only a static helper; there are no fields and nothing needs to be instantiated.
 */
public class TransformClass {

	/**
	 * args must be non-null when lanType is 1, because the first contains call dereferences it and
	 * throws NullPointerException; with any other lanType a null simply passes through to the
	 * return. Only the value 1 triggers conversion, so 0, negative numbers or any other code leave
	 * the text as given.
	 */
	public static String transform(String args, int lanType){

		// Strings are immutable, so each replace below produces a new string that is reassigned to
		// this local; the caller's args is never modified.
		String returnArgs = args;

		// Every rule lives inside this one branch, so a non-matching code skips all of them at
		// once.
		if(lanType == 1){
			// Phrase rules come first so they win over per-character rules: "门店" becomes "店鋪"
			// here, whereas running the single-character rule for 门 further down first would leave
			// "門店" and this phrase would no longer match.
			if(returnArgs.contains("门店")){
				returnArgs = returnArgs.replace("门店", "店鋪");
			}
			// Has to precede the lone 数 rule near the end; traced, "门店数字" becomes "店鋪数字" at the
			// rule above and "店鋪數位" here, while the single-character rules alone would give
			// "門店數字".
			if(returnArgs.contains("数字")){
				returnArgs = returnArgs.replace("数字", "數位");
			}
			// The pair becomes three characters, so this step changes the string's length; 用 and 户
			// have no single rules of their own, so a 户 outside this phrase stays simplified.
			if(returnArgs.contains("用户")){
				returnArgs = returnArgs.replace("用户", "使用者");
			}
			// Likewise 关 is converted only inside this pair; a 关 standing anywhere else is left as
			// it is.
			if(returnArgs.contains("关键")){
				returnArgs = returnArgs.replace("关键", "關鍵");
			}
			if(returnArgs.contains("信息")){
				returnArgs = returnArgs.replace("信息", "資訊");
			}
			if(returnArgs.contains("激活")){
				returnArgs = returnArgs.replace("激活", "啟動");
			}
			if(returnArgs.contains("状态")){
				returnArgs = returnArgs.replace("状态", "狀態");
			}
			if(returnArgs.contains("规则")){
				returnArgs = returnArgs.replace("规则", "規則");
			}
			if(returnArgs.contains("范围")){
				returnArgs = returnArgs.replace("范围", "範圍");
			}
			// Replaces the pair as a whole; the output shares only its first character with the
			// input, so no combination of single-character rules could produce it.
			if(returnArgs.contains("支持")){
				returnArgs = returnArgs.replace("支持", "支援");
			}
			// From here on each rule maps one character to one character, so these steps keep the
			// string length; replace(CharSequence, CharSequence) swaps every occurrence, not just
			// the first.
			if(returnArgs.contains("为")){
				returnArgs = returnArgs.replace("为", "為");
			}
			if(returnArgs.contains("负")){
				returnArgs = returnArgs.replace("负", "負");
			}
			if(returnArgs.contains("许")){
				returnArgs = returnArgs.replace("许", "許");
			}
			if(returnArgs.contains("槛")){
				returnArgs = returnArgs.replace("槛", "檻");
			}
			if(returnArgs.contains("张")){
				returnArgs = returnArgs.replace("张", "張");
			}
			if(returnArgs.contains("创")){
				returnArgs = returnArgs.replace("创", "創");
			}
			if(returnArgs.contains("该")){
				returnArgs = returnArgs.replace("该", "該");
			}
			if(returnArgs.contains("传")){
				returnArgs = returnArgs.replace("传", "傳");
			}
			if(returnArgs.contains("点")){
				returnArgs = returnArgs.replace("点", "點");
			}
			if(returnArgs.contains("级")){
				returnArgs = returnArgs.replace("级", "級");
			}
			if(returnArgs.contains("标")){
				returnArgs = returnArgs.replace("标", "標");
			}
			if(returnArgs.contains("志")){
				returnArgs = returnArgs.replace("志", "誌");
			}
			if(returnArgs.contains("笔")){
				returnArgs = returnArgs.replace("笔", "筆");
			}
			if(returnArgs.contains("馈")){
				returnArgs = returnArgs.replace("馈", "饋");
			}
			if(returnArgs.contains("参")){
				returnArgs = returnArgs.replace("参", "參");
			}
			if(returnArgs.contains("识")){
				returnArgs = returnArgs.replace("识", "識");
			}
			if(returnArgs.contains("属")){
				returnArgs = returnArgs.replace("属", "屬");
			}
			if(returnArgs.contains("领")){
				returnArgs = returnArgs.replace("领", "領");
			}
			if(returnArgs.contains("礼")){
				returnArgs = returnArgs.replace("礼", "禮");
			}
			if(returnArgs.contains("赠")){
				returnArgs = returnArgs.replace("赠", "贈");
			}
			if(returnArgs.contains("铺")){
				returnArgs = returnArgs.replace("铺", "鋪");
			}
			if(returnArgs.contains("论")){
				returnArgs = returnArgs.replace("论", "論");
			}
			// One-to-one like its neighbours, so every 注 in the text is changed wherever it sits;
			// no rule looks at the surrounding characters.
			if(returnArgs.contains("注")){
				returnArgs = returnArgs.replace("注", "註");
			}
			if(returnArgs.contains("获")){
				returnArgs = returnArgs.replace("获", "獲");
			}
			if(returnArgs.contains("阶")){
				returnArgs = returnArgs.replace("阶", "階");
			}
			// Runs after the 门店 phrase rule, so by now only occurrences of 门 outside that phrase
			// remain to be converted.
			if(returnArgs.contains("门")){
				returnArgs = returnArgs.replace("门", "門");
			}
			if(returnArgs.contains("溢")){
				returnArgs = returnArgs.replace("溢", "溢");
			}
			// Traced example: "余额不够" becomes "餘额不够" here, "餘额不夠" at the 够 rule and "餘額不夠" at the 额
			// rule, showing that characters are handled in list order rather than in reading
			// order.
			if(returnArgs.contains("余")){
				returnArgs = returnArgs.replace("余", "餘");
			}
			if(returnArgs.contains("择")){
				returnArgs = returnArgs.replace("择", "擇");
			}
			if(returnArgs.contains("选")){
				returnArgs = returnArgs.replace("选", "選");
			}
			if(returnArgs.contains("货")){
				returnArgs = returnArgs.replace("货", "貨");
			}
			if(returnArgs.contains("协")){
				returnArgs = returnArgs.replace("协", "協");
			}
			if(returnArgs.contains("异")){
				returnArgs = returnArgs.replace("异", "異");
			}
			if(returnArgs.contains("够")){
				returnArgs = returnArgs.replace("够", "夠");
			}
			if(returnArgs.contains("录")){
				returnArgs = returnArgs.replace("录", "錄");
			}
			// Each contains test scans the current string; it only spares the replace call when
			// the character is absent, and the result would be the same without it.
			if(returnArgs.contains("会")){
				returnArgs = returnArgs.replace("会", "會");
			}
			if(returnArgs.contains("员")){
				returnArgs = returnArgs.replace("员", "員");
			}
			if(returnArgs.contains("统")){
				returnArgs = returnArgs.replace("统", "統");
			}
			if(returnArgs.contains("场")){
				returnArgs = returnArgs.replace("场", "場");
			}
			if(returnArgs.contains("买")){
				returnArgs = returnArgs.replace("买", "買");
			}
			if(returnArgs.contains("换")){
				returnArgs = returnArgs.replace("换", "換");
			}
			if(returnArgs.contains("签")){
				returnArgs = returnArgs.replace("签", "簽");
			}
			if(returnArgs.contains("记")){
				returnArgs = returnArgs.replace("记", "記");
			}
			if(returnArgs.contains("订")){
				returnArgs = returnArgs.replace("订", "訂");
			}
			if(returnArgs.contains("价")){
				returnArgs = returnArgs.replace("价", "價");
			}
			if(returnArgs.contains("进")){
				returnArgs = returnArgs.replace("进", "進");
			}
			if(returnArgs.contains("旧")){
				returnArgs = returnArgs.replace("旧", "舊");
			}
			if(returnArgs.contains("凑")){
				returnArgs = returnArgs.replace("凑", "湊");
			}
			if(returnArgs.contains("满")){
				returnArgs = returnArgs.replace("满", "滿");
			}
			if(returnArgs.contains("购")){
				returnArgs = returnArgs.replace("购", "購");
			}
			if(returnArgs.contains("专")){
				returnArgs = returnArgs.replace("专", "專");
			}
			if(returnArgs.contains("运")){
				returnArgs = returnArgs.replace("运", "運");
			}
			if(returnArgs.contains("试")){
				returnArgs = returnArgs.replace("试", "試");
			}
			if(returnArgs.contains("后")){
				returnArgs = returnArgs.replace("后", "後");
			}
			if(returnArgs.contains("发")){
				returnArgs = returnArgs.replace("发", "發");
			}
			// A new phrase rule added to this list has to go above the single-character rules for
			// any of its characters, or those characters will already have been rewritten when it
			// is checked.
			if(returnArgs.contains("布")){
				returnArgs = returnArgs.replace("布", "佈");
			}
			if(returnArgs.contains("补")){
				returnArgs = returnArgs.replace("补", "補");
			}
			if(returnArgs.contains("现")){
				returnArgs = returnArgs.replace("现", "現");
			}
			if(returnArgs.contains("败")){
				returnArgs = returnArgs.replace("败", "敗");
			}
			if(returnArgs.contains("验")){
				returnArgs = returnArgs.replace("验", "驗");
			}
			if(returnArgs.contains("开")){
				returnArgs = returnArgs.replace("开", "開");
			}
			if(returnArgs.contains("减")){
				returnArgs = returnArgs.replace("减", "減");
			}
			if(returnArgs.contains("义")){
				returnArgs = returnArgs.replace("义", "義");
			}
			if(returnArgs.contains("费")){
				returnArgs = returnArgs.replace("费", "費");
			}
			if(returnArgs.contains("积")){
				returnArgs = returnArgs.replace("积", "積");
			}
			if(returnArgs.contains("当")){
				returnArgs = returnArgs.replace("当", "當");
			}
			if(returnArgs.contains("间")){
				returnArgs = returnArgs.replace("间", "間");
			}
			if(returnArgs.contains("结")){
				returnArgs = returnArgs.replace("结", "結");
			}
			if(returnArgs.contains("柜")){
				returnArgs = returnArgs.replace("柜", "櫃");
			}
			if(returnArgs.contains("执")){
				returnArgs = returnArgs.replace("执", "執");
			}
			if(returnArgs.contains("认")){
				returnArgs = returnArgs.replace("认", "認");
			}
			if(returnArgs.contains("绑")){
				returnArgs = returnArgs.replace("绑", "綁");
			}
			if(returnArgs.contains("机")){
				returnArgs = returnArgs.replace("机", "機");
			}
			if(returnArgs.contains("编")){
				returnArgs = returnArgs.replace("编", "編");
			}
			if(returnArgs.contains("与")){
				returnArgs = returnArgs.replace("与", "與");
			}
			if(returnArgs.contains("档")){
				returnArgs = returnArgs.replace("档", "檔");
			}
			if(returnArgs.contains("导")){
				returnArgs = returnArgs.replace("导", "導");
			}
			if(returnArgs.contains("号")){
				returnArgs = returnArgs.replace("号", "號");
			}
			if(returnArgs.contains("无")){
				returnArgs = returnArgs.replace("无", "無");
			}
			if(returnArgs.contains("类")){
				returnArgs = returnArgs.replace("类", "類");
			}
			if(returnArgs.contains("证")){
				returnArgs = returnArgs.replace("证", "證");
			}
			if(returnArgs.contains("岗")){
				returnArgs = returnArgs.replace("岗", "崗");
			}
			if(returnArgs.contains("据")){
				returnArgs = returnArgs.replace("据", "據");
			}
			// By this point a 数字 pair has already become 數位, so only lone 数 characters are left
			// for this rule; moving it above the 数字 rule would stop that phrase from ever
			// matching.
			if(returnArgs.contains("数")){
				returnArgs = returnArgs.replace("数", "數");
			}
			if(returnArgs.contains("计")){
				returnArgs = returnArgs.replace("计", "計");
			}
			if(returnArgs.contains("条")){
				returnArgs = returnArgs.replace("条", "條");
			}
			if(returnArgs.contains("确")){
				returnArgs = returnArgs.replace("确", "確");
			}
			if(returnArgs.contains("错")){
				returnArgs = returnArgs.replace("错", "錯");
			}
			if(returnArgs.contains("误")){
				returnArgs = returnArgs.replace("误", "誤");
			}
			if(returnArgs.contains("询")){
				returnArgs = returnArgs.replace("询", "詢");
			}
			if(returnArgs.contains("时")){
				returnArgs = returnArgs.replace("时", "時");
			}
			if(returnArgs.contains("总")){
				returnArgs = returnArgs.replace("总", "總");
			}
			if(returnArgs.contains("组")){
				returnArgs = returnArgs.replace("组", "組");
			}
			if(returnArgs.contains("码")){
				returnArgs = returnArgs.replace("码", "碼");
			}
			if(returnArgs.contains("复")){
				returnArgs = returnArgs.replace("复", "複");
			}
			if(returnArgs.contains("销")){
				returnArgs = returnArgs.replace("销", "銷");
			}
			if(returnArgs.contains("区")){
				returnArgs = returnArgs.replace("区", "區");
			}
			if(returnArgs.contains("经")){
				returnArgs = returnArgs.replace("经", "經");
			}
			if(returnArgs.contains("过")){
				returnArgs = returnArgs.replace("过", "過");
			}
			if(returnArgs.contains("请")){
				returnArgs = returnArgs.replace("请", "請");
			}
			if(returnArgs.contains("检")){
				returnArgs = returnArgs.replace("检", "檢");
			}
			if(returnArgs.contains("审")){
				returnArgs = returnArgs.replace("审", "審");
			}
			if(returnArgs.contains("单")){
				returnArgs = returnArgs.replace("单", "單");
			}
			if(returnArgs.contains("写")){
				returnArgs = returnArgs.replace("写", "寫");
			}
			if(returnArgs.contains("还")){
				returnArgs = returnArgs.replace("还", "還");
			}
			if(returnArgs.contains("须")){
				returnArgs = returnArgs.replace("须", "須");
			}
			// Each source character in this list has exactly one target, so the same character is
			// converted identically in every context.
			if(returnArgs.contains("个")){
				returnArgs = returnArgs.replace("个", "個");
			}
			if(returnArgs.contains("担")){
				returnArgs = returnArgs.replace("担", "擔");
			}
			// Every rule sees the text as left by all rules above it, so the outcome for a given
			// input is fixed by this sequence alone.
			if(returnArgs.contains("于")){
				returnArgs = returnArgs.replace("于", "於");
			}
			if(returnArgs.contains("动")){
				returnArgs = returnArgs.replace("动", "動");
			}
			if(returnArgs.contains("设")){
				returnArgs = returnArgs.replace("设", "設");
			}
			if(returnArgs.contains("输")){
				returnArgs = returnArgs.replace("输", "輸");
			}
			if(returnArgs.contains("应")){
				returnArgs = returnArgs.replace("应", "應");
			}
			if(returnArgs.contains("达")){
				returnArgs = returnArgs.replace("达", "達");
			}
			if(returnArgs.contains("额")){
				returnArgs = returnArgs.replace("额", "額");
			}
			if(returnArgs.contains("摊")){
				returnArgs = returnArgs.replace("摊", "攤");
			}
			if(returnArgs.contains("调")){
				returnArgs = returnArgs.replace("调", "調");
			}
			if(returnArgs.contains("账")){
				returnArgs = returnArgs.replace("账", "帳");
			}
			if(returnArgs.contains("对")){
				returnArgs = returnArgs.replace("对", "對");
			}
			if(returnArgs.contains("处")){
				returnArgs = returnArgs.replace("处", "處");
			}
			if(returnArgs.contains("缓")){
				returnArgs = returnArgs.replace("缓", "緩");
			}
			if(returnArgs.contains("变")){
				returnArgs = returnArgs.replace("变", "變");
			}
			// Final substitution; after it the accumulated string is returned with no further
			// processing.
			if(returnArgs.contains("转")){
				returnArgs = returnArgs.replace("转", "轉");
			}
		}

		// Returns the converted text for lanType 1, or the same reference that was passed in
		// otherwise; an empty input comes back empty because no contains test can match it.
		return returnArgs;
	}
}
