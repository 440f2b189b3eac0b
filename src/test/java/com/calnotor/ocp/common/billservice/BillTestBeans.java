package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 测试用的单据类型(如同调用方声明): 单头 dtbill 与明细 dtbilldet, 单据服务 dtbillsrv */
public class BillTestBeans {

    @Document(collection = "dtbill")
    public static class TestBill extends BillAbstractHeadBean {
        static final String MASTER_SLAVE_KEY = "billno";
        public String memo;
        @Transient
        public List<TestBillDet> details;
    }

    @Document(collection = "dtbilldet")
    public static class TestBillDet extends AbstractEntityBean {
        static final String MASTER_SLAVE_KEY = "billno";
        public long ph_key, qty;
        public String billno, item;
    }

    /** the caller's bill service: its pre-approval check refuses memo "refuse" and can be held to keep a call running */
    @Component("dtbillsrv")
    public static class TestBillSrv extends BillCommonServiceImpl<TestBill> {
        static volatile CountDownLatch entered, release;

        @Override
        public void prebillapprovalcheck(BillAbstractHeadBean bill) throws Exception {
            if ("refuse".equals(((TestBill) bill).memo)) throw new ServiceException("10000", "预审不通过");
            CountDownLatch in = entered, out = release;
            if (in != null) {
                in.countDown();
                out.await(30, TimeUnit.SECONDS);
            }
        }
    }
}
