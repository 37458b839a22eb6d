/*
 * Implements ActivityProvider so that the update and delete calls fail at once through the
 * delegate's error callback. The voicemail URL lookup and the delete-all-voicemails call do
 * nothing and never call the delegate back.
 */
package com.norrario.framework.daos.provider.cache;

import com.norrario.framework.daos.provider.ActivityProvider;
import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;

public class CachedActivityProvider implements ActivityProvider {

	@Override
	public void doUpdateActivityWithNew(String bNew, String idActivity,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void doMasiveUpdateActivityWithNew(String bNew,
			ArrayList<String> activitiesArray, NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void doDeleteActivityWithIdActivity(String idActivity,
			NotifiedHttpRequest delegate) {
		doNotificateMethodNotSupported(delegate);
	}

	@Override
	public void getUrlVoiceMessageFileWithIdActivity(String idActivity,
			NotifiedHttpRequest delegate) {
	}

	@Override
	public void deleteAllVoicemails(NotifiedHttpRequest delegate) {
	}
	
	/**
	 * Reports a call as unsupported by calling notifyError with no response and tag -1; a null
	 * delegate is skipped, so the call then has no effect at all.
	 */
	private void doNotificateMethodNotSupported(NotifiedHttpRequest delegate){
		if(delegate!=null){
			delegate.notifyError(null, -1);
		}
	}
}
