/*
 * Logs in over HTTP and keeps the session values it gets back (token, user id and number) in
 * static fields that the contact and greeting providers read through the static getters when
 * building URLs and parameters. doLoginWithUserAndPass starts a GET with this object as an extra
 * listener, and notifySuccess parses the reply and stores each value both in memory and through
 * UserInfoManager. The getters prefer the in-memory value and fall back to UserInfoManager when it
 * is null or empty.
 */
package com.norrario.framework.daos.provider;

import android.content.Context;
import android.util.Log;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHttpLoginProvider implements NotifiedHttpRequest,LoginProvider {

	/**
	 * Static and shared by all instances; it is null until the first constructor runs, so an
	 * instance must be created before any setter or fallback getter is called, or
	 * mContextRef.get() throws.
	 */
	protected static WeakReference<Context> mContextRef = null;
	public static String mToken = null;
	private static String mUserId = null;
	public static String mNorrarioNumber = null;
	
	/**@constructor */
	public DefaultHttpLoginProvider(Context ctx)
	{
		// Each new instance overwrites the shared reference, so the most recently constructed
		// provider's context is the one handed to UserInfoManager.
		mContextRef = new WeakReference<Context>(ctx);
	}

	/**
	 @see com.norrario.framework.daos.provider.LoginProvider#doLoginWithUserAndPass(java.lang.String, java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doLoginWithUserAndPass(String user, String pass, String deviceId, NotifiedHttpRequest delegate) {
		
		String urlString = "http://203.0.113.10:7070/api/user/login";

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("password", pass);
		params.put("username", user);
		
		// Passing this provider alongside the caller's delegate lets notifySuccess capture the
		// session values from the same response; tag 1 marks it as the login request.
		HttpFactory.doAsyncGet(urlString, params, 1, this, delegate);
		
	}
	/**
	 @see com.norrario.framework.daos.provider.LoginProvider#doDeativate(com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doDeativate(NotifiedHttpRequest delegate) {				
		
	}

	/**
	 @see com.norrario.framework.daos.provider.LoginProvider#doLogout(com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doLogout(NotifiedHttpRequest delegate) {
		
			
	}
	
	/**
	 @see com.norrario.framework.daos.provider.LoginProvider#doKpnLogout(com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doKpnLogout(NotifiedHttpRequest delegate) {
		
	}

	/**
	 @see com.norrario.framework.daos.provider.LoginProvider#doActivate(com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void doActivate(NotifiedHttpRequest delegate) {
		
	}

	/**
	 * Writes memory and the persisted copy together so the two sources getUserId consults stay in
	 * step.
	 */
	private static void setUserId(String UserId){
		mUserId = UserId;
		UserInfoManager.setIdUser(UserId, mContextRef.get());
	}
	public static String getUserId(){
		// A null or empty field counts as unset, so after a fresh start, before any login, the id
		// comes from UserInfoManager.
		return !StringUtils.isNullOrEmpty(mUserId) ? mUserId : UserInfoManager.getSharedInstance().retrieveIdUser(mContextRef.get());
	}
	public static void setToken(String Token){
		mToken = Token;
		UserInfoManager.setToken(Token, mContextRef.get());
	}
	
	public static String getToken(){
		return !StringUtils.isNullOrEmpty(mToken) ? mToken : UserInfoManager.getSharedInstance().retrieveToken(mContextRef.get());
	}
	public static void setNorrarioNumber(String NorrarioNumber){
		mNorrarioNumber = NorrarioNumber;
		UserInfoManager.setNorraRioNumber(NorrarioNumber, mContextRef.get());
	}
	/**
	* 
	 * @returns NorrarioNumber
	 */
	public static String getFonypounumber(){
		// Same fallback rule as getUserId and getToken, for the number that the contact URLs
		// append.
		return !StringUtils.isNullOrEmpty(mNorrarioNumber) ? mNorrarioNumber : UserInfoManager.getSharedInstance().retrieveNorraRioNumber(mContextRef.get());
	}
	


	/**
	 @see com.norrario.framework.http.NotifiedHttpRequest#notifySuccess(com.github.droidfu.http.BetterHttpResponse, int)
	 */
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag)
	{
		try {
			// optString returns an empty string for a missing key, and that empty value is still
			// stored; the getters then treat the field as unset and read from UserInfoManager.
			JSONObject response = new JSONObject(data.getResponseBodyAsString());	
			setToken(response.optString("authtoken"));
			setUserId(response.optString("id_user"));
			setNorrarioNumber(response.optString("norrario_number"));
				
		} catch (JSONException e) {
			// Parsing fails before any setter runs, so on either error nothing is stored and
			// earlier session values stay in place.
			Log.e("DefaultHttpLoginProvider", "Login response could not be parsed", e);
		} catch (IOException e) {
			Log.e("DefaultHttpLoginProvider", "Login response could not be read", e);
		}
		
		
	}

	/**
	 @see com.norrario.framework.http.NotifiedHttpRequest#notifyError(com.github.droidfu.http.BetterHttpResponse, int)
	 */
	@Override
	public void notifyError(BetterHttpResponse data, int tag)
	{
		
	}

	/**
	 @see com.norrario.framework.http.NotifiedHttpRequest#notifyNoConnection(int)
	 */
	@Override
	public void notifyNoConnection(int tag)
	{
		
	}

	/**
	 @see com.norrario.framework.http.NotifiedHttpRequest#notifyErrorConnecting(java.lang.Exception, int)
	 */
	@Override
	public void notifyErrorConnecting(Exception e, int tag)
	{
		
	}

}
