/*
 * Defines the contract for tracking back ends. A subclass receives the Application at construction
 * and must implement one callback per tracked app event, each taking untyped varargs whose meaning
 * is set by callers. The application is held weakly, so subclasses fetch it through getApplication
 * when they need it.
 */
package com.norrario.mercury.tracking;

import android.app.Application;

import java.lang.ref.WeakReference;

public abstract class TrackingProvider {
	/**
	 * The reference is weak so that a provider stored in a static field, as TrackingFactory does,
	 * does not by itself keep the Application reachable.
	 */
	private WeakReference<Application> mAppReference;
	
	public TrackingProvider(Application application){
		mAppReference = new WeakReference<Application>(application);
	}
	
	protected Application getApplication(){
		// Returns null once the referent has been cleared, so subclasses must check the result
		// before using it.
		return mAppReference.get();
	}
	
	/**
	 * Every callback is abstract with no default, so each concrete provider, even a no-op one,
	 * must override all of them.
	 */
	public abstract void onNeedImport(Object...data);
	public abstract void  onImport(Object...data);
	public abstract void onImportComplete(Object... data);
	public abstract void onActivated(Object... data);
	public abstract void onViewVoicemailActivity(Object... data);
	public abstract void onPlayVoicemail(Object... data);
	public abstract void onViewGreetings(Object... data);
	public abstract void onViewContacts(Object... data);
	/**
	 * These are screen-view events from the login screen through the settings screens. Arguments
	 * arrive as Object varargs, so each implementation has to do its own type checks.
	 */
	public abstract void onViewLogin(Object... data);
	public abstract void onViewForgotPassword(Object... data);
	public abstract void onViewRegister(Object... data);
	public abstract void onViewHelpOption(Object... data);
	public abstract void onViewErrorDialog(Object... data);
	public abstract void onViewTerms(Object... data);
	public abstract void onViewNotActiveRequested(Object... data);
	public abstract void onViewNotActive(Object... data);
	public abstract void onViewNotActiveWaiting(Object... data);
	public abstract void onViewAccounts(Object... data);
	public abstract void onViewSyncComplete(Object... data);
	public abstract void onViewVoicemailsHelp(Object... data);
	public abstract void onViewDeleteAllVoicemailsDlg(Object... data);
	public abstract void onViewLongPressVoicemail(Object... data);
	public abstract void onViewContactsHelp(Object... data);
	public abstract void onViewAddContact(Object... data);
	public abstract void onViewContactDetail(Object... data);
	public abstract void onViewContactPhonesDlg(Object... data);
	public abstract void onViewContactHi(Object... data);
	public abstract void onViewContactMTV(Object... data);
	public abstract void onViewContactGreeting(Object... data);
	public abstract void onViewContactGreetingLongPress(Object... data);
	public abstract void onViewGreetingHelp(Object... data);
	public abstract void onViewNewGreeting(Object... data);
	public abstract void onViewGreetingLongPress(Object... data);
	public abstract void onViewSettings(Object... data);
	public abstract void onViewSettingsHelp(Object... data);
	public abstract void onViewAdvanceSettings(Object... data);
	public abstract void onViewSettingsUnsubscribe(Object... data);
	public abstract void onViewSettingsApplyAll(Object... data);
	/**
	 * These are error and user-action events; as with the view events, the number and types of
	 * data elements are not enforced here.
	 */
	public abstract void onHandlerError(Object... data);
	public abstract void onAppLaunched(Object... data);
	public abstract void onLogin(Object... data);
	public abstract void onLaunchSync(Object... data);
	public abstract void onChangeDefaultGreeting(Object... data);
	public abstract void onEnableEmailVoicemail(Object... data);
	public abstract void onEnableLoudSpeaker(Object... data);
	public abstract void onDeactiveService(Object... data);
	public abstract void onDeactiveVoicemail(Object... data);
	public abstract void onCreateGreeting(Object... data);
	public abstract void onDeleteVoicemail(Object... data);
	public abstract void onMakeCall(Object... data);
	public abstract void onSendSms(Object... data);
	/**
	 * Adding a callback here forces every subclass to implement it.
	 */
	public abstract void onAddContactFromVoicemail(Object... data);
	
}
