package com.norrario.framework.activity;

import android.content.Intent;

/*
 * contract that should be implemented by activities
 * wishing to receive user activity callbacks such as
 * onUserBecameActive and onUserBecameDisconnected.
 */
public interface UserActiveCallback {
	/*
	 * stops current running tab so as not to start
	 * all over again later.
	 */
	
	public void onPauseMainTab();
	
	
	/*
	 * Callback to be called whenever user
	 * went from a state inactive (screen is off
	 * or application released foreground status)
	 * to an active state (screen is on or application
	 * came to foreground)
	 */
	public void onUserBecameActive();

	/*
	 * Callback to be called whenever user
	 * went from a state active (screen is on
	 * or application is on foreground to an 
	 * inactive state which could either be 
	 * phone is asleep or some other foreground
	 * activity was received
	 */

	public void onUserBecameDisconnected();
	
	/*
	 * launched by the main tab when user pressed back
	 * from a subtab activity.
	 */
	public void onResumeMainTab();
	/**
	 * Takes a request code and an Intent, like Activity.onActivityResult but with no result code.
	 */
	public void onActivityBack(int requestCode, Intent data);
	
	/**
	 * Paired with tabWillGoInactive. This interface fixes no order between these calls and the
	 * user activity callbacks above.
	 */
	public void tabWillGoActive();
	
	public void tabWillGoInactive();
	
}
