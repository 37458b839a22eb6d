/*
 * Hosts the app's main screen: a TabHost whose three tabs (voicemail list, greetings list,
 * contacts) run embedded activities through a LocalActivityManager, plus a header title, per-tab
 * badges and help and settings buttons. onCreate builds the tabs and loads the caches. On the
 * first window focus it either runs a silent login from stored credentials or treats the user as
 * already logged in; a successful login goes through onLoginSuccess, which fires the user-info and
 * greeting HTTP requests. Responses return through notifySuccess, routed by integer tag to
 * handlers that update the voicemail badge, parse greetings in a background task or offer an app
 * update. Lifecycle, tab changes and connection state are forwarded to whichever embedded activity
 * mCurrentActivityId names.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.activity.CustomActivity;
import com.norrario.framework.activity.HelpActivityCallback;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.DefaultHttpServerConfigProvider;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpLoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.CacheUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BadgeView;
import com.norrario.framework.wsl.model.UserInfo;
import com.norrario.framework.wsl.model.UserInfo.UserLoginStatus;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.ContactsActivity;
import com.norrario.mercury.beta.WellcomeActivity;
import com.norrario.mercury.sync.CopyImportService;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the listener for its own login request, HTTP responses, tab changes and button clicks;
 * the sensor callbacks are empty.
 */
