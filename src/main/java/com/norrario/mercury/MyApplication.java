/*
 * Application-wide setup and shared UI helpers. onCreate forces the locale, watches the data
 * connection, switches logging on or off by debug flag, starts tracking, configures two HTTP
 * clients with the same base headers, loads the two app fonts and creates the login and
 * address-book factories. Static helpers let any screen open the login flow, a reconnect progress
 * dialog or modal alerts with its own Context. logoutAndRemoveData tears down the session and
 * local data, and showSystemExit stops the import service bound through ServiceConn before ending
 * the process. The static fonts, login dialog and bound-service fields are shared by every caller,
 * and the fonts are only set once onCreate has run.
 */
package com.norrario.mercury;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.norrario.common.ContextHelper;
import com.norrario.framework.Constants;
import com.norrario.framework.NorrarioApplication;
import com.norrario.framework.daos.AddressBookFactory;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.LoginFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.LoginProvider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpLoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.utils.CacheUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.logging.DisabledLog;
import com.norrario.framework.utils.logging.Logger;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.beta.AndroidAccountManager;
import com.norrario.mercury.platform.ContactManager;
import com.norrario.mercury.providers.GreetingsProvider;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.providers.VoicemailsProvider;
import com.norrario.mercury.sync.CopyImportService;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.activities.BetterActivityHelper;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;

import java.util.Locale;

public class MyApplication extends NorrarioApplication {
	
	private static final String TAG = "MyApplication";
	
	/**
	 * Set to true by showLogin just before it starts the login screen; while it stays true,
	 * showLogin without a remembered login starts nothing. No code here sets it back to false.
	 */
	public static boolean LoginIsActive = false;
	
