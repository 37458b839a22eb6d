/*
 * Receives id-5 provisioning results from LoginRequest: the raw body, an error code or a
 * connection error.
 */
package com.norrario.framework.http;

public interface ProvisioningRequest {
	void onSuccess(String account);
	void onError(String codeError);
	void onProvisioningTimeOut();
	void onProvisioningConnectionError();
}
