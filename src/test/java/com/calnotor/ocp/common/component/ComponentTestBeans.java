package com.calnotor.ocp.common.component;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.Map;

/** 测试用的实体与服务(如同调用方声明): 树形 CRUD 服务 cttreesrv, 主从服务 ctmastersrv */
public class ComponentTestBeans {

    @Document(collection = "cttree")
    public static class Tree extends AbstractEntityBean {
        static final String[] UNIQUE_KEYS = {"ent_id,code"};
        static final Map<String, Object> DEPENDENCY = Map.of("parent_id", Tree.class);
        public long ph_key, parent_id;
        public String code, name;
        public boolean is_parent;
    }

    @Document(collection = "ctmaster")
    public static class Master extends AbstractEntityBean {
        static final String[] UNIQUE_KEYS = {"ent_id,code"};
        static final String MASTER_SLAVE_KEY = "code";
        public long ph_key;
        public String code, name;
        @Transient
        public List<Slave> details;
    }

    @Document(collection = "ctslave")
    public static class Slave extends AbstractEntityBean {
        static final String MASTER_SLAVE_KEY = "mcode";
        public long ph_key, qty;
        public String mcode, item;
    }

    @Document(collection = "ctbill")
    public static class Bill extends AbstractEntityBean {
        static final String MASTER_SLAVE_KEY = "code";
        public long ph_key;
        public String code, tid, billmoduleid;
        @Transient
        public List<Slave> baccnttypedet;
    }

    @Component("ctbillsrv")
    public static class BillSrv extends MasterSlaveComponent<Bill> {
    }

    @Component("cttreesrv")
    public static class TreeSrv extends BasicComponentService<Tree> {
    }

    @Component("ctmastersrv")
    public static class MasterSrv extends MasterSlaveComponent<Master> {
        @Override
        protected AbstractEntityBean beforeCopy(AbstractEntityBean bean) {
            ((Master) bean).code += "-copy";
            return bean;
        }
    }
}
