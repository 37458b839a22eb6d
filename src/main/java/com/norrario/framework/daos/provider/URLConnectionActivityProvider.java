/*
 * Deprecated ActivityProvider in which each method has an empty body. No request is ever made and
 * the delegate passed in is never notified, so callers get neither a result nor an error.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;

@Deprecated
public class URLConnectionActivityProvider implements ActivityProvider {


	@Override
	public void doUpdateActivityWithNew(String bNew, String idActivity,
			NotifiedHttpRequest delegate) {

	}

	/**
	 * The activitiesArray list is neither read nor changed.
	 */
	@Override
	public void doMasiveUpdateActivityWithNew(String bNew,
			ArrayList<String> activitiesArray, NotifiedHttpRequest delegate) {

	}

	@Override
	public void doDeleteActivityWithIdActivity(String idActivity,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void getUrlVoiceMessageFileWithIdActivity(String idActivity,
			NotifiedHttpRequest delegate) {

	}
	
	@Override
	public void deleteAllVoicemails(NotifiedHttpRequest delegate) {

	}

}
