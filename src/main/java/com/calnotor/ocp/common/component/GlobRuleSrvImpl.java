package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FStorageOperations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 编号规则服务: globrule 定义规则(ruledef 以 | 分隔, rulesyslen 总长度), globruledet 记录各规则串当前序号。
 * 规则项: #SEQ 序号(补0到剩余长度), #DAY #MON #YEAR #MYEAR 日期(日期变化序号重新开始), #MODULEID 模块号,
 * 其余 #代码 由 getRuleCode() 相同的 INORule 生成, #字段 取单据字段值, 其它原样输出
 */
@Component("globrulesrv")
public class GlobRuleSrvImpl extends BasicComponent implements GlobRuleSrv {

	static final String GLOBRULE = "globrule";
	static final String GLOBRULEDET = "globruledet";

	@Autowired(required = false)
	private List<INORule> norules = new ArrayList<INORule>();

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long getlast(long orgid, String type, String rulecode, String prefx, long count) {
		String ruletypestr = nvl(rulecode) + nvl(prefx);
		return reserve(orgid, type, StringUtils.isEmpty(ruletypestr) ? "#" : ruletypestr, "", count <= 0 ? 1 : count, false);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long getnext(long orgid, String type, String rulecode, String prefx) {
		return getlast(orgid, type, rulecode, prefx, 1) + 1;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public String getrulekey(long orgid, String type, String rulecode, String keycode, String prefix) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("type", type);
		return doGenRuleCodeBatch(orgid, rulecode, prefix, keycode, 1, fields).get(0);
	}

	@Override
	public Map<String, Object> getrule(long orgid, String type) {
		FStorageOperations storage = getStorageOperations();
		Map<String, Object> map = storage.selectOne(new Query(Criteria.where("ent_id").is(orgid).and("ruleid").is(type)), GLOBRULE);
		if (map == null)
			map = storage.selectOne(new Query(Criteria.where("ent_id").is(0).and("ruleid").is(type)), GLOBRULE);
		return map;
	}

	@Override
	public ServiceResponse getRuleDef(ServiceSession session, JSONObject request) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		String ruleid = getParamWithCheck(request, "ruleid", true, "");
		Map<String, Object> rule = getrule(session.getEnt_id(), ruleid);
		if (rule == null)
			return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", GLOBRULE, "ruleid", ruleid);
		return ServiceResponse.buildSuccess(rule);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<String> doGenRuleCodeBatch(long orgid, String rulecode, String type, String keycode, int count, Map<String, Object> bean) {
		Map<String, Object> rule = getrule(orgid, rulecode);
		if (rule == null || StringUtils.isEmpty(rule.get("ruledef")))
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", GLOBRULE, "ruleid", rulecode);
		if (count <= 0)
			count = 1;

		Map<String, Object> fields = new HashMap<String, Object>();
		if (bean != null)
			fields.putAll(bean);
		fields.put("NOW", new Date());

		//各规则项的值, #SEQ 为 null; 日期项拼成日期串, 其余拼成规则串
		String[] ruledefs = rule.get("ruledef").toString().split("\\|");
		String[] parts = new String[ruledefs.length];
		StringBuilder fixed = new StringBuilder();
		StringBuilder datestr = new StringBuilder();
		int len = 0;
		for (int i = 0; i < ruledefs.length; i++) {
			String def = ruledefs[i];
			if ("#SEQ".equalsIgnoreCase(def))
				continue;
			boolean dateRule = false;
			INORule norule = def.startsWith("#") ? findRule(def.substring(1)) : null;
			if (norule != null) {
				parts[i] = norule.getCodeStr(def.substring(1), fields);
				dateRule = norule.isDateRule();
			} else if ("#DAY".equalsIgnoreCase(def) || "#MON".equalsIgnoreCase(def) || "#MYEAR".equalsIgnoreCase(def) || "#YEAR".equalsIgnoreCase(def)) {
				int daylen = "#DAY".equalsIgnoreCase(def) ? 6 : ("#YEAR".equalsIgnoreCase(def) ? 2 : 4);
				parts[i] = new SimpleDateFormat("yyMMdd").format(fields.get("NOW")).substring(0, daylen);
				dateRule = true;
			} else if ("#MODULEID".equalsIgnoreCase(def)) {
				parts[i] = nvl(fields.get("moduleid"));
			} else if (def.startsWith("#") && fields.containsKey(def.substring(1))) {
				parts[i] = nvl(fields.get(def.substring(1)));
			} else {
				parts[i] = def;
			}
			(dateRule ? datestr : fixed).append(parts[i]);
			len += parts[i].length();
		}

		//序列号长度 = 规则总长度 - 其它规则项长度
		int seqlen = Integer.parseInt(rule.get("rulesyslen").toString()) - len;
		String ruletypestr = nvl(type) + fixed + (StringUtils.isEmpty(keycode) ? "" : "|" + keycode);
		long seqno = reserve(orgid, rulecode, StringUtils.isEmpty(ruletypestr) ? "#" : ruletypestr, datestr.toString(), count, datestr.length() > 0) + 1;

		List<String> codes = new ArrayList<String>();
		for (int n = 0; n < count; n++, seqno++) {
			StringBuilder sb = new StringBuilder(nvl(type));
			for (int i = 0; i < ruledefs.length; i++) {
				if (parts[i] != null) {
					sb.append(parts[i]);
					continue;
				}
				String seq = String.valueOf(seqno);
				if (seq.length() > seqlen)
					throw new ServiceException("10000", "seqno [{0}] length is max [{1}]", seqno, seqlen);
				for (int k = seq.length(); k < seqlen; k++)
					sb.append('0');
				sb.append(seq);
			}
			codes.add(sb.toString());
		}
		return codes;
	}

	/**
	 * 占用 count 个序号, 返回占用前的最后序号; 日期规则在日期变化时从 0 开始
	 */
	private long reserve(long orgid, String ruleid, String ruletypestr, String datestr, long count, boolean dateRule) {
		FStorageOperations storage = getStorageOperations();
		Query query = new Query(Criteria.where("ent_id").is(orgid).and("ruleid").is(ruleid).and("ruletypestr").is(ruletypestr));
		//先更新以锁定记录, 更新记录数为0时插入
		if (storage.update(query, new Update().set("ruleid", ruleid), GLOBRULEDET) <= 0) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("ent_id", orgid);
			data.put("ruleid", ruleid);
			data.put("ruletypestr", ruletypestr);
			data.put("rulecurseqno", count);
			data.put("ruletypeday", datestr);
			try {
				storage.insert(data, GLOBRULEDET);
				return 0;
			} catch (DuplicateKeyException e) {
				//并发插入, 按已有记录处理
				storage.update(query, new Update().set("ruleid", ruleid), GLOBRULEDET);
			}
		}
		Map<String, Object> map = storage.selectOne(query, GLOBRULEDET);
		long last = Long.parseLong(map.get("rulecurseqno").toString());
		if (dateRule && !datestr.equals(map.get("ruletypeday")))
			last = 0;
		storage.update(query, new Update().set("rulecurseqno", last + count).set("ruletypeday", datestr), GLOBRULEDET);
		return last;
	}

	private INORule findRule(String code) {
		for (INORule norule : norules) {
			if (code.equalsIgnoreCase(norule.getRuleCode()))
				return norule;
		}
		return null;
	}

	private static String nvl(Object o) {
		return o == null ? "" : o.toString();
	}
}
