/*
 * Abstract base for bill entities that adds a timestamp and a key to AbstractEntityBean. Each
 * insert and update init hook runs the parent's version first and then sets the timestamp to the
 * current time.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Date;

import jakarta.validation.constraints.Min;

import org.springframework.util.StringUtils;

public abstract class BillAbstractBean extends AbstractEntityBean {
    private static final long serialVersionUID = -57293662004962006L;

    protected Date ph_timestamp;//时间戳

    /**
     * Bean validation rejects a key below 1, including the default 0 of an unset field.
     */
    @Min(1)
    protected long ph_key;

  
    /**
     * 时间戳
     * @return
     */
    public Date getPh_timestamp() {
        // Null counts as empty, so an unset timestamp returns a new current Date on each call
        // without storing it.
        if(StringUtils.isEmpty(ph_timestamp)) {
            return new Date();
        }else {
            return ph_timestamp;
        }
    }

    public void setPh_timestamp(Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp;
    }

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    @Override
    public void initInsertMember(ServiceSession session) {
        super.initInsertMember(session);
        
        //时间戳
        setPh_timestamp(new Date());
    }

    @Override
    public void initInsertMember(AbstractEntityBean bean) {
        super.initInsertMember(bean);

        //时间戳
        setPh_timestamp(new Date());
    }

    @Override
    public void initUpdateMember(ServiceSession session) {
        super.initUpdateMember(session);

        setPh_timestamp(new Date());
    }

    @Override
    public void initUpdateMember(AbstractEntityBean bean){
        super.initUpdateMember(bean);

        setPh_timestamp(new Date());
    }

}
