package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.dict.DictDetailBean;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.storage.DbSince;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** JSON parameters -> Query / Update, the rules the components' searches rest on */
class StorageUtilsTest {

    static String sql(String json) {
        Query q = StorageUtils.createQueryFormJson(JSONObject.parseObject(json), DictDetailBean.class);
        return new QueryExtractor("dictdetail", q).getQueryForSQL(DBTYPE.MYSQL).replace("`", "");
    }

    @Test
    void queryFromJsonOperatorsTypesAndUnknownKeys() {
        // values cast to the field's type; keys that are no field of the bean are left out
        assertEquals("select * from dictdetail where ent_id = 1 and dtcode = 'T'", sql("{\"ent_id\":\"1\",\"dtcode\":\"T\",\"token\":\"x\"}"));
        assertEquals("select * from dictdetail where ddcode in ('a','b')", sql("{\"ddcode\":[\"a\",\"b\"]}"));
        assertEquals("select * from dictdetail where ddcode in ('a','b')", sql("{\"ddcode\":{\"$in\":\"a,b\"}}"));
        assertEquals("select * from dictdetail where ph_key in ('(select id from x)')", sql("{\"ph_key\":{\"$in\":\"(select id from x)\"}}"));
        assertEquals("select * from dictdetail where (ddorderno > 1 and ddorderno <= 3)", sql("{\"ddorderno\":{\"$gt\":\"1\",\"$lte\":3}}"));
        assertEquals("select * from dictdetail where ddcode <> 'a'", sql("{\"ddcode\":{\"$ne\":\"a\"}}"));
        assertEquals("select * from dictdetail where ((ddcode = 'a') or (((dtcode = 'T') and (ddcode = 'b'))))",
                sql("{\"$or\":[{\"ddcode\":\"a\"},{\"ddcode\":\"b\",\"dtcode\":\"T\"}]}"));
        assertEquals("select * from dictdetail where (ph_key in ('(select id from x)') and ph_key = 5)",
                sql("{\"ph_key\":{\"=\":5,\"$in\":\"(select id from x)\"}}"));
        assertThrows(IllegalArgumentException.class, () -> sql("{\"ddcode\":{\"$size\":1}}"));
        // an $or branch of unknown keys only is left out, not a match-all
        assertEquals("select * from dictdetail where ((ddcode = 'a'))", sql("{\"$or\":[{\"ddcode\":\"a\"},{\"nosuch\":\"b\"}]}"));
    }

    static class VerBean extends AbstractEntityBean {
        public String a;
        @DbSince(ver = 1)
        public String b;
    }

    @Test
    void fieldsOfALaterDbVersionAreLeftOut() {
        Query q = StorageUtils.createQueryFormJson(JSONObject.parseObject("{\"a\":\"x\",\"b\":\"y\"}"), VerBean.class);
        assertEquals("select * from t where a = 'x'", new QueryExtractor("t", q).getQueryForSQL(DBTYPE.MYSQL).replace("`", ""));
    }

    @Test
    void queryFromJsonFieldsPagesAndOrder() {
        String s = sql("{\"dtcode\":\"T\",\"fields\":\"ddcode,ddname,lang,nosuch,details(a,b)\",\"page_no\":3,\"page_size\":10,"
                        + "\"order_field\":\"ddorderno,ddcode\",\"order_direction\":\"desc,asc\"}");
        // only the bean's stored fields are selected (column order is not kept)
        assertTrue(s.equals("select ddcode,ddname from dictdetail where dtcode = 'T' order by ddorderno desc,ddcode asc limit 10 offset 20")
                || s.equals("select ddname,ddcode from dictdetail where dtcode = 'T' order by ddorderno desc,ddcode asc limit 10 offset 20"), s);
        assertEquals("select * from dictdetail order by ddcode asc", sql("{\"order_field\":\"nosuch,ddcode\"}"));
    }

    @Test
    void updateFromBeanAndChildFields() throws Exception {
        DictDetailBean bean = new DictDetailBean();
        bean.setDdname("n");
        bean.setLang("en");
        Update u = StorageUtils.createUpdateFormBean(bean, Set.of("ddname", "lang", "nosuch"));
        assertEquals("{\"$set\": {\"ddname\": \"n\"}}", u.getUpdateObject().toJson());

        assertEquals("x,y,page_no=1", StorageUtils.parseChildParamKeyFields("a,details(x,y,page_no=1),b", "details"));
        assertEquals("", StorageUtils.parseChildParamKeyFields("a,details,b", "details"));
        assertEquals("", StorageUtils.parseChildParamKeyFields(null, "details"));
    }
}
