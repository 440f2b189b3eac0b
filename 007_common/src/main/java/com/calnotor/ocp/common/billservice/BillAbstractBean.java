/*
 * Adds ph_timestamp to bill beans and resets it to the current time in all four insert and update
 * hooks, whether initialised from a session or another bean.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Date;

public abstract class BillAbstractBean extends AbstractEntityBean {
	
	private static final long serialVersionUID = -57293662004962006L;

	protected Date ph_timestamp;

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	@Override
	public void initInsertMember(ServiceSession session) {
		// The parent hook runs first, so the timestamp is set after the inherited initialisation
		// and is not left to it.
		super.initInsertMember(session);
		
		setPh_timestamp(new Date());
	}
	@Override
	public void initInsertMember(AbstractEntityBean bean) {
		super.initInsertMember(bean);
		
		setPh_timestamp(new Date());
	}
	@Override
	public void initUpdateMember(ServiceSession session) {
		super.initUpdateMember(session);
		
		setPh_timestamp(new Date());
	}
	@Override
	public void initUpdateMember(AbstractEntityBean bean) {
		super.initUpdateMember(bean);
		
		setPh_timestamp(new Date());
	}
}