public class MainTabActivity extends CustomActivity implements
		NotifiedHttpLoginRequest, 
		OnClickListener, 
		OnTabChangeListener,
		NotifiedHttpRequest, 
		SensorEventListener
{
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
	private static final String TAG = "MainTabActivity";
	
	private static boolean VoicemailAlert = false;
	/**
	 * Static, so it keeps its value when this activity is recreated in the same process; it makes
	 * the new-device or sync prompt in onLoginSuccess appear at most once per process.
	 */
	private static boolean NewDeviceAlert = false;
	
	
	private TabHost mTabHost;
	private LocalActivityManager mLocalActivity;
	/**
	 * Tag of the tab whose embedded activity is current. Every forwarding call resolves the
	 * activity through it, so onTabChanged must update it before looking up the next activity.
	 */
	private String mCurrentActivityId;
	private TextView mHeaderText;
	/**
	 * Badge views in tab order, filled by initBadges; index 0 is the voicemail tab, the only one
	 * updated here.
	 */
	private List<BadgeView> badges;
	/**
	 * Guards the one-time login and badge setup in onWindowFocusChanged, and gates
	 * onReceiveUserInfo: user-info responses arriving before it is set are dropped.
	 */
	private boolean mIniatialized = false;
	/**
	 * Makes checkDeviceId do its work only on its first call; later calls return -2.
	 */
	private boolean mSynced = false;

	private LoginRequest mRequest;
	private CachedUserProvider mCached;
	private TrackingProvider mTracking;
	
	private UserProvider mUserProvider;

	/**
	 * Set before a config response is parsed; while it is non-null, onReceiveConfig returns at
	 * once, so a second response cannot stack a second dialog. Only the dialog buttons reset it to
	 * null.
	 */
	private AlertDialog.Builder mSuggestUpdateBuilder;
    /**
     * Reused while PENDING and replaced once FINISHED; see onReceiveGreetingList.
     */
    private ParseGreetingsTask mParseTask;
    
    /**
     * Finishes this activity when an EXIT_ACTION broadcast carries value 1000.
     */
    private BroadcastReceiver mExitReceiver;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(android.R.style.Theme_NoTitleBar);
		setContentView(R.layout.tabs_screen);
		
		
		// Creates the per-user cache keyed by the id stored in preferences; this runs before the
		// cached providers below are loaded.
		CacheUtils.createUserCache(this, UserInfoManager.retrieveIdFromPrefs(this));
		
		CachedContactsProvider prov = (CachedContactsProvider) ContactsFactory.getFactory(Provider.HTTP_CACHED);
		// The contacts cache loads asynchronously, while the user cache below uses the synchronous
		// loadCache call.
		prov.loadCacheAsync();
		
		mExitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Any other value, including the default 0 when the extra is missing, is ignored.
				final int value = intent.getIntExtra("value", 0);
				if (1000 == value)
				{
					// The receiver unregisters itself before finishing so it is not left
					// registered.
					unregisterReceiver(mExitReceiver);
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("EXIT_ACTION");
		this.registerReceiver(mExitReceiver, filter);
		
		
		mTracking = TrackingFactory.getProvider();

		mUserProvider = UserFactory.getFactory();
		mCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		mCached.loadCache();

		badges = new ArrayList<BadgeView>();
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// With single-activity mode off, the manager hosts one activity per tab. It gets
		// dispatchCreate with the saved state before TabHost.setup, so the tabs can start their
		// intents.
		mLocalActivity = new LocalActivityManager(this, false);

		mLocalActivity.dispatchCreate(savedInstanceState);
		mTabHost.setup(mLocalActivity);

		// These tags become the tab ids passed to onTabChanged and to mLocalActivity.getActivity.
		TabSpec secondTabSpec = mTabHost.newTabSpec("secondTabSpec");
		TabSpec tercerTabSpec = mTabHost.newTabSpec("tercerTabSpec");
		TabSpec fourTabSpec = mTabHost.newTabSpec("fourTabSpec");

		LayoutInflater inflater = LayoutInflater.from(this);

		View indicator;
		
		// Each indicator is inflated with the tab widget as parent for layout params but not
		// attached; setIndicator and addTab attach it.
		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(android.R.id.title)).setText(getString(R.string.voicemail_title));
		((ImageView) indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_voicemails);
		secondTabSpec.setIndicator(indicator);
		secondTabSpec.setContent(new Intent(this, VoicemailCursorController.class));

		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(android.R.id.title)).setText(getString(R.string.greetings_title));
		((ImageView) indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_greetings);
		tercerTabSpec.setIndicator(indicator);
		tercerTabSpec.setContent(new Intent(this, GreetingCursorController.class));

		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(android.R.id.title)).setText(getString(R.string.contacts_title));
		((ImageView) indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_contacts);
		fourTabSpec.setIndicator(indicator);
		fourTabSpec.setContent(new Intent(this, ContactsActivity.class));

		// Hide the tab strip; falls back to the private fields when the setters are missing
		TabWidget tw = mTabHost.getTabWidget();
		// The setters are looked up with getDeclaredMethod on the runtime class of the widget. Any
		// exception, such as a missing method, switches to writing the private drawable fields
		// directly. A failure of that fallback is ignored and the default strip stays.
		try {
		    final Method stripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", new Class[] { boolean.class });
		    stripEnabled.invoke(tw, true);

		    final Method setRightStripDrawable = tw.getClass().getDeclaredMethod("setRightStripDrawable", new Class[] { int.class });
		    setRightStripDrawable.invoke(tw, R.drawable.empty_pixel);

		    final Method setLeftStripDrawable = tw.getClass().getDeclaredMethod("setLeftStripDrawable", new Class[] { int.class });
		    setLeftStripDrawable.invoke(tw, R.drawable.empty_pixel);
		  } catch (Exception e) {
				try {
					Field mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");
					Field mBottomRightStrip = tw.getClass().getDeclaredField("mBottomRightStrip");
					if (!mBottomLeftStrip.isAccessible()) {
						mBottomLeftStrip.setAccessible(true);
					}
					if (!mBottomRightStrip.isAccessible()) {
						mBottomRightStrip.setAccessible(true);
					}
					mBottomRightStrip.set(tw, getResources().getDrawable(R.drawable.empty_pixel));
					mBottomLeftStrip.set(tw, getResources().getDrawable(R.drawable.empty_pixel));
				} catch (Exception e2) {
				}

		    }
 
		// Adding the first tab makes it current and starts VoicemailCursorController, so
		// mCurrentActivityId is set to its tag right after.
		mTabHost.addTab(secondTabSpec);
		mTabHost.addTab(tercerTabSpec);
		mTabHost.addTab(fourTabSpec);

		mCurrentActivityId = secondTabSpec.getTag();

		// The listener is attached after all tabs are added, so adding them does not reach
		// onTabChanged.
		mTabHost.setOnTabChangedListener(this);

		this.mHeaderText = (TextView) findViewById(R.id.headerText);
		// setHeaderTitle needs mCurrentActivityId and the first tab's started activity.
		setHeaderTitle();
		
		findViewById(R.id.help_btn).setOnClickListener(this);
		findViewById(R.id.settings_btn).setOnClickListener(this);
		
		final String action = getIntent().getAction();
        // For a silent-login launch the server config is fetched here; the login itself waits for
        // the first window focus.
        if ("com.norrario.framerowk.actions.silent_login".equals(action)) 
        {
            DefaultHttpServerConfigProvider.getConfigFile(this);
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs only on the first focus change after creation; later focus changes do nothing more
		// here.
		if (!mIniatialized)
		{
         final String action = getIntent().getAction();
         if ("com.norrario.framerowk.actions.silent_login".equals(action)) 
         {
             // The status is set to logging before the request starts; the request reports back to
             // onLoginSuccess or onLoginError on this activity.
             UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserIsLogging);
			 mRequest = new LoginRequest(this, getApplicationContext());
	     	 mRequest.run(UserInfoManager.retrieveUsernameFromPrefs(this), UserInfoManager.retrievePasswordFromPrefs(this));
         }
         else
         {
         	// Without the silent-login action, the stored session counts as valid and the success
         	// path runs with no login data.
         	onLoginSuccess(null);
         }
         // The user-info request started by onLoginSuccess is asynchronous; its response is
         // applied only once mIniatialized is set on the next line, after the badges exist.
         initBadges();
         mIniatialized = true;
		}
	}

	/**
	 * Opens NeedSyncActivity with the cancel extra set; onLoginSuccess uses it when no different
	 * device was found.
	 */
	private void showSimpleSyncActivity()
	{
		final Intent intent = new Intent(this, NeedSyncActivity.class);
		intent.putExtra("cancel", true);
		startActivity(intent);
	}
	
	/**
	 * A last contacts sync value of 0 counts as never synced and opens ImportAccount with
	 * sync=false; any other value opens WellcomeActivity with sync=true.
	 */
	private void showSyncActivity()
	{
		final boolean firstSync = UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this)) == 0;
		
		Intent intent;
		if (firstSync) intent =  new Intent(this, ImportAccount.class);
		else intent = new Intent(this, WellcomeActivity.class);
		
		intent.putExtra("sync", !firstSync);
		startActivity(intent);
	}
	
	/**
	 * Asks the user to sync: OK opens the sync flow, and Cancel stores the next reminder time.
	 */
	private void showSyncRemember()
	{
		final AlertDialog.Builder alertbox;
		
		alertbox = new AlertDialog.Builder(this);

        alertbox.setCancelable(true);
        alertbox.setMessage(R.string.remember_sync_text);
        alertbox.setIcon(android.R.drawable.ic_dialog_alert);
        alertbox.setTitle(R.string.remember_sync_title);
        
        alertbox.setPositiveButton(getString(R.string.remember_sync_ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
			showSyncActivity();
          }
        });
        
        alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	long millis = Calendar.getInstance().getTimeInMillis();
            	
            	// 30 days in milliseconds
            	Long interval = Long.valueOf("2592000000");
            	// Stores an absolute epoch-millis time, now plus 2592000000 ms. That interval
            	// exceeds Integer.MAX_VALUE, so it has to be held as a long.
            	UserInfoManager.setRememberSync(MainTabActivity.this, millis + interval);
            }
        });
        
        alertbox.show();
	}
	
	/**
	 * Copies the current tab activity's title into the header; it must run after
	 * mCurrentActivityId changes.
	 */
	private void setHeaderTitle()
	{
		Activity act = mLocalActivity.getActivity(mCurrentActivityId);
		
		if (mHeaderText != null)
			mHeaderText.setText(act.getTitle());
	}
	
	/**
	 * Takes the badge view from each tab indicator in order, so list index equals tab index. It
	 * must run after the tabs are added, and it is called once, from onWindowFocusChanged.
	 */
	private void initBadges()
	{
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) 
		{  
			final BadgeView tv = (BadgeView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.badge);  
			badges.add(tv);  
		}  
	}

	public void decreaseVoiceBadge()
	{
		// For example, a count of 1 becomes 0, which hides the badge; a count of 0 stays.
		if (badges.get(0).getBadgeCount() > 0)
		  updateBadgeAt(0, badges.get(0).getBadgeCount() - 1);
	}
	
	public void updateVoiceBadge(int newValue)
	{
		updateBadgeAt(0, newValue);
	}
	
	/**
	 * Posted with runOnUiThread, so callers on any thread can use it. A value of 0 hides the
	 * badge; any other value, including a negative one, shows it with that number.
	 */
	private void updateBadgeAt(int pos, final int newValue)
	{
		final int position = pos;
		
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				if (newValue == 0)
					badges.get(position).setVisibility(View.GONE);
				else 
				{
					badges.get(position).setVisibility(View.VISIBLE);
					badges.get(position).setNewValue(newValue);
				}
			}
		};
	
		runOnUiThread(r);
	}
	
	/**
	 * Requests user info since "0" with this activity as the callback; the response comes back
	 * through notifySuccess.
	 */
	public void onUserInfoSinceDate()
	{
		mUserProvider.userInfoSinceDate("0", this);
	}
	
	/**
	 * Returns null when no activity is started under the current tag.
	 */
	private Activity getCurrentActivity()
	{
		return mLocalActivity.getActivity(mCurrentActivityId);
	}
	
	/**
	 * Asks the direct HTTP provider for greetings since "0", with this activity as the callback.
	 */
	private void getGreetings()
	{
		final GreetingProvider provider = GreetingsFactory.getFactory(Provider.HTTPSERVER_CON);
		provider.greetingListSinceGreeting("0",this);
	}

	/**
	 * A response is parsed only when no parse is running. A PENDING task is started, a FINISHED
	 * task is replaced by a new one and started, and the response is dropped while the task is
	 * RUNNING, since an AsyncTask can execute only once.
	 */
	private void onReceiveGreetingList(BetterHttpResponse response)
	{

		try {
			
			 // new String(bytes) decodes with the platform default charset.
			 final String stringResp = new String(response.getResponseBodyAsBytes());
			 
			 if (mParseTask == null)
				 mParseTask = new ParseGreetingsTask(getContentResolver());
			 
			 if (mParseTask.getStatus().equals(AsyncTask.Status.PENDING))
			 {
			     Log.d("Greeting", "PENDING ParseTask.execute()");
				 mParseTask.execute(stringResp);
			 } 
			 else if (mParseTask.getStatus().equals(AsyncTask.Status.FINISHED))
			 {
			     Log.d("Greeting", "FINISHED ParseTask.execute()");
				 mParseTask = new ParseGreetingsTask(getContentResolver());
				 mParseTask.execute(stringResp);
			 }

		} catch (Exception e) { }
	}
	
	/**
	 * Shows a non-cancelable dialog only when suggest_update is set and appstore_version is
	 * greater than the installed versionCode. For example, "12" against versionCode 11 shows it,
	 * while 11 against 11 does not. Any parse error or missing key is caught below and no dialog
	 * is shown.
	 */
	private void onReceiveConfig(BetterHttpResponse response)
	{
		try {
			
			if (mSuggestUpdateBuilder != null)
				return;

			mSuggestUpdateBuilder = new AlertDialog.Builder(this);
			
			boolean suggestUpdate, forceUpdate;
			String url;
			
			String stringResp = new String(response.getResponseBodyAsBytes());
			JSONObject jsonObj = new JSONObject(stringResp);

		    suggestUpdate = StringUtils.isOneOrTrue(jsonObj.getString("suggest_update"));
		    
		    if (suggestUpdate)
		    {
		    	int config_version = Integer.parseInt(jsonObj.getString("appstore_version"));
		    	
		    	// The package name comes from this class's component, which is the app's own
		    	// package.
		    	ComponentName comp = new ComponentName(this, MainTabActivity.class);
		    	
		    	PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		    	int installedVersionString = pinfo.versionCode;
		    	
		    	if (config_version > installedVersionString)
		    	{
		    		url = jsonObj.getString("url_appstore");
			      
		    		// Forced and suggested updates differ only in their strings and in Cancel also
		    		// finishing this screen when forced.
		    		forceUpdate = StringUtils.isOneOrTrue(jsonObj.getString("force_update"));
			      
		    		final int updateTitle;
		    		final int updateMsg;
		    		final int updateOk;
		    		final int updateCancel;

		    		if (forceUpdate)
		    		{
		    			updateTitle = R.string.force_update_title;
		    			updateMsg = R.string.force_update_msg;
		    			updateOk = R.string.force_update_ok;
		    			updateCancel = R.string.force_update_cancel;		    			
		    		}
		    		else
		    		{
		    			updateTitle = R.string.suggest_update_title;
		    			updateMsg = R.string.suggest_update_msg;
		    			updateOk = R.string.suggest_update_ok;
		    			updateCancel = R.string.suggest_update_cancel;
		    		}
			      
		    		mSuggestUpdateBuilder
			      
		    		.setCancelable(false)
		    		.setTitle(updateTitle)
		    		.setMessage(updateMsg)
		    		
		    		.setPositiveButton(updateOk, new DialogInterface.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		    				mSuggestUpdateBuilder = null;
		    				// In both modes OK opens the store URL with ACTION_VIEW and finishes
		    				// this screen.
		    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    				
		    				dialog.dismiss();
		    				finish();
		    			}
		    		})
		    		
		    		.setNegativeButton(updateCancel, new DialogInterface.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		    				mSuggestUpdateBuilder = null;
		    				dialog.dismiss();
		    				
		    				if (forceUpdate) finish();
		    			}
		    		});

		    		mSuggestUpdateBuilder.show();
		    	}
		    }
		} catch (Exception e) { }
	}


	/**
	 * Shared end of both startup paths; obj is null when no login request ran. It records the
	 * login for tracking, clears the first-login flag, marks the user logged and stores token and
	 * device data from obj. It then tells the current tab, fires the user-info and greeting
	 * requests, and decides once per process whether to prompt about a new device.
	 */
	@Override
	public void onLoginSuccess(LoginJSON obj) 
	{ 
		final Activity tabActivity;
		
		// getFirstLogin is read before setFirstLogin(false) below, so tracking still sees whether
		// this was the first login.
		TrackingFactory.getProvider().onLogin(UserInfoManager.getFirstLogin(this));

		UserInfoManager.setFirstLogin(this, false);
	    
		UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserIsLogged);
		
		if (obj != null)
		{
			UserInfoManager.setToken(obj.getAuthToken(), this);
			if (StringUtils.isOne(obj.getVoicemailStatus()))
			{  }
			
			UserInfoManager.setVoicemailStatus(this, obj.getVoicemailStatus());
			UserInfoManager.setDeviceId(this, obj.getDeviceId());
			UserInfoManager.setDeviceModel(this, obj.getDeviceModel());
		}
		else
		{
			if (StringUtils.isOne(UserInfoManager.getVoicemailStatus(this)))
			{ }
		}

		tabActivity = getCurrentActivity();
        if (tabActivity instanceof UserActiveCallback)
        {
			((UserActiveCallback)tabActivity).onUserBecameActive();              
        }
	    
	    onUserInfoSinceDate();
		getGreetings();
		
		// Only the first call does real work; later calls return -2, which matches no action
		// below.
		final int res = checkDeviceId();
		
		// When a contact import is forced, -1 or 0 opens the simple sync screen and 1 shows the
		// new-device alert. NewDeviceAlert is set in every case, so this block runs once per
		// process.
		if (!NewDeviceAlert && UserInfoManager.getForceImportContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this))) 
		{
			NewDeviceAlert = true;
			
			mTracking.onLaunchSync(true);
			
			if (res == -1 || res == 0)
			{
				showSimpleSyncActivity();
			}
			else if (res == 1)
			{
				MyApplication
				.showModelAlert(this,
						R.string.new_device_alert_title,
						R.string.new_device_alert_message,
						R.string.new_device_alert_ok,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								final Intent intent = new Intent(MainTabActivity.this,NewDeviceActivity.class);
								startActivity(intent);
							}
						});
			}
		}
		else if (!NewDeviceAlert && res > 0 )
		{
			NewDeviceAlert = true;
			MyApplication
			.showModelAlert(MainTabActivity.this,
					R.string.new_device_alert_title,
					R.string.new_device_alert_message,
					R.string.new_device_alert_ok,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int which) 
						{
							final Intent intent = new Intent(MainTabActivity.this,NewDeviceActivity.class);
							startActivity(intent);
						}
					});
		}

		Log.d(TAG,"onLoginSuccess");
	}


	/**
	 * Marks the user not logged, then maps the status string to a handler; any other status,
	 * including null, gets no further handling.
	 */
	@Override
	public void onLoginError(LoginJSON loginModel, String status) 
	{

			UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserIsNotLogged);
			
			if ("001".equals(status)) 
				onInvalidCredentials();
			else if ("005".equals(status)) 
				onPrepaid();
			else if ("003".equals(status))
				onConnectionError();
			else if ("002".equals(status)) onNotProvisionet();
			else if ("004".equals(status)) onPendingProvisioning(true);
			else if ("006".equals(status)) onPendingProvisioning(false);
	}
	
	/**
	 * Shows the prepaid error, then reuses the connection-error path to tell the current tab it is
	 * disconnected.
	 */
	private void onPrepaid()
	{
		MyApplication.showModalError(this,
				R.string.login_prepaid_title,
				R.string.login_prepaid_message,
				R.string.login_prepaid_accept);
		
		onConnectionError();
	}
	
	/**
	 * With a network, it opens TermsActivity and closes this screen; offline, it only shows a
	 * toast and stays.
	 */
	private void onNotProvisionet()
	{
		if (Utils.isNetworkReachable(this))
		{
			Intent intent =  new Intent(this, TermsActivity.class);
			startActivity(intent);
			finish();          	
		}
		else
		{
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * waiting is true for status "004" and false for "006". ActivateControllerWeb receives it as
	 * waiting_list, and this screen finishes.
	 */
	private void onPendingProvisioning(boolean waiting)
	{
		Intent intent =  new Intent(this, ActivateControllerWeb.class);
		intent.putExtra("waiting_list", waiting);
		startActivity(intent);
		finish(); 

	}
	
	/**
	 * Only resets the shared status to unknown; no dialog is shown and the current tab is not
	 * told.
	 */
	@Override
	public void onInvalidCredentials() 
	{
			UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserUnknown);
			Log.d(TAG, "onInvalidCredentials");
	}

	@Override
	public void onTimeOut() 
	{ 
			// This and onConnectionError both mark the user not logged and notify the current tab
			// if it implements UserActiveCallback.
			UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserIsNotLogged);
			Log.d(TAG, "onTimeOut");

			final Activity tabActivity = getCurrentActivity();
            if (tabActivity instanceof UserActiveCallback)
            {
            	((UserActiveCallback)tabActivity).onUserBecameDisconnected();              
            }
	}

	@Override
	public void onConnectionError()
	{
			UserInfo.getSharedInstance().setUserActiveStatus(UserLoginStatus.UserIsNotLogged);
			Log.d(TAG, "onConnectionError");

			final Activity tabActivity = getCurrentActivity();
            if (tabActivity instanceof UserActiveCallback)
            {
            	((UserActiveCallback)tabActivity).onUserBecameDisconnected();              
            }
	}

	////////////// TabChangedListener
	
	@Override
	public void onTabChanged(String tabId)
	{
		// Stops audio, tells the old tab it goes inactive, moves mCurrentActivityId, updates the
		// header and tells the new tab it becomes active. The order matters because
		// getCurrentActivity reads mCurrentActivityId.
		if (AudioUtils.isPlaying())
		{
			AudioUtils.stopPlaying();
		}
		
	    Activity tabActivity = getCurrentActivity();
	    if (tabActivity != null && tabActivity instanceof UserActiveCallback)
	    { ((UserActiveCallback)tabActivity).tabWillGoInactive();  }
	   
	    mCurrentActivityId = tabId;
	 
	    Activity nextActivity = getCurrentActivity();
	    
	    setHeaderTitle();
	    
	    if (nextActivity != null && nextActivity instanceof UserActiveCallback)
	    { ((UserActiveCallback)nextActivity).tabWillGoActive();  }
	    
	    // Every tab switch refreshes user info, which also refreshes the voicemail badge.
	    onUserInfoSinceDate();	 
	}
	
	/**
	 * Accepts either a bare JSON array or an object holding it under "array", and uses its first
	 * element. That element is stored in the user cache, and its device id, model and voicemail
	 * status go to preferences. Any exception sets the count to 0, which hides the badge.
	 */
	private void onReceiveUserInfo(BetterHttpResponse data)
	{
		if (mIniatialized)
		{
			int iNewVoice;
	        JSONTokener tokener;
   			Object value;
   			JSONArray array;
   			JSONObject responseObject;
	        
			try 
			{
	            tokener = new JSONTokener(data.getResponseBodyAsString());
	    		
	            value = tokener.nextValue();
	    		
	    		if (value instanceof JSONObject)
	    		{
	    			JSONObject object = (JSONObject) value;
	                array = object.getJSONArray("array");
	    		}
	    		else
	    		{
	    			array = (JSONArray) value;
	    		}
	    		
				responseObject = array.getJSONObject(0);
				
				final String newVoice = responseObject.getString("total_new_voice_messages");
				iNewVoice = Integer.valueOf(newVoice);
				
				mCached.setUserInfo(responseObject);
				mCached.saveCacheAsync(responseObject);

		        UserInfoManager.setDeviceId(this, responseObject.getString("device_id"));
		        UserInfoManager.setDeviceModel(this, responseObject.getString("device_model"));
		        UserInfoManager.setVoicemailStatus(this, responseObject.getString("voicemail_status"));
		        
			} 
			catch (Exception e) { iNewVoice = 0; }
			
			// For example, "3" shows 3 and "0" hides the badge; negative counts leave it
			// unchanged.
			if (iNewVoice >= 0) updateVoiceBadge(iNewVoice);
		}
	}
	
	// -2: already checked or failed, -1: no device registered, 0: same device, 1: different device
	private int checkDeviceId()
	{
		// Stays -2 if the check already ran or on any exception, for example a null telephony
		// device id.
		int result = -2;
		
		try
		{
		if (!mSynced)
		{
			mSynced = true;
		
			// Compares the device id saved from the server with this phone's telephony device id.
			final String deviceId = UserInfoManager.getDeviceId(this);
			final String local_deviceid;
		
			final TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			local_deviceid = mTelephonyManager.getDeviceId();
		
			if (local_deviceid.equals(deviceId)) 
			{
				// On the same device, a last-sync value above -1 binds and starts
				// CopyImportService on the application, not on this activity.
				if (UserInfoManager.getLastSyncUserContacts(MainTabActivity.this, UserInfoManager.retrieveUsernameFromPrefs(MainTabActivity.this)) > -1)
				{
					final Intent intent = new Intent(getApplicationContext(), CopyImportService.class);
					getApplication().bindService(intent, MyApplication.ServiceConn, Context.BIND_AUTO_CREATE);
					getApplication().startService(intent);
				}
				
				result = 0;
				
			}
			else if (StringUtils.isNullOrEmpty(deviceId) || "null".equalsIgnoreCase(deviceId)) 
			{
				result = -1;
			}
			else
			{
				// On a different device, a last-sync value of -1 or above 0 gives 1; a value of 0
				// or below -1 leaves -2.
				if (UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(MainTabActivity.this)) == -1)
				{
					result = 1;
				}
				else if (UserInfoManager.getLastSyncUserContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this)) > 0)
				{
					result = 1;
				}
				
			}	
		}
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "onActivityResult: reqCode=" + requestCode + " resultCode=" + resultCode);

		// Dispatches on resultCode only. 0 does nothing; 100 logs out, removes data and opens
		// LoginController with from=config; any other code goes to the current tab's
		// onActivityBack.
		switch (resultCode)
		{
		case 0:
			break;
		case 100:
			((MyApplication)getApplication()).logoutAndRemoveData();
			unregisterReceiver(mExitReceiver);
			finish();
			Intent i = new Intent(this, LoginController.class);
			i.putExtra("from", "config");
			
			startActivity(i);
			break;

		default:
			final Activity nextActivity = mLocalActivity.getActivity(mCurrentActivityId);
			((UserActiveCallback)nextActivity).onActivityBack(resultCode, data);
			break;
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag)
	{
		// Routes responses by request tag: 30 to user info, 41 to greetings and 70 to config;
		// other tags are ignored.
		switch (tag)
		{
			case 30:
				onReceiveUserInfo(data);
				break;
				
			case 41:
				onReceiveGreetingList(data);
				break;
				
			case 70:
				onReceiveConfig(data);
				break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag)
	{
        // A 401 or 403 while the user is marked logged calls MyApplication.showLogin; other codes,
        // and these codes in any other login state, are ignored.
        if (data.getStatusCode() == 401 && UserInfo.getSharedInstance().getUserActiveStatus() == UserLoginStatus.UserIsLogged)
          {
        	MyApplication.showLogin(this);
          }
        else if (data.getStatusCode() == 403 && UserInfo.getSharedInstance().getUserActiveStatus() == UserLoginStatus.UserIsLogged)
          {
          	MyApplication.showLogin(this);
          }
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
	}

	@Override
	public void notifyNoConnection(int tag) {
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{ }

	@Override
	public void onSensorChanged(SensorEvent event) 
	{ }
	
	/**
	 * Pauses the current tab's player if the tab implements HelpActivityCallback, then opens
	 * HiConfigActivity for a result, which onActivityResult handles.
	 */
	private void onClickSettings() {
		Activity tabActivity = getCurrentActivity();

		if (tabActivity != null
				&& tabActivity instanceof HelpActivityCallback) {
			HelpActivityCallback callback = (HelpActivityCallback) tabActivity;
			callback.doPausePlayer();
		}
		Intent configIntent = new Intent(this, HiConfigActivity.class);
		startActivityForResult(configIntent, 0);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			onClickSettings();
			return true;
		}

		return false;
	}
	
	@Override
	protected void onResume()
	{
		// Forwards the resume to the current tab through onResumeMainTab, after the superclass
		// call.
		super.onResume();
		
		final Activity tabActivity = getCurrentActivity();
        if (tabActivity != null && tabActivity instanceof UserActiveCallback)
        {
			((UserActiveCallback)tabActivity).onResumeMainTab();
        }
	}
	
	@Override
	protected void onPause()
	{ 
		// Forwards the pause to the current tab through onPauseMainTab, after the superclass call.
		super.onPause();
		
		final Activity tabActivity = getCurrentActivity();
        if (tabActivity != null && tabActivity instanceof UserActiveCallback)
        {
			((UserActiveCallback)tabActivity).onPauseMainTab();
        }
	}
	
	@Override
	protected void onDestroy()
	{
		// The tab activities end with this screen.
		mLocalActivity.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
	
	private void onClickHelp()
	{
		// Help is delegated to the current tab's onActivityHelp.
		final HelpActivityCallback activity = (HelpActivityCallback) mLocalActivity.getActivity(mCurrentActivityId);
		activity.onActivityHelp();
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the help and settings buttons are registered with this listener, in onCreate.
		switch (v.getId())
		{
		case R.id.help_btn:
			onClickHelp();
			break;
			
		case R.id.settings_btn:
			onClickSettings();
			break;
			
		default:
			break;
		}
	}


}
