/*
 * Registers ServiceRestReflect as the only JAX-RS resource class by returning it from getClasses
 * in a new set.
 */
package com.calnotor.ocp.hgo.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ServiceApplicationReflect extends Application {

	public Set<Class<?>> getClasses(){
		Set<Class<?>> classes=new HashSet<Class<?>>();
		classes.add(ServiceRestReflect.class);
		return classes;
	}
}
