/*
 * Holds a login status and a string-to-string map of defaults, reached through one lazily created
 * shared instance.
 */
package com.norrario.framework.wsl.model;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
	private static UserInfo mThisUser;
	/**
	 * Static, so every UserInfo instance reads and writes the same status, and it stays null until
	 * first set.
	 */
	private static UserLoginStatus mUserActiveStatus;
	private Map<String,String> userDefaults = new HashMap<String,String>();

	/**
	 * Synchronized on the class, so concurrent first calls still create just one instance.
	 */
	public static synchronized UserInfo getSharedInstance() {
		if (mThisUser == null)
			mThisUser = new UserInfo();
		return mThisUser;
	}
	public UserLoginStatus getUserActiveStatus() {
		return mUserActiveStatus;
		
	}
	public void setUserActiveStatus(UserLoginStatus newUserActiveStatus) {
		mUserActiveStatus = newUserActiveStatus;
	}
	public enum UserLoginStatus {
		UserIsLogged, UserIsLogging, UserIsNotLogged, UserUnknown
	}
	/**
	 * Returns the stored map itself, so changes the caller makes show in this object.
	 */
	public Map<String,String> getUserDefaults() {
		return userDefaults;
	}
	public void setUserDefaults(Map<String,String>  userDefaults) {
		this.userDefaults = userDefaults;
	}
	
	
}
