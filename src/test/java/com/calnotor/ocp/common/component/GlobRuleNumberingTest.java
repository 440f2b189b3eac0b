package com.calnotor.ocp.common.component;

import com.calnotor.ocp.common.exception.ServiceException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** 编号规则: globrule 的规则项, 序号的占用与重置 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GlobRuleNumberingTest {

    @Autowired
    GlobRuleSrv rules;
    @Autowired
    JdbcTemplate jdbc;

    final String day = new SimpleDateFormat("yyMMdd").format(new Date());

    @BeforeEach
    void clean() {
        jdbc.update("delete from globrule where ruleid like 'gr%'");
        jdbc.update("delete from globruledet where ruleid like 'gr%'");
    }

    void rule(long ent, String id, String def, int len) {
        jdbc.update("insert into globrule (ent_id, ruleid, ruledef, rulesyslen) values (?,?,?,?)", ent, id, def, len);
    }

    @Test
    void seqIsPaddedToRuleLengthAndContinuesOverBatches() {
        rule(0, "grseq", "A|#SEQ", 5);
        assertEquals(List.of("A0001", "A0002", "A0003"), rules.doGenRuleCodeBatch(3, "grseq", null, null, 3, null));
        assertEquals(List.of("A0004"), rules.doGenRuleCodeBatch(3, "grseq", null, null, 1, null));
        assertEquals(List.of("A0001"), rules.doGenRuleCodeBatch(4, "grseq", null, null, 1, null), "own sequence per ent_id");
    }

    @Test
    void entRuleWinsOverSharedRule() {
        rule(0, "grent", "S|#SEQ", 3);
        rule(5, "grent", "E|#SEQ", 3);
        assertEquals("E01", rules.doGenRuleCodeBatch(5, "grent", null, null, 1, null).get(0));
        assertEquals("S01", rules.doGenRuleCodeBatch(6, "grent", null, null, 1, null).get(0));
    }

    @Test
    void dateItemsModuleAndFieldsJoinTheCode() {
        rule(0, "grday", "#MODULEID|#DAY|#SEQ", 12);
        assertEquals("90" + day + "0001", rules.doGenRuleCodeBatch(1, "grday", null, null, 1, Map.of("moduleid", "90")).get(0));
        rule(0, "grmon", "M|#MON|-|#YEAR|#shop|#SEQ", 15);
        String mon = new SimpleDateFormat("yyyyMM").format(new Date());
        assertEquals("M" + mon + "-" + day.substring(0, 2) + "S1" + "001", rules.doGenRuleCodeBatch(1, "grmon", null, null, 1, Map.of("shop", "S1")).get(0));
    }

    @Test
    void dateRuleRestartsSequenceOnANewDay() {
        rule(0, "grreset", "#DAY|#SEQ", 9);
        rules.doGenRuleCodeBatch(1, "grreset", null, null, 5, null);
        jdbc.update("update globruledet set ruletypeday='000101' where ruleid='grreset'");
        assertEquals(day + "001", rules.doGenRuleCodeBatch(1, "grreset", null, null, 1, null).get(0));
    }

    @Test
    void prefixAndLevelKeepTheirOwnSequences() {
        rule(0, "grpre", "#SEQ", 3);
        assertEquals("P001", rules.doGenRuleCodeBatch(1, "grpre", "P", null, 1, null).get(0));
        assertEquals("P002", rules.doGenRuleCodeBatch(1, "grpre", "P", null, 1, null).get(0));
        assertEquals("Q001", rules.doGenRuleCodeBatch(1, "grpre", "Q", null, 1, null).get(0));
        assertEquals("P001", rules.doGenRuleCodeBatch(1, "grpre", "P", "L2", 1, null).get(0));
    }

    @Test
    void overflowAndMissingRuleFail() {
        rule(0, "grmax", "X|#SEQ", 2);
        rules.doGenRuleCodeBatch(1, "grmax", null, null, 9, null);
        assertEquals("10000", assertThrows(ServiceException.class, () -> rules.doGenRuleCodeBatch(1, "grmax", null, null, 1, null)).getErrorCode());
        assertEquals("10003", assertThrows(ServiceException.class, () -> rules.doGenRuleCodeBatch(1, "grnone", null, null, 1, null)).getErrorCode());
    }

    @Test
    void getlastReservesCountersWithoutRule() {
        assertEquals(0, rules.getlast(1, "grkey", "#", "#", 20));
        assertEquals(20, rules.getlast(1, "grkey", "#", "#", 20));
        assertEquals(41, rules.getnext(1, "grkey", "#", "#"));
    }
}
