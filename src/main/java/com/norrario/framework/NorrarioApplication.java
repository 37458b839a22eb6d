package com.norrario.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norrario.device.DeviceHelper;
import com.norrario.framework.wsl.model.UserInfo;
import com.github.droidfu.DroidFuApplication;
import com.github.droidfu.http.NorrarioBetterHttp;

/**
 * Application class that sets up constants, default HTTP headers,
 * server definitions and the initial user login state.
 */
public class NorrarioApplication extends DroidFuApplication {
	
	
	protected AudioManager mAudioManager;
	
	@Override public void onCreate() {
		super.onCreate();  
		

		// 常量加载
		Constants.init(this);
		
		
		// Every NorrarioBetterHttp request carries this device identifier, so it is set before any
		// activity can send one.
		NorrarioBetterHttp.setDefaultHeader("Device-Identifier", new DeviceHelper(this).getUUID());
		
		// 服务端定义
		DefinitionsServer.init(this);
	
		// 用户登录状态
		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserUnknown);
		
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		NorrarioBetterHttp.setContext(NorrarioApplication.this);
	}
	

	
	public void logout(){
		
		// Restores the unknown status set at start-up.
		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserUnknown);


	}
	

    /**
     * 获取当前版本号
     */
    public String getVersion() {
        String pkg = this.getPackageName();
        // Stays empty when the package lookup fails, so callers get "" instead of an exception.
        String numVersion = "";
        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(pkg, 0);
            numVersion=pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return numVersion;

    }

	
	public static void hideKeyBoard(Activity act) {

		InputMethodManager manager = ((InputMethodManager) act
				.getSystemService(Activity.INPUT_METHOD_SERVICE));
		View focused = act.getCurrentFocus();
		// Nothing to hide when no view has focus
		if (focused == null) {
			return;
		}
		// HIDE_NOT_ALWAYS keeps the keyboard open if the user forced it open.
		manager.hideSoftInputFromWindow(focused.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	

	
    public void showSystemExit(Context cnt){
    	
       // Ends the whole process immediately, skipping activity lifecycle callbacks.
       System.exit(0);
    }
}
