/*
 * Lazily created Spring bean named RestClientUtils_OCM, which RestClientUtils_Middleware can fetch
 * by that name.
 */
package com.calnotor.ocp.common.restclientext;

import com.calnotor.ocp.common.util.RestClientUtils;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy(value = true)
@Component("RestClientUtils_OCM")
public class RestClientUtils_OCM  extends RestClientUtils{
}
