/*
 * Logs the user in against the remote service and keeps the session values (token, user id,
 * account id and number id) in static fields mirrored to UserInfoManager. The other providers read
 * those values to build their URLs and token headers. doLoginWithUserAndPass posts the credentials
 * and passes this instance to HttpFactory along with the delegate, and notifySuccess parses the
 * JSON reply and calls the static setters. Each getter returns the in-memory value when it is
 * non-empty and otherwise asks UserInfoManager for the stored one. The constructor must run before
 * any static setter or getter, since they all dereference mContextRef.
 */
package com.norrario.framework.daos.provider;

import android.content.Context;
import android.util.Log;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Classe di default che si occupa di reperire informazioni
 * dall'etremita del servizio di login verso il server remoto
 * </p>
 */
public class DefaultHttpServerLoginProvider implements NotifiedHttpRequest, LoginProvider {

	/** current active context */
	protected static WeakReference<Context> mContextRef;

	/** variabile statica contenente il numero utente */
	public static String mNorrarioNumber;

	/** variabile statica contenente l'identificatore dell'account */
	public static String mIdAccount;

	/** variabile statica contenente l'identificatore del numero utente */
	public static String mIdNorrarioNumber;

	/** variabile statica contenente il token per la sessione corrente */
	public static String mToken;

	/** variabile statica contenente l'id dell'utente */
	private static String mUserId;

	/**
	 * default constructor
	 * 
	 * 
	 * @param ctx
	 */
	public DefaultHttpServerLoginProvider(Context ctx) {

		// The context is held weakly in a static field shared by all instances, so the most
		// recently constructed provider decides which context the setters and getters hand to
		// UserInfoManager.
		mContextRef = new WeakReference<Context>(ctx);

	}

