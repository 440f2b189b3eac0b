package com.calnotor.omd.storage;

import com.calnotor.omd.storage.parser.QueryDeleteExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;
import com.calnotor.omd.storage.parser.QueryInsertExtractor;
import com.calnotor.omd.storage.parser.QueryUpdateExtractor;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.data.mongodb.core.query.Criteria.where;

/** Query / Update -> SQL, the branches the storage jobs rest on */
class StorageTranslationTest {

    static String sql(Criteria c) {
        return new QueryExtractor("t", new Query(c)).getWhereForSQL(DBTYPE.MYSQL).replace("`", "");
    }

    @Test
    void comparisonsAndNull() {
        assertEquals("a = 1 and b = 'x'", sql(where("a").is(1).and("b").is("x")));
        assertEquals("a is null", sql(where("a").is(null)));
        assertEquals("a <> 1", sql(where("a").ne(1)));
        assertEquals("(a > 1 and a <= 5)", sql(where("a").gt(1).lte(5)));
        assertEquals("(a >= 1 and a < 5)", sql(where("a").gte(1).lt(5)));
        assertEquals("a is not null", sql(where("a").exists(true)));
        assertEquals("a is null", sql(where("a").exists(false)));
    }

    @Test
    void inNinAndParenthesizedValues() {
        assertEquals("a in ('x','y')", sql(where("a").in("x", "y")));
        assertEquals("a not in (1,2)", sql(where("a").nin(1, 2)));
        assertEquals("a in ('(select id from s where k = 1)')", sql(where("a").in("(select id from s where k = 1)")));
        assertEquals("1=0", sql(where("a").in(Collections.emptyList())));
        assertEquals("1=1", sql(where("a").nin(Collections.emptyList())));
        assertEquals("(a in ('x') or a is null)", sql(where("a").in(Arrays.asList("x", null))));
    }

    @Test
    void regexBecomesLike() {
        assertEquals("a like '%ab%'", sql(where("a").regex("ab")));
        assertEquals("a like 'ab%'", sql(where("a").regex("^ab")));
        assertEquals("a like '%a_b'", sql(where("a").regex("a.b$")));
        assertEquals("a like '%a\\\\%b%'", sql(where("a").regex("a%b")));
        assertEquals("a like '%a\\\\\\\\b%'", sql(where("a").regex("a\\\\b")));
        assertEquals("a regexp '^[0-9]+$'", sql(where("a").regex("^[0-9]+$")));
        assertEquals("regexp_like(a, '^[0-9]+$')",
                new QueryExtractor("t", new Query(where("a").regex("^[0-9]+$"))).getWhereForSQL(DBTYPE.ORACLE));
    }

    @Test
    void regexOnOracleKeepsEscapesAndIgnoredCase() {
        assertEquals("a like '%a\\%b%' escape '\\'", ora(where("a").regex("a%b")));
        assertEquals("upper(a) like upper('%ab%') escape '\\'", ora(where("a").regex("ab", "i")));
        assertEquals("regexp_like(a, '^[0-9]+$', 'i')", ora(where("a").regex(java.util.regex.Pattern.compile("^[0-9]+$", java.util.regex.Pattern.CASE_INSENSITIVE))));
    }

    static String ora(Criteria c) {
        return new QueryExtractor("t", new Query(c)).getWhereForSQL(DBTYPE.ORACLE);
    }

    @Test
    void logicalOperators() {
        assertEquals("((a = 1) or (a = 0))", sql(new Criteria().orOperator(where("a").is(1), where("a").is(0))));
        assertEquals("e = 1 and ((a = 1) and (b = 2))",
                sql(where("e").is(1).andOperator(where("a").is(1), where("b").is(2))));
        assertEquals("not ((a = 1) or (b = 2))", sql(new Criteria().norOperator(where("a").is(1), where("b").is(2))));
        assertEquals("not (a like '%x%')", sql(where("a").not().regex("x")));
        // is() followed by the orOperator stays an AND (the slip mended in UiConfigSrvimpl)
        assertEquals("m = 5 and ((m = 0))", sql(where("m").is(5).orOperator(where("m").is(0))));
    }

    @Test
    void literalsByType() {
        assertEquals("'it''s \\\\ x'", QueryExtractor.toSQLValue("it's \\ x", DBTYPE.MYSQL));
        assertEquals("'it''s \\ x'", QueryExtractor.toSQLValue("it's \\ x", DBTYPE.ORACLE));
        assertEquals("12.50", QueryExtractor.toSQLValue(new java.math.BigDecimal("12.50"), DBTYPE.MYSQL));
        assertEquals("1", QueryExtractor.toSQLValue(true, DBTYPE.MYSQL));
        assertEquals("0", QueryExtractor.toSQLValue(false, DBTYPE.MYSQL));
        java.util.Date d = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime();
        assertEquals("'2024-01-02 03:04:05'", QueryExtractor.toSQLValue(d, DBTYPE.MYSQL));
        assertEquals("to_date('2024-01-02 03:04:05','yyyy-mm-dd hh24:mi:ss')", QueryExtractor.toSQLValue(d, DBTYPE.ORACLE));
        assertEquals("null", QueryExtractor.toSQLValue(null, DBTYPE.MYSQL));
        assertEquals("'\\#{x}'", QueryExtractor.toSQLValue("#{x}", DBTYPE.MYSQL));
    }

    @Test
    void selectSortPageAndFields() {
        Query q = new Query(where("a").is(1)).with(Sort.by(Sort.Order.desc("b"), Sort.Order.asc("c"))).skip(20).limit(10);
        q.fields().include("b").include("c");
        assertEquals("select b,c from t where `a` = 1 order by b desc,c asc limit 10 offset 20",
                new QueryExtractor("t", q).getQueryForSQL(DBTYPE.MYSQL));
        assertEquals("select * from (select t_.*, rownum rn_ from (select b,c from t where a = 1 order by b desc,c asc) t_"
                + " where rownum <= 30) where rn_ > 20", new QueryExtractor("t", q).getQueryForSQL(DBTYPE.ORACLE));
        assertEquals("select * from t", new QueryExtractor("t", new Query()).getQueryForSQL(DBTYPE.MYSQL));
    }

    @Test
    void insertUpdateDelete() {
        Document doc = new Document("a", 1).append("b", "x").append("skip", null);
        assertEquals("insert into t (`a`,`b`) values (1,'x')", new QueryInsertExtractor("t", doc).getQueryForSQL(DBTYPE.MYSQL));
        Update u = new Update().set("b", "y").inc("n", 2).unset("c");
        assertEquals("update t set `b` = 'y',`n` = `n` + 2,`c` = null where `a` = 1",
                new QueryUpdateExtractor("t", new Query(where("a").is(1)), u).getQueryForSQL(DBTYPE.MYSQL));
        assertEquals("delete from t where `key` in (1,2)",
                new QueryDeleteExtractor("t", new Query(where("key").in(1, 2))).getQueryForSQL(DBTYPE.MYSQL));
    }

    @Test
    void unsupportedOperatorsFail() {
        assertThrows(UnsupportedOperationException.class, () -> sql(where("a").size(2)));
        assertThrows(UnsupportedOperationException.class,
                () -> new QueryUpdateExtractor("t", new Query(), new Update().push("a", 1)).getQueryForSQL(DBTYPE.MYSQL));
    }
}
