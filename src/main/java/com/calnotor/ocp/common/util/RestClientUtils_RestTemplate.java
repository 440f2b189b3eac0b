package com.calnotor.ocp.common.util;

import org.springframework.stereotype.Component;

@Component("restClientByRestTemplate")
public class RestClientUtils_RestTemplate extends RestClientUtils{

	
}
