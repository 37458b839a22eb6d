/*
 * Entry screen built on SplashController. doRun either starts a silent login, when "remember
 * login" is set and a stored id exists, or opens LoginController. doStart points the inherited
 * mIntent at MainTabActivity with the given action and starts the inherited mThread. When the
 * login screen returns RESULT_OK, first-run is cleared and the main screen starts with no action.
 * Any other result stops the thread, finishes and exits the process.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.norrario.framework.controllers.SplashController;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;

public class SplashActivity extends SplashController {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The fullscreen flag is added before the layout is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	private void doStart(String action) {

		mIntent = new Intent(this, MainTabActivity.class).setAction(action);
		// The null check matters because finish() and the failure path set mThread to null.
		if (mThread != null)(mThread).start();
	}

	@Override
	protected void doRun()
	{
		if (UserInfoManager.getRememberLogin(this) && !StringUtils.isNullOrEmpty(UserInfoManager.retrieveIdFromPrefs(this))) 
		{
			// remember me and  username is not empty
			doStart("com.norrario.framerowk.actions.silent_login");
		}else{	
			showLoginScreen();
		}
	}

	@Override
	protected void showLoginScreen() 
	{
		startActivityForResult(new Intent(this, LoginController.class), 0);
		// The request code is 0; the login result comes back in onActivityResult.
		overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
	}

	private void showWellcomeScreen() {
	}
	
	@Override
	protected void doFirstRun() 
	{
		showWellcomeScreen();
		showLoginScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("SplashACtivity.onActivityResult:"+resultCode);
		switch (resultCode) 
		{		
			case Activity.RESULT_OK:
				UserInfoManager.setFirstRun(this, false);
				doStart(null);
				break;

			default:
				try{
					// An exception from a null mThread is caught and ignored. finish() below
					// repeats the interrupt, and that also goes through the same catch.
					mThread.interrupt();
					mThread = null;
				}catch (Exception e) {}
				finish();
				// Ends the whole process after finishing, so a declined login leaves nothing
				// running.
				System.exit(0);
	        break;
		}
	}

	@Override
	public void finish() {
		try{
			// Interrupting here stops the inherited thread whenever the splash closes. Nulling the
			// field makes later doStart calls skip the start.
			mThread.interrupt();
			mThread = null;
		}catch (Exception e) {}
		
		super.finish();
	}

}
