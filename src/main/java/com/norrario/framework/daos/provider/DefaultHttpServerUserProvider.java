/*
 * Reads and changes the signed-in user's settings on the remote service: user info, the activity
 * list, call and SMS forwarding, phone entries, email, password and greeting choices. Every method
 * builds its URL from the account, user and number ids held by DefaultHttpServerLoginProvider,
 * fills a parameter collection and hands it to an asynchronous HttpFactory call with a fixed tag,
 * so the delegate receives the result later. The two reads take an optional cached flag and send
 * no token header, while each write adds the session token header. The class holds no state of its
 * own.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DefaultHttpServerUserProvider implements UserProvider {

	@Override
    public void userInfoSinceDate(String date, NotifiedHttpRequest delegate) {

		// Without the flag, cached defaults to false.
		userInfoSinceDate(date, false, delegate);

	}

	@Override
    public void userInfoSinceDate(String date, boolean cached, NotifiedHttpRequest delegate) {

		// As with every URL here, a null id from the login provider makes String.replace throw
		// NullPointerException before any request is sent.
		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("date", date);

		// The date is sent unchanged as the date parameter, and the cached flag is forwarded to
		// HttpFactory as given.
		HttpFactory.doAsyncGet(strServiceUrl, params, cached, 30, delegate);

	}

	@Override
    public void userActivityWithTypeAndDate(String type, String date, NotifiedHttpRequest delegate) {

		userActivityWithTypeAndDate(type, date, false, delegate);

	}

	@Override
    public void userActivityWithTypeAndDate(String type, String date, boolean cached, NotifiedHttpRequest delegate) {

		// the activity type goes in the query parameters, not in the path
		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/act/{3}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).replace("/{3}", "");

		// Example: with ids A, U and N, the template becomes /acc/A/usr/U/fyn/N/act/{3}, and
		// removing "/{3}" together with its slash leaves /acc/A/usr/U/fyn/N/act.
		Map<String, Object> params = new HashMap<String, Object>();

		// The page size is fixed at 20 items, so the caller only chooses the date and the type.
		params.put("items", "20");
		params.put("date", date);
		params.put("type", type);

		HttpFactory.doAsyncGet(strServiceUrl, params, cached, 31, delegate);

	}

	@Override
    public void updateUserForwardings(String forwardingCalls, String forwardingSms, String applyAll, NotifiedHttpRequest delegate) {

		// forwarding_calls, forwarding_sms and apply_all are passed through as the caller's
		// strings, with no checks here.
		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/forwarding"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("forwarding_calls", forwardingCalls);
		params.put("forwarding_sms", forwardingSms);
		// Every PUT and DELETE in this class also sends the date value from
		// DAOSUtils.getYear3000DateWithRESTFormat alongside its own fields.
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("apply_all", applyAll);

		Map<String, String> headers = new HashMap<String, String>();
		// getToken may fall back to the persisted token when the in-memory one is empty.
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		// The delegate is wrapped in a one-element array, the form this doAsyncPut overload takes.
		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 32, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void updateUserUrisWithPhone(String phoneNumber, String phoneLabel, String phonePin, String idActive, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/phn"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		// Update, insert and delete all share the /phn path. Update sends the phone fields, insert
		// also adds id_active, and delete sends only id_active and the date.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_number", phoneNumber);
		params.put("phone_label", phoneLabel);
		params.put("phone_pin", phonePin);
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 33, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void deleteUserUrisWithIdActive(String idActive, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/phn"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("id_active", idActive);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		// The DELETE carries its parameters in a map, just like the PUT calls.
		HttpFactory.doAsyncDelete(strServiceUrl, headers, params, 34, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void insertUserUrisWithIdActive(String idActive, String phoneNumber, String phoneLabel, String phonePin,
			NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/phn"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("id_active", idActive);
		params.put("phone_number", phoneNumber);
		params.put("phone_label", phoneLabel);
		params.put("phone_pin", phonePin);
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		// Insert also goes through doAsyncPut to the same /phn path as update, distinguished by
		// id_active and tag 35 instead of 33.
		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 35, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void updateUserEmail(String newEmail, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/change/mail"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		// Email and password changes send name/value pairs through doAsyncPostNoJSON instead of a
		// map, and carry no date parameter.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", newEmail));

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncPostNoJSON(strServiceUrl, headers, params, 36, delegate);

	}

	@Override
    public void updateUserPassword(String currentPassword, String newPassword, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/change/password"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Both the current and the new password are sent, under old_password and password.
		params.add(new BasicNameValuePair("old_password", currentPassword));
		params.add(new BasicNameValuePair("password", newPassword));

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncPostNoJSON(strServiceUrl, headers, params, 37, delegate);

	}

	@Override
    public void updateUserGreetingWithID(String idGreeting, String applyToAll, NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/greeting"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();

		// The greeting id goes under greetid, and apply_all is passed through as the caller's
		// string.
		params.put("greetid", idGreeting);
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("apply_all", applyToAll);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 38, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void updateVoiceEmailAndExtended(String voiceEmail, String extendedGreeting, NotifiedHttpRequest delegate) {

		// This is the base user path with no suffix, the same URL that userInfoSinceDate reads,
		// but sent as a PUT.
		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("voice_to_email", voiceEmail);
		params.put("extended_absence_greeting", extendedGreeting);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 39, new NotifiedHttpRequest[]{
                delegate});

	}

	@Override
    public void applyAllDefaultGreeting(NotifiedHttpRequest delegate) {

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/greeting/applyall"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());

		// Tag 38 is also used by updateUserGreetingWithID, so a delegate shared by both receives
		// the same tag from either request.
		HttpFactory.doAsyncPut(strServiceUrl, headers, params, 38, new NotifiedHttpRequest[]{
                delegate});

	}

}