	@Override
	public void doLoginWithUserAndPass(final String user, final String pass, String deviceID, NotifiedHttpRequest delegate) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pass));

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("App-Identifier", "YOUR_APP_ID");
		headers.put("App-Version", "1");
		headers.put("Device-Id", deviceID);
		headers.put("os-Identifier", "OS");

		AbstractHttpClient client = NorrarioBetterHttp.getHttpClient();
		// Cookies left from an earlier session are cleared before the login post; when no shared
		// client exists yet, there is nothing to clear.
		if (client != null)
			client.getCookieStore().clear();

		// call the remote server
		HttpFactory.doAsyncSimplePost("https://api.voicemail.example/asapi/srv/login", nameValuePairs, headers, 1, this, delegate);

	}

	@Override
	public void doActivate(NotifiedHttpRequest delegate) {

		// Activation and deactivation send an empty parameter map and add no token header or
		// session ids of their own.
		HashMap<String, Object> params = new HashMap<String, Object>();
		HttpFactory
				.doAsyncGet("https://api.voicemail.example/asapi/srv/activate", params, 5, delegate);

	}

	@Override
	public void doDeativate(NotifiedHttpRequest delegate) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		HttpFactory.doAsyncGet("https://api.voicemail.example/asapi/srv/deactivate", params, 6,
				delegate);

	}

	private static void setUserId(String idUser) {

		mUserId = idUser;
		UserInfoManager.setIdUser(idUser, mContextRef.get());

	}

	public static String getUserId() {

		// After the process restarts, the static fields start out null, so this value comes from
		// what UserInfoManager persisted earlier.
		return (!StringUtils.isNullOrEmpty(mUserId)) ? mUserId : UserInfoManager
				.getSharedInstance()
				.retrieveIdUser(mContextRef.get());

	}

	public static void setToken(String token) {

		mToken = token;
		// A null or empty token is still stored and persisted, replacing the earlier one; the
		// debug log only marks it.
		if (StringUtils.isNullOrEmpty(token))
			Log.d("SET TOKEN", "null!!!!!!!!!!!!!!");
		UserInfoManager.setToken(token, mContextRef.get());

	}

	public static String getToken() {

		// A non-empty in-memory token wins; otherwise the persisted one is read. The result may
		// still be null or empty, which is only logged.
		String token = (!StringUtils.isNullOrEmpty(mToken)) ? mToken : UserInfoManager.getSharedInstance()
				.retrieveToken(mContextRef.get());
		if (StringUtils.isNullOrEmpty(token))
			Log.d("GET TOKEN", "null!!!!!!!!!!!!!!");
		return token;
	}

	public static void setNorrarioNumber(String norrarioNumber) {

		mNorrarioNumber = norrarioNumber;
		UserInfoManager.setNorraRioNumber(norrarioNumber, mContextRef.get());

	}

	public static String getFonypounumber() {

		return (!StringUtils.isNullOrEmpty(mNorrarioNumber)) ? mNorrarioNumber : UserInfoManager
				.getSharedInstance()
				.retrieveNorraRioNumber(mContextRef.get());

	}

	public static void setIdNorrarioNumber(String norrarioNumber) {

		mIdNorrarioNumber = norrarioNumber;
		UserInfoManager.setIdNorrarioNumber(norrarioNumber, mContextRef.get());

	}

	public static String getIdNorrarioNumber() {

		return (!StringUtils.isNullOrEmpty(mIdNorrarioNumber)) ? mIdNorrarioNumber : UserInfoManager
				.getSharedInstance()
				.retrieveIdNorrarioNumber(mContextRef.get());

	}

	public static void setIdAccount(String norrarioAccount) {

		mIdAccount = norrarioAccount;
		UserInfoManager.setIdAccount(norrarioAccount, mContextRef.get());

	}

	public static String getIdAccount() {

		return (!StringUtils.isNullOrEmpty(mIdAccount)) ? mIdAccount : UserInfoManager
				.getSharedInstance()
				.retrieveIdAccount(mContextRef.get());

	}

	/**
	 * optString yields "" for a missing key, so an absent field is set to an empty string and
	 * passed to UserInfoManager. The getters then fall back to UserInfoManager. mNorrarioNumber is
	 * not set by the login response.
	 */
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {

		JSONObject jsonObj = null;
		try {
			// If reading or parsing the body fails, none of the setters run. Once parsing
			// succeeds, all four setters run, because optString does not throw.
			jsonObj = new JSONObject(data.getResponseBodyAsString());
			setToken(jsonObj.optString("authtoken"));

			setUserId(jsonObj.optString("id_user"));

			setIdAccount(jsonObj.optString("id_account"));

			setIdNorrarioNumber(jsonObj.optString("id_norrario_number"));

		} catch (JSONException e) {
			// unparsable response: session data is left unchanged
		} catch (IOException e) {
			// unreadable response: session data is left unchanged
		}

	}

	/**
	 * Login failures and connection problems are ignored here, so the stored session values stay
	 * as they were; any reaction is up to the delegate passed with the request.
	 */
	@Override
	public void notifyError(BetterHttpResponse data, int errorCode) {

	}

	@Override
	public void notifyNoConnection(int tag) {

	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {

	}

	@Override
	public void doLogout(NotifiedHttpRequest delegate) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		HashMap<String, String> headers = new HashMap<String, String>();
		// The token and the three session ids are read just before the call, so logout needs a
		// prior login or persisted values.
		headers.put("token", getToken());

		String strServiceUrl = "https://api.voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/logout".replace("{0}", getIdAccount())
				.replace("{1}", getUserId()).replace("{2}", getIdNorrarioNumber());

		HttpFactory.doAsyncGet(strServiceUrl, headers, params, false, 7, new NotifiedHttpRequest[] { delegate });

	}

	@Override
	public void doKpnLogout(NotifiedHttpRequest delegate) {

		// An empty form list is posted to a separate portal logout page, without the session token
		// or ids.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// call the remote server
		HttpFactory.doAsyncPostNoJSON("https://portal.voicemail.example/logout.htm", nameValuePairs, 8, delegate);

	}

}