	private TelephonyManager mTelephonyManager;
	/**
	 * Static. showReconnect creates it again with the Context it is given whenever it is not
	 * showing, so a call from another screen binds it to that screen.
	 */
	private static ProgressDialog mLoginDialog; 
	/**
	 * Filled by ServiceConn once CopyImportService binds, and cleared again when the service
	 * disconnects.
	 */
	private static CopyImportService mBoundService;
	/**
	 * showSystemExit reads this to decide whether to stop and unbind the import service.
	 * onServiceDisconnected leaves it unchanged.
	 */
	public static Boolean IsBound = false;
	public static ServiceConnection ServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((CopyImportService.LocalBinder)service).getService();
			IsBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;			
		}
	};
	
	/**
	 * Both fonts are null until onCreate loads them, and they stay null if loading the asset
	 * threw.
	 */
	private static Typeface mRegular;
	private static Typeface mBold;
	
	/**
	 * Registered in onCreate for data-connection changes only; each change just logs the current
	 * state through updateDataState.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
			updateDataState();
		}
	};
	
	public MyApplication() {		
	}

	/**
	 * Reads the live speakerphone flag from AudioManager, with no cached copy.
	 */
	public boolean isSpeakerPhoneEnabled() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}
	
	/**
	 * The new configuration carries the device locale again, so forceLocale must run after super
	 * or resources would switch back to the device language.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		forceLocale();
	}
	
	@Override
	public void onBroughtToBackground() {
		super.onBroughtToBackground();
		Log.d(TAG, "Background");
	}
	
	@Override
	public void onBroughtToForeground() {
		super.onBroughtToForeground();
		Log.d(TAG, "Foreground");
	}
	
	public void enableProximity(boolean enable) {
	}
	
	/**
	 * With enable true, only a mode other than MODE_NORMAL is changed, to MODE_NORMAL. With enable
	 * false, MODE_IN_CALL is set and the speaker turned off, unless the mode is already
	 * MODE_IN_CALL. For example, enable true while already in MODE_NORMAL changes nothing.
	 */
	public void enableSpeakerPhoneOLD(boolean enable) {
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		if(enable && audioManager.getMode() != AudioManager.MODE_NORMAL) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			System.out.println("SPEAKER ENABLED");
		} else if(audioManager.getMode() != AudioManager.MODE_IN_CALL && !enable) {
			System.out.println("SPEAKER DISABLED");
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Maps the telephony data state to a label for the log. Any value outside the four known
	 * constants keeps the default label.
	 */
	private void updateDataState() {
		int state = mTelephonyManager.getDataState();
		String display = "DATA_UKNOWN";
		
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			display = "DATA_DISCONNECTED";
			break;
		case TelephonyManager.DATA_CONNECTING:
			display = "DATA_CONNECTING";
			break;
		case TelephonyManager.DATA_CONNECTED:
			display = "DATA_CONNECTED";
			break;
		case TelephonyManager.DATA_SUSPENDED:
			display = "DATA_SUSPENDED";
			break;
		}
		
		System.out.println("updateDataState: "+display);
	}
	
	public boolean isDebugMode() {
		return ContextHelper.isDebugMode(this);
	}
	
	// Always run the app in Dutch, regardless of the device locale
	private void forceLocale() {
		Locale locale = new Locale("nl");
		// setDefault affects formatting done through the default Locale. updateConfiguration on
		// the base context's resources makes string and layout lookups use the same locale.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
		
	@Override
	public void onCreate() {
		// The locale is forced first, so every resource read later in this method already uses it.
		super.onCreate();
		
		forceLocale();
		
		mTelephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        
        if(isDebugMode()) {
        	Logger.println("FLAG_DEBUGGABLE ENABLED");
        } else {
        	Logger.setLogger(new DisabledLog());
        }
		
        // A failure while initialising tracking is ignored, and getProvider is still called on the
        // next lines.
        try {
        	TrackingFactory.init(this, TrackingFactory.OMNITURE);
        } catch(Exception ex) {
        	
        }
        
	    TrackingProvider trackProvider = TrackingFactory.getProvider();  
        trackProvider.onAppLaunched(UserInfoManager.getFirstLogin(this));
        // The first-login flag is read for the launch event before the first-launch flag is
        // cleared.
        UserInfoManager.setFirstLaunchApp(this, false);
        
		// Needs mTelephonyManager, which is assigned earlier in this method.
		String deviceid = mTelephonyManager.getDeviceId();
		
		// Both clients get a 5000 ms socket timeout and the same Authorization and Android-Id
		// headers. Only BetterHttp also sends Client-Version. deletePreferences later blanks the
		// token header on both.
		BetterHttp.setupHttpClient();
		BetterHttp.setSocketTimeout(5000);
		BetterHttp.setDefaultHeader("Authorization", Constants.AUTHORIZATION);
		BetterHttp.setDefaultHeader("Client-Version", this.getVersion());
		BetterHttp.setDefaultHeader("Android-Id", deviceid);
		
		NorrarioBetterHttp.setupHttpClient();
		NorrarioBetterHttp.setSocketTimeout(5000);
		NorrarioBetterHttp.setDefaultHeader("Authorization", Constants.AUTHORIZATION);
		NorrarioBetterHttp.setDefaultHeader("Android-Id", deviceid);
		
		NorrarioBetterHttp.getHttpClient().getConnectionManager().closeExpiredConnections();
		try{
			mRegular = Typeface.createFromAsset(this.getAssets(),"KPNSans.ttf");
			mBold = Typeface.createFromAsset(this.getAssets(),"KPNSans-Bold.ttf");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Called only for their side effect of creating the factories with this context; the
		// return values are discarded.
		LoginFactory.getFactory(this);
		AddressBookFactory.getFactory(this);
	}
	
	public boolean isApplicationBroughtToBackground() {
		return BetterActivityHelper.isApplicationBroughtToBackground(this);
	}

	/**
	 * Saves the current user's last contact-sync time and force-import flag, wipes all
	 * preferences, then writes those two back under the same username. A later login by that user
	 * therefore keeps its sync state.
	 */
	private void deletePreferences(){
		String userName = UserInfoManager.retrieveUsernameFromPrefs(this);
		long lastSync = UserInfoManager.getLastSyncUserContacts(this, userName);
		boolean forceImport = UserInfoManager.getForceImportContacts(this, userName);
		UserInfoManager.deletePreferences(this.getApplicationContext());
		UserInfoManager.setLastSyncUserContacts(this, userName, lastSync);
		UserInfoManager.setForceImportContacts(this,forceImport,userName); 
		// clear the token header
		BetterHttp.setDefaultHeader("token", "");
		NorrarioBetterHttp.setDefaultHeader("token", "");
	}
	 
	/**
	 * Order matters: the user cache is deleted using the id read from preferences, so it must run
	 * before deletePreferences wipes them. The server logout callbacks ignore every outcome, so
	 * the local cleanup proceeds whatever the server replies.
	 */
	public void logoutAndRemoveData(){
		super.logout();
		LoginProvider loginProvider = LoginFactory.getFactory(Provider.HTTPSERVER_CON,this);
		loginProvider.doLogout(new NotifiedHttpRequest() {
			
			@Override
			public void notifySuccess(BetterHttpResponse data, int what) {
			}
			
			@Override
			public void notifyNoConnection(int what) {
			}
			
			@Override
			public void notifyErrorConnecting(Exception ex, int what) {
			}
			
			@Override
			public void notifyError(BetterHttpResponse data, int what) {
			}
		});
		// delete the user's cache
		CacheUtils.deleteUserCache(this, UserInfoManager.retrieveIdFromPrefs(this));
        // Contacts stored under the device account are deleted first, then the account itself is
        // removed if one exists.
        Account account = AndroidAccountManager.getNativeAccount(this);               
	    ContactManager.tryDeleteAllContacts(this, account);   
	    AccountManager accountManager = AccountManager.get(this);
	    if(account != null){
	    	accountManager.removeAccount(account, null, null);	    		    	
	    }
	    deletePreferences();
	    
	    // delete the cached contacts
	    CachedContactsProvider prov = (CachedContactsProvider)ContactsFactory.getFactory(Provider.HTTP_CACHED);
		prov.deleteCache();
	    //delete databases
	    try{
	    // Matches rows flagged either way, so rows with deleted set to 0 or 1 go. If one delete
	    // throws, the remaining ones are skipped without notice.
	    String where = "deleted=0 OR deleted=1";
		getContentResolver().delete(VoicemailsProvider.CONTENT_URI, where, null);
		getContentResolver().delete(GreetingsProvider.CONTENT_URI, where, null);
		getContentResolver().delete(HiContactsProvider.CONTENT_URI, where, null);
		}catch(Exception ex){
		}
	}
	
	public static Typeface getRegular(){
		return mRegular;
	}
	
	public static Typeface getBold(){
		return mBold; 
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		NorrarioBetterHttp.getHttpClient().getConnectionManager().closeExpiredConnections();
		System.gc();
		Toast.makeText(this,getString(R.string.lowmemorywarning),Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * With a remembered login, the stored credentials are used through the reconnect dialog.
	 * Otherwise the login screen opens, at most once while LoginIsActive is true.
	 */
	public static void showLogin(Context cnt){
		if (UserInfoManager.getRememberLogin(cnt)){
			showReconnect(cnt);
		}else{
			if (!MyApplication.LoginIsActive){
				MyApplication.LoginIsActive = true;
				Intent i = new Intent(cnt,com.norrario.mercury.controllers.LoginController.class);
				cnt.startActivity(i);
			}
		}
	}
	
	/**
	 * A dialog that is already showing is reused, so a second call does not start another login. A
	 * new dialog is built only when none exists or the old one is hidden. Any exception is
	 * printed, not thrown.
	 */
	public static void showReconnect(Context cnt){
		try{
			if (mLoginDialog == null || !mLoginDialog.isShowing()){
				mLoginDialog = new LoginDialog(cnt);
				mLoginDialog.setMessage(cnt.getText(com.norrario.mercury.R.string.login_btn_login) + "...");
				mLoginDialog.setCancelable(false);
			}
			if (!mLoginDialog.isShowing()){
				mLoginDialog.show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The progress dialog is also the login callback. show() starts the request with the stored
	 * username and password before displaying. Every callback dismisses it, success stores the
	 * returned token when the object is non-null, and each failure shows a toast. onLoginError and
	 * onConnectionError show the same message.
	 */
	static class LoginDialog extends ProgressDialog implements NotifiedHttpLoginRequest {
		private LoginRequest mRequest;
		
		public LoginDialog(Context context) {
			super(context);
			mRequest = new LoginRequest(this, context);
		}
		
		@Override
		public void show() {
			mRequest.run(UserInfoManager.retrieveUsernameFromPrefs(this.getContext()),UserInfoManager.retrievePasswordFromPrefs(this.getContext()));			
			super.show();
		}
		
		@Override
		public void onLoginSuccess(LoginJSON obj) {
			if (obj != null){
				String token = obj.getAuthToken();
				UserInfoManager.setToken(token, this.getContext());
			}
			this.dismiss();
		}
		
		@Override
		public void onLoginError(LoginJSON loginModel,String status) {
			this.dismiss();
			Toast.makeText(this.getContext(),R.string.conection_error, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onInvalidCredentials() {
			this.dismiss();
			Toast.makeText(this.getContext(),R.string.invalid_credentials, Toast.LENGTH_SHORT).show();
		}
		
		@Override 
		public void onTimeOut() {
			this.dismiss();
			Toast.makeText(this.getContext(),R.string.conection_timeout, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onConnectionError() {
			this.dismiss();
			Toast.makeText(this.getContext(),R.string.conection_error, Toast.LENGTH_SHORT).show();
		}
		
	};
	
	/**
	 * Uses exit_ok as the button text and skips error tracking.
	 */
	public static void showModalError(Context cnt, int title, int message){
		showModalError(cnt,title,message,com.norrario.mercury.R.string.exit_ok);
	}
	
	public static void showModalError(Context cnt, int title, int message, int acceptBtn){
		showModalError(cnt,title,message,acceptBtn,false);
	}
	
	/**
	 * A title id of 0 or below means no title. With handleError, the message text is sent to the
	 * tracking provider before the dialog is shown. A failure to show is ignored.
	 */
	public static void showModalError(Context cnt, int title, int message, int acceptBtn, boolean handleError){
		AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (title > 0){
			builder.setTitle(title);
		}
	    builder.setMessage(message);
	    builder.setCancelable(false);
	    builder.setPositiveButton(cnt.getString(acceptBtn), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
		if(handleError){
			TrackingProvider provider = TrackingFactory.getProvider();
			provider.onHandlerError(cnt.getString(message));
		}
	    AlertDialog alert = builder.create();
	    try{
	    	alert.show();
	    }catch(Exception ex){
	    	
	    }
	}        
	
	/**
	 * String variant: a null or empty title is left out, and a null or empty button text falls
	 * back to the exit_ok string.
	 */
	public static void showModalError(Context cnt, String title, String message, String acceptBtn, boolean handleError){
		AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (!StringUtils.isNullOrEmpty(title)){
			builder.setTitle(title);
		}
	    builder.setMessage(message);
	    builder.setCancelable(false);
	    builder.setPositiveButton(StringUtils.isNullOrEmpty(acceptBtn) ? cnt.getString(R.string.exit_ok) : acceptBtn, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
		if(handleError){
			TrackingProvider provider = TrackingFactory.getProvider();
			provider.onHandlerError(message);
		}
	    AlertDialog alert = builder.create();
	    try{
	    	alert.show();
	    }catch(Exception ex){
	    	
	    }
	}
	
	/**
	 * Single-button alert that the back key cannot dismiss; the caller's listener decides what
	 * accepting does.
	 */
	public static void showModelAlert(Context cnt, int title,int message,int acceptBtn,DialogInterface.OnClickListener acceptListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setCancelable(false);
	    builder.setPositiveButton(acceptBtn, acceptListener);
	 
	    AlertDialog alert = builder.create();
	    try {
	    	alert.show();
	    } catch(Exception ex) {
	    	
	    }
	}
	
	/**
	 * setCancelable is not called here, so AlertDialog.Builder keeps its default and the back key
	 * can close this two-button alert.
	 */
	public static void showModelAlert(Context cnt, int title,int message,int acceptBtn,DialogInterface.OnClickListener acceptListener, int cancelBtn, DialogInterface.OnClickListener cancelListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
	    builder.setMessage(message);
	    
	    builder.setNegativeButton(cancelBtn, cancelListener);
	    builder.setPositiveButton(acceptBtn, acceptListener);
	 
	    AlertDialog alert = builder.create();
	    try{
	    	alert.show();
	    }catch(Exception ex){
	    	
	    }
	}
	
	/**
	 * On confirming, a bound CopyImportService is stopped and unbound through this application's
	 * context before System.exit(0) ends the process. Cancel only closes the dialog. Unlike the
	 * other helpers, show() here is not wrapped in a try.
	 */
	@Override
	public void showSystemExit(Context cnt){
		AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exit_title);
	    builder.setMessage(R.string.exit_msg);
	    builder.setCancelable(false);
	    builder.setPositiveButton(getString(R.string.exit_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	if( MyApplication.IsBound )
	        	{
					Intent zipIntent = new Intent(MyApplication.this, CopyImportService.class);
					MyApplication.this.stopService(zipIntent);
					MyApplication.this.unbindService(ServiceConn);
	        	}
	            System.exit(0);
	        }
	    });
	    builder.setNegativeButton(getString(R.string.exit_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
