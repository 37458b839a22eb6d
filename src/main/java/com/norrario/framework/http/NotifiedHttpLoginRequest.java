/*
 * Login outcomes reported by LoginRequest: success with the parsed model, invalid credentials, a
 * status error, a timeout or a connection failure.
 */
package com.norrario.framework.http;

import com.norrario.framework.model.LoginJSON;

public interface NotifiedHttpLoginRequest {
	public void onInvalidCredentials();
	
	public void onLoginSuccess(LoginJSON response);
	
	public void onLoginError(LoginJSON response, String statusError);
	
	public void onTimeOut();
	
	public void onConnectionError();
}
