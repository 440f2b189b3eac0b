package com.calnotor.ocp.common.rest.useinterface;

import com.calnotor.ocp.common.entity.ServiceSession;

public interface InitSession {
	void init(ServiceSession session);
}
