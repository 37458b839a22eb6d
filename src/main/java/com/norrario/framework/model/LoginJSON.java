/*
 * Wraps the server's login response as a JSONObject and reads named fields from it. The
 * constructor parses the text and throws JSONException if it is not a JSON object. Each getter
 * returns "" when its key is absent or cannot be read, so callers never get null. isValidLogin
 * treats a response as valid when it has no error_code, or when error_code equals ACTIVATE_OK. The
 * public code constants let callers compare the result of getStatusError.
 */
package com.norrario.framework.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJSON extends JSONObject {
	
	/**
	 * Key read by both getStatusError and isValidLogin.
	 */
	private static final String STATUS = "error_code";
	private static final String NORRARIO_NUM = "norrario_number";
	private static final String AUTHTOKEN= "authtoken";
	private static final String VOICEMAIL_STATUS= "voicemail_status";
	private static final String ID_NORRARIO_NUM = "id_norrario_number";
	private static final String ID_USR = "id_user";
	private static final String ID_ACC = "id_account";
	private static final String DEVICE_ID = "device_id";
	private static final String DEVICE_MODEL = "device_model";
	
	// USER STATUS ERRORS
	public static final String STATUS_BAD_CREDENTIALS = "001";
	/**
	 * The STATUS_ codes and the ACTIVATE_ codes reuse the same strings, such as "001", so a code
	 * means something only within the group that matches the request.
	 */
	public static final String STATUS_NOT_PROVISIONET = "002";
	public static final String STATUS_KNOWN_ERROR = "003";
	public static final String STATUS_PENDING_PROVISION  = "004";
	public static final String STATUS_PREPAID = "005";
	public static final String STATUS_WAITING = "006";
	public static final String STATUS_REPLICATION_NOT_DONE = "007";
	public static final String STATUS_MONTH_LAST_ACTIVATION = "008";
	public static final String STATUS_SIM_PROCESS =	"010";
	public static final String STATUS_UNABLE_ACTIVATION = "011";
	public static final String STATUS_BLOCKED = "009";
	public static final String STATUS_OUT_DATE_VERSION = "009";
	
	public static final String ACTIVATE_OK = "000";
	public static final String ACTIVATE_OK_WAITING = "001";
    public static final String ACTIVATE_NOT_LOGGED_SSO = "002";  
    public static final String ACTIVATE_KNOWN_MSISDN = "003";  
    public static final String ACTIVATE_INTERNAL_ERROR = "004";
    public static final String ACTIVATE_NOT_CORRECTLY = "005";
    
	private static final String LOGIN_FAILED = "login failed";

	public LoginJSON(String jsonData) throws JSONException {
		super(jsonData);
	}

	/**
	 * Compares text, not numbers. On Android a numeric error_code 0 reads as "0" and does not
	 * match "000", so it counts as invalid. An unreadable error_code reads as "" and also gives
	 * false.
	 */
	public boolean isValidLogin() throws JSONException {
		// Si no tiene error status, es válido
		boolean validLogin = true;
		
		if(this.has(STATUS)){
			// En caso de error status, debe ser 0
			if(getStatusError().equals(ACTIVATE_OK)) {
				validLogin = true;
			} else {
				validLogin = false;
			}
		}
		
		return validLogin;
	}

	/**
	 * Returns "" when error_code is absent, so callers must check has or isValidLogin to tell "no
	 * code" from an empty code.
	 */
	public String getStatusError() {
		String statusErr = "";
		if (this.has(STATUS)) {
			try {
				statusErr = this.getString(STATUS);
			} catch (JSONException e) {				
			}
		}
		return statusErr;
	}

	/**
	 * Every field getter from here down follows the same pattern: "" when the key is absent,
	 * otherwise the value read as a string.
	 */
	public String getNorraRioNumber() {
	    String norrarioNumb = "";
	    if (this.has(NORRARIO_NUM)) {	
	        try {
	            norrarioNumb = this.getString(NORRARIO_NUM);
	        } catch (JSONException e) {
	        }
	    }
	    return norrarioNumb;
	}
	
	public String getIdUser() {
	    String idUsr = "";
	    if (this.has(ID_USR)) {	
	        try {
	            idUsr = this.getString(ID_USR);
	        } catch (JSONException e) {
	        }
	    }
	    return idUsr;
	}
	
	public String getIdAccount() {
	    String id_acc = "";
	    if (this.has(ID_ACC)) {	
	        try {
	        	id_acc = this.getString(ID_ACC);
	        } catch (JSONException e) {
	        }
	    }
	    return id_acc;
	}
	
	public String getIdNorraRioNumber() {
	    String id_num = "";
	    if (this.has(ID_NORRARIO_NUM)) {	
	        try {
	        	id_num = this.getString(ID_NORRARIO_NUM);
	        } catch (JSONException e) {
	        }
	    }
	    return id_num;
	}
	
	/**
	 * An absent token gives "" rather than null, so an emptiness check is how to detect it.
	 */
	public String getAuthToken() {
	    String token = "";
	    if (this.has(AUTHTOKEN)) {	
	        try {
	            token = this.getString(AUTHTOKEN);
	        } catch (JSONException e) {
	        }
	    }
	    return token;
	}
	
	public String getDeviceId() {
	    String device_id = "";
	    if (this.has(DEVICE_ID)) {	
	        try {
	        	device_id = this.getString(DEVICE_ID);
	        } catch (JSONException e) {
	        }
	    }
	    return device_id;
	}
	
	public String getDeviceModel() {
	    String device_model = "";
	    if (this.has(DEVICE_MODEL)) {	
	        try {
	        	device_model = this.getString(DEVICE_MODEL);
	        } catch (JSONException e) {
	        }
	    }
	    return device_model;
	}
	
	/**
	 * Returned as raw text; this class does not interpret its values.
	 */
	public String getVoicemailStatus() {
	    String voicemail_status = "";
	    if (this.has(VOICEMAIL_STATUS)) {	
	        try {
	        	voicemail_status = this.getString(VOICEMAIL_STATUS);
	        } catch (JSONException e) {
	        }
	    }
	    return voicemail_status;
	}
	
}
