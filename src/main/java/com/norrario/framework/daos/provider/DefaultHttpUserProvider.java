/*
 * Implements UserProvider by turning each user-account operation into an asynchronous HTTP call
 * through HttpFactory, so results reach the caller only through the NotifiedHttpRequest delegate.
 * Each request path is filled from DefaultHttpLoginProvider's static user id and number, and each
 * request carries its token, so those values must already be set before any method runs. Reads go
 * through doAsyncGet with a cached flag, and writes go through doAsyncPut or doAsyncDelete with
 * none. The short overloads forward with cached set to false, and the last two methods send
 * nothing.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpUserProvider implements UserProvider {

	/**
	 * Forwards to the three-argument overload with cached fixed at false.
	 */
	@Override
	public void userInfoSinceDate(final String date,
			NotifiedHttpRequest delegate) {
		userInfoSinceDate(date, false, delegate);
	}

	@Override
	public void userInfoSinceDate(final String date, boolean cached,
			NotifiedHttpRequest delegate) {

		// Builds user/{userId}/{number}: for userId "42" and number "600" the replace gives
		// .../api/user/42 and the appended segment gives .../api/user/42/600. A null user id makes
		// String.replace throw NullPointerException, while a null number is concatenated as the
		// text "null".
		final String urlString = "http://203.0.113.10:7070/api/user/{0}".replace("{0}",
				DefaultHttpLoginProvider.getUserId()) + "/" + DefaultHttpLoginProvider.getFonypounumber();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", date);

		HttpFactory.doAsyncGet(urlString, params, cached, 30, delegate);
	}

	@Override
	public void userActivityWithTypeAndDate(String type, String date,
			NotifiedHttpRequest delegate) {
		// Forwards with cached fixed at false, like the userInfoSinceDate overload.
		userActivityWithTypeAndDate(type, date, false, delegate);
	}

	@Override
	public void userActivityWithTypeAndDate(final String type,
			final String date, boolean cached, NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/{1}/activity/{2}".replace("{0}",
				DefaultHttpLoginProvider.getUserId());

		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());
		// Strips the trailing placeholder segment, so for userId "42" and number "600" the path
		// ends at .../42/600/activity. The activity type travels as a parameter instead.
		urlString = urlString.replace("/{2}", "");

		Map<String, Object> params = new HashMap<String, Object>();
		// The item count is fixed at 20 whatever the caller wants.
		params.put("items", "20");
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", date);
		// The type string is sent unchanged, without checking or mapping it.
		params.put("type", type);

		HttpFactory.doAsyncGet(urlString, params, cached, 31, delegate);

	}

	@Override
	public void updateUserForwardings(String forwardingCalls,
			String forwardingSms, String applyAll, NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/{1}/forwardings".replace("{0}",
				DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("forwarding_calls", forwardingCalls);
		params.put("forwarding_sms", forwardingSms);
		params.put("token", DefaultHttpLoginProvider.getToken());
		// Write requests send the value from DAOSUtils.getYear3000DateWithRESTFormat() as the date
		// instead of one supplied by the caller. The phone, email, password and greeting writes
		// below do the same.
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("apply_all", applyAll);
		HttpFactory.doAsyncPut(urlString, params, 32, delegate);

	}

	@Override
	public void updateUserUrisWithPhone(String phoneNumber, String phone,
			String phonePin, String idActive, NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/phones/{1}/{2}".replace("{0}",
				DefaultHttpLoginProvider.getUserId());
		// In the phones paths idActive comes before the number, unlike the other endpoints, where
		// the number follows the user id directly.
		urlString = urlString.replace("{1}", idActive);
		urlString = urlString.replace("{2}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_number", phoneNumber);
		params.put("phone_label", phone);
		params.put("phone_pin", phonePin);
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		HttpFactory.doAsyncPut(urlString, params, 33, delegate);

	}

	@Override
	public void deleteUserUrisWithIdActive(String idActive,
			NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/phones/{1}/{2}".replace("{0}",
				DefaultHttpLoginProvider.getUserId());

		urlString = urlString.replace("{1}", idActive);
		urlString = urlString.replace("{2}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		HttpFactory.doAsyncDelete(urlString, params, 34, delegate);

	}

	@Override
	public void insertUserUrisWithIdActive(String idActive, String phoneNumber,
			String phoneLabel, String phonePin, NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/phones/{1}/{2}".replace("{0}",
				DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", idActive);
		urlString = urlString.replace("{2}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		// Uses the same path and the same PUT as updateUserUrisWithPhone. It differs only in also
		// sending id_active, which appears in the path as well.
		params.put("id_active", idActive);
		params.put("phone_number", phoneNumber);
		params.put("phone_label", phoneLabel);
		params.put("phone_pin", phonePin);
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		HttpFactory.doAsyncPut(urlString, params, 35, delegate);

	}

	@Override
	public void updateUserEmail(String newEmail, NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/email/{1}"
				.replace("{0}", DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", newEmail);
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		HttpFactory.doAsyncPut(urlString, params, 36, delegate);

	}

	@Override
	public void updateUserPassword(String currentPassword, String newPassword,
			NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/password/{1}".replace(
				"{0}", DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", newPassword);
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());

		HttpFactory.doAsyncPut(urlString, params, 37, delegate);
	}

	@Override
	public void updateUserGreetingWithID(String idGreeting, String applyToAll,
			NotifiedHttpRequest delegate) {

		String urlString = "http://203.0.113.10:7070/api/user/{0}/{1}/greetings".replace("{0}",
				DefaultHttpLoginProvider.getUserId());
		urlString = urlString.replace("{1}", DefaultHttpLoginProvider.getFonypounumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("greetid", idGreeting);
		params.put("token", DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("apply_all", applyToAll);

		HttpFactory.doAsyncPut(urlString, params, 38, delegate);
	}

	/**
	 * The body is empty, so no request is sent and the delegate is never called.
	 */
	@Override
	public void updateVoiceEmailAndExtended(String voiceToEmail,
			String extended, NotifiedHttpRequest delegate) {
	}

	/**
	 * Also empty: no request is sent and no callback reaches the delegate.
	 */
	@Override
	public void applyAllDefaultGreeting(NotifiedHttpRequest delegate) {
	}

}
