/*
 * Implements every tracking callback as an empty method, so events reported to it are accepted and
 * discarded without recording anything or touching the Application. It can be used wherever a
 * TrackingProvider is required and no tracking should happen.
 */
package com.norrario.mercury.tracking;

import android.app.Application;

public class FakeOmniture extends TrackingProvider {

	/**
	 * The base class keeps only a weak reference to the application, and no method here reads it
	 * back.
	 */
	public FakeOmniture(Application application) {
		super(application);
	}

	/**
	 * The body is empty, so the varargs data array is ignored whatever its length or contents.
	 */
	@Override
	public void onNeedImport(Object... data) {
	}

	@Override
	public void onImport(Object... data) {
	}

	@Override
	public void onImportComplete(Object... data) {
	}

	@Override
	public void onActivated(Object... data) {
	}

	/**
	 * The screen-view callbacks from here through onViewSettingsApplyAll are no-ops, so nothing is
	 * logged when these screens open.
	 */
	@Override
	public void onViewVoicemailActivity(Object... data) {
	}

	@Override
	public void onPlayVoicemail(Object... data) {
	}

	@Override
	public void onViewGreetings(Object... data) {
	}

	@Override
	public void onViewContacts(Object... data) {
	}

	@Override
	public void onViewLogin(Object... data) {
	}

	@Override
	public void onViewForgotPassword(Object... data) {
	}

	@Override
	public void onViewRegister(Object... data) {
	}

	@Override
	public void onViewHelpOption(Object... data) {
	}

	@Override
	public void onViewErrorDialog(Object... data) {
	}

	@Override
	public void onViewTerms(Object... data) {
	}

	@Override
	public void onViewNotActiveRequested(Object... data) {
	}

	@Override
	public void onViewNotActive(Object... data) {
	}

	@Override
	public void onViewNotActiveWaiting(Object... data) {
	}

	@Override
	public void onViewAccounts(Object... data) {
	}

	@Override
	public void onViewSyncComplete(Object... data) {
	}

	@Override
	public void onViewVoicemailsHelp(Object... data) {
	}

	@Override
	public void onViewDeleteAllVoicemailsDlg(Object... data) {
	}

	@Override
	public void onViewLongPressVoicemail(Object... data) {
	}

	@Override
	public void onViewContactsHelp(Object... data) {
	}

	@Override
	public void onViewAddContact(Object... data) {
	}

	@Override
	public void onViewContactDetail(Object... data) {
	}

	@Override
	public void onViewContactPhonesDlg(Object... data) {
	}

	@Override
	public void onViewContactHi(Object... data) {
	}

	@Override
	public void onViewContactMTV(Object... data) {
	}

	@Override
	public void onViewContactGreeting(Object... data) {
	}

	@Override
	public void onViewContactGreetingLongPress(Object... data) {
	}

	@Override
	public void onViewGreetingHelp(Object... data) {
	}

	@Override
	public void onViewNewGreeting(Object... data) {
	}

	@Override
	public void onViewGreetingLongPress(Object... data) {
	}

	@Override
	public void onViewSettings(Object... data) {
	}

	@Override
	public void onViewSettingsHelp(Object... data) {
	}

	@Override
	public void onViewAdvanceSettings(Object... data) {
	}

	@Override
	public void onViewSettingsUnsubscribe(Object... data) {
	}

	@Override
	public void onViewSettingsApplyAll(Object... data) {
	}

	/**
	 * Reports of handler errors are dropped here, and nothing is rethrown or logged.
	 */
	@Override
	public void onHandlerError(Object... data) {
	}

	/**
	 * The action callbacks from app launch down to adding a contact from a voicemail likewise do
	 * nothing.
	 */
	@Override
	public void onAppLaunched(Object... data) {
	}

	@Override
	public void onLogin(Object... data) {
	}

	@Override
	public void onLaunchSync(Object... data) {
	}

	@Override
	public void onChangeDefaultGreeting(Object... data) {
	}

	@Override
	public void onEnableEmailVoicemail(Object... data) {
	}

	@Override
	public void onEnableLoudSpeaker(Object... data) {
	}

	@Override
	public void onDeactiveService(Object... data) {
	}

	@Override
	public void onDeactiveVoicemail(Object... data) {
	}

	@Override
	public void onCreateGreeting(Object... data) {
	}

	@Override
	public void onDeleteVoicemail(Object... data) {
	}

	/**
	 * Making a call is not recorded, and its data arguments are ignored.
	 */
	@Override
	public void onMakeCall(Object... data) {
	}

	@Override
	public void onSendSms(Object... data) {
	}

	/**
	 * This is the last override. Any abstract method added to TrackingProvider needs a matching
	 * empty override here, or this class no longer compiles.
	 */
	@Override
	public void onAddContactFromVoicemail(Object... data) {
	}
}
