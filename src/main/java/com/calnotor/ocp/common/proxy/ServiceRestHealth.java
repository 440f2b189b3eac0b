/*
 * JAX-RS resource at the root path whose GET always returns the fixed JSON body {"status":"UP"}.
 */
package com.calnotor.ocp.common.proxy;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/")
public class ServiceRestHealth {

    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public String health(){
        return "{\"status\":\"UP\"}";
    }

}
