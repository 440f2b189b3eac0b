/*
 * Declares the contract for a file-import service: preparing an import from the session, request
 * parameters and uploaded files; handling the parsed results; and returning configuration.
 */
package com.calnotor.ocp.common.fileio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;

public interface FileImportService {	

	/**
	 * Receives the uploaded files as a list of FileImportObject with the request parameters and
	 * returns a JSON object; any failure is thrown as a checked Exception.
	 */
	public JSONObject beforeFileImport(ServiceSession session,JSONObject params,List<FileImportObject> files) throws Exception;
	
	/**
	 * Takes the parsed rows and the collected errors as two separate JSON arrays, alongside the
	 * main data, module code and bean name, and returns nothing.
	 */
	public void doResponseServiceImp(ServiceSession session,String modulecode,String beanname,JSONObject maindata,JSONArray objects,JSONArray errors) throws Exception;
	
	public ServiceResponse getConfig(ServiceSession session,JSONObject params) throws Exception;
}
