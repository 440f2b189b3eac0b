/*
 * JAX-RS Application that registers ServiceRestReflect as its only resource class, building a new
 * set on each call.
 */
package com.calnotor.ocp.common.rest;

import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

public class ServiceApplicationReflect extends Application{
	public Set<Class<?>> getClasses()
    {
        final Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(ServiceRestReflect.class);
        return classes;
    }
}
