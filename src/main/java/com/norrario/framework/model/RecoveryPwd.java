/*
 * Parses a password-recovery response with getters for an error code, three tokens and a username.
 * Each getter returns "" when its key is missing or cannot be read as a string, so callers test
 * for empty instead of catching JSONException.
 */
package com.norrario.framework.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryPwd extends JSONObject{
	private static final String STATUS = "error_code";
	private static final String FORGOT_TOKEN = "forgottoken";
	private static final String VERIFY_TOKEN = "verifytoken";
	private static final String NEW_TOKEN = "newtoken";
	private static final String USERNAME = "username";
	
	/**
	 * Malformed JSON text throws here, so the getters only ever run on parsed data.
	 */
	public RecoveryPwd(String json) throws JSONException{
		super(json);
	}
	
	/**
	 * The status is read from the error_code key.
	 */
	public String getStatusError(){
		String status = "";
		if(has(STATUS)){
			try {
				status = getString(STATUS);
			} catch (JSONException e) {
			}
		}
		
		return status;
	}
	
	
	public String getForgotToken(){
		String status = "";
		if(has(FORGOT_TOKEN)){
			try {
				status = getString(FORGOT_TOKEN);
			} catch (JSONException e) {
			}
		}
		
		return status;
	}
	
	
	public String getVerifyToken(){
		String status = "";
		if(has(VERIFY_TOKEN)){
			try {
				status = getString(VERIFY_TOKEN);
			} catch (JSONException e) {
			}
		}
		
		return status;
	}
	
	
	public String getNewToken(){
		String status = "";
		if(has(NEW_TOKEN)){
			try {
				status = getString(NEW_TOKEN);
			} catch (JSONException e) {
			}
		}
		
		return status;
	}
	
	
	public String getUsername(){
		String status = "";
		if(has(USERNAME)){
			try {
				status = getString(USERNAME);
			} catch (JSONException e) {
			}
		}
		
		return status;
	}
}
