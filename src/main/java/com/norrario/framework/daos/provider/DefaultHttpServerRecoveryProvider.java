/*
 * Sends the password recovery steps as form posts. doRecoveryPassword asks for recovery by phone
 * number, doVerify submits the activation code with the forgot token, and doRestore sets the new
 * password with the verify token. The class keeps no state between the steps, so the caller passes
 * each token in, and every request carries the device id header.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DefaultHttpServerRecoveryProvider implements RecoveryPasswordProviver {

	@Override
    public void doRecoveryPassword(String msisdn, String deviceId, NotifiedHttpRequest delegate) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msisdn", msisdn));

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Device-Id", deviceId);

		HttpFactory.doAsyncSimplePost("https://api.voicemail.example/asapi/srv/forgot", params, headers, 71,
				delegate);

	}

	@Override
    public void doVerify(String msisdn, String activationCode, String token, String deviceId, NotifiedHttpRequest delegate) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msisdn", msisdn));
		params.add(new BasicNameValuePair("activation_code", activationCode));

		HashMap<String, String> headers = new HashMap<String, String>();
		// The token travels in a header named forgottoken, not among the form fields.
		headers.put("forgottoken", token);
		headers.put("Device-Id", deviceId);

		HttpFactory.doAsyncSimplePost("https://api.voicemail.example/asapi/srv/verify", params, headers, 72,
				delegate);

	}

	@Override
    public void doRestore(String msisdn, String password, String verifyToken, String deviceId, NotifiedHttpRequest delegate) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msisdn", msisdn));
		params.add(new BasicNameValuePair("password", password));

		HashMap<String, String> headers = new HashMap<String, String>();
		// The verify token likewise goes in the verifytoken header, alongside the new password
		// field.
		headers.put("verifytoken", verifyToken);
		headers.put("Device-Id", deviceId);

		HttpFactory.doAsyncSimplePost("https://api.voicemail.example/asapi/srv/password", params, headers, 73,
				delegate);

	}
}
