/*
 * Hosts three tab activities (voicemails, greetings, contacts) in a TabHost run by a
 * LocalActivityManager, and shows the current tab's title in a shared header. On the first window
 * focus it either starts a silent login with stored credentials or calls onLoginSuccess directly.
 * onLoginSuccess marks the shared UserInfo as logged, tells the visible tab, and requests user
 * info with this activity as listener. That reply comes back through notifySuccess, and its
 * new-voicemail count drives the badge on the first tab. mCurrentActivityId names the tab whose
 * activity gets login, disconnect, tab-switch and activity-result callbacks, so it must change
 * before the header or those callbacks read it.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norrario.actionbar.FragmentActionBarActivity;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpLoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.CacheUtils;
import com.norrario.framework.widgets.BadgeView;
import com.norrario.framework.wsl.model.UserInfo;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTabFragment extends FragmentActionBarActivity 
	implements NotifiedHttpLoginRequest, 
	TabHost.OnTabChangeListener,
	NotifiedHttpRequest,
	SensorEventListener{

	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
	private TabHost mTabHost;
	private TextView mHeaderText;
	
	private LoginRequest mRequest;

    private GoogleAnalyticsTracker mTracker;

	/**
	 * Owns the embedded tab activities; it is created in onCreate and receives the create and
	 * destroy dispatches, so the tab activities live as long as this screen.
	 */
	private LocalActivityManager mLocalActivity;
	
	/**
	 * Tag of the visible tab, which is also the id under which the LocalActivityManager keeps that
	 * tab's activity; it starts as the voicemail tab's tag and is replaced in onTabChanged.
	 */
	private String mCurrentActivityId;
	
	/**
	 * One badge view per tab indicator, in tab order, so index 0 is the voicemail tab.
	 */
	private List<BadgeView> badges;
	
	private SensorManager mSensorManager;
	private Sensor mProximity;	 
	
	private UserProvider mUserProvider;
	/**
	 * The same user factory in its cached HTTP form, used here only to store the latest user-info
	 * object.
	 */
	private CachedUserProvider mCached;

	/**
	 * Guards the one-time login and badge setup in onWindowFocusChanged, which runs on every focus
	 * change.
	 */
	private boolean mIniatialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabs_screen);
				
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.startNewSession("UA-XXXXXXXX-X", 20, this);

		// The per-user cache, keyed by the id saved in preferences, is created before any cached
		// provider loads or saves.
		CacheUtils.createUserCache(this, UserInfoManager.retrieveIdFromPrefs(this));
		
		
		CachedContactsProvider prov = (CachedContactsProvider) 
				ContactsFactory.getFactory(Provider.HTTP_CACHED);
		// Starts loading the cached contacts in the background instead of blocking onCreate.
		prov.loadCacheAsync();
				
		mUserProvider = UserFactory.getFactory();
		mCached = (CachedUserProvider) 
				UserFactory.getFactory(Provider.HTTP_CACHED);
		
		badges = new ArrayList<BadgeView>();
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// Passing false as singleMode lets the manager keep several tab activities running at
		// once.
		mLocalActivity = new LocalActivityManager(this, false);
		// Passing the saved state lets the embedded activities restore theirs.
		mLocalActivity.dispatchCreate(savedInstanceState);
		
		// Setting up with the manager lets each tab take an Intent as content and start it as an
		// embedded activity.
		mTabHost.setup(mLocalActivity);
		TabHost.TabSpec secondTabSpec = mTabHost.newTabSpec("secondTabSpec");
		TabHost.TabSpec tercerTabSpec = mTabHost.newTabSpec("tercerTabSpec");
		TabHost.TabSpec fourTabSpec = mTabHost.newTabSpec("fourTabSpec");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View indicator;
		
		// The indicator takes layout params from the tab widget but is not attached yet (false);
		// addTab attaches it.
		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView)indicator.findViewById(android.R.id.title)).setText(getString(R.string.voicemail_title));
		((ImageView)indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_voicemails);
		secondTabSpec.setIndicator(indicator);
		secondTabSpec.setContent(new Intent(this, VoicemailCursorController.class));
		
		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView)indicator.findViewById(android.R.id.title)).setText(getString(R.string.greetings_title));
		((ImageView)indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_greetings);

		tercerTabSpec.setIndicator(indicator);
		tercerTabSpec.setContent(new Intent(this, GreetingCursorController.class));
	 		
		indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView)indicator.findViewById(android.R.id.title)).setText(getString(R.string.contacts_title));
		((ImageView)indicator.findViewById(android.R.id.icon)).setImageResource(R.drawable.ic_contacts);

		fourTabSpec.setIndicator(indicator);
		fourTabSpec.setContent(new Intent(this, OldContactsActivity.class));

		// Hide the tab strip, via the hidden API or, failing that, its private fields
		TabWidget tw = mTabHost.getTabWidget();
		// getDeclaredMethod searches only the widget's own class, so any failure here, such as a
		// missing method, falls through to the field-based path.
		try {
			Method setStripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", new Class[] { Boolean.TYPE });
			setStripEnabled.invoke(tw, true);
			Method setRightStripDrawable = tw.getClass().getDeclaredMethod("setRightStripDrawable", new Class[] { Integer.TYPE });
			setRightStripDrawable.invoke(tw, R.drawable.empty_pixel);
			Method setLeftStripDrawable = tw.getClass().getDeclaredMethod("setLeftStripDrawable", new Class[] { Integer.TYPE });
			setLeftStripDrawable.invoke(tw, R.drawable.empty_pixel);
		} catch (Exception e) {
			try {
				// When the methods are absent, both bottom strip fields are made accessible and
				// set directly to the empty pixel drawable, with the same effect.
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

		
		// The order of addTab fixes the badge indices: 0 voicemail, 1 greetings, 2 contacts.
		mTabHost.addTab(secondTabSpec);
		mTabHost.addTab(tercerTabSpec);
		mTabHost.addTab(fourTabSpec);
				
		// The first tab added becomes current, so its tag seeds the id read by setHeaderTitle and
		// the tab callbacks.
		mCurrentActivityId = secondTabSpec.getTag();
		
		mTabHost.setOnTabChangedListener(this);
		
		mHeaderText = (TextView) findViewById(R.id.headerText);
		
		// This relies on the first tab's activity, which is running once addTab has made that tab
		// current.
		setHeaderTitle();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs only on the first focus change after creation; later focus changes skip this block.
		if (!mIniatialized) {

			String action = getIntent().getAction();

			// With the silent-login action, the request reports back through this activity's login
			// callbacks. Any other launch counts as already logged in.
			if ("com.norrario.framerowk.actions.silent_login".equals(action)) {

				mRequest = new LoginRequest(this, this);

				mRequest.run(
						UserInfoManager.retrieveUsernameFromPrefs(this),
						UserInfoManager.retrievePasswordFromPrefs(this));
				
			} else {
				
				onLoginSuccess(null);
				
			}

			initBadges();

			// Opens the contact import screen when the forced-import preference is set for the
			// stored username.
			if (UserInfoManager.getForceImportContacts(this, UserInfoManager.retrieveUsernameFromPrefs(this))) {
				startActivity(new Intent(this, ImportAccount.class));
			}

			mIniatialized = true;
			
		}
	}
	
	private void setHeaderTitle() {
		
		// The title comes from the activity that runs the current tab.
		Activity act = (Activity) mLocalActivity.getActivity(mCurrentActivityId);
		
		if (mHeaderText != null)
			mHeaderText.setText(act.getTitle());
		
	}
	
	/**
	 * Looks up each tab indicator's R.id.badge view in turn, so each list index matches its tab
	 * index.
	 */
	private void initBadges() {
		for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
			
			BadgeView tv = (BadgeView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.badge);
			badges.add(tv);
			
		}
	}
	
	/**
	 * Lowers the voicemail badge by one from its shown count; for example, 1 becomes 0 and the
	 * badge goes GONE.
	 */
	public void decreaseVoiceBadge() {
		updateBadgeAt(0, badges.get(0).getBadgeCount()-1);
	}
	
	public void updateVoiceBadge(int newValue) {
		System.out.println("updateVoiceBadge: " + newValue);
		updateBadgeAt(0, newValue);
	}
	
	/**
	 * runOnUiThread lets any thread call this. A value of 0 hides the badge at that position, and
	 * any other value shows it with that number.
	 */
	private void updateBadgeAt(final int position, final int newValue) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if (newValue == 0)
					badges.get(position).setVisibility(View.GONE);
				else {
					badges.get(position).setVisibility(View.VISIBLE);
					badges.get(position).setNewValue(newValue);
				}
			}
		};
		
		runOnUiThread(r);
		
	}
	
	public void onUserInfoSinceDate() {
		// Uses "0" as the since-date. Replies arrive through this activity's NotifiedHttpRequest
		// methods.
		mUserProvider.userInfoSinceDate("0", this);
	}
	
	private Activity getCurrentActivity() {
		return mLocalActivity.getActivity(mCurrentActivityId);
	}
	
	@Override
	public void onLoginSuccess(LoginJSON obj) {
		
		// The shared status is set before the visible tab is told, so the tab sees the logged
		// state.
		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserIsLogged);

		Activity tabActivity = getCurrentActivity();
		if (tabActivity instanceof UserActiveCallback)
			((UserActiveCallback)tabActivity).onUserBecameActive();
		
		// Refreshes user info, which updates the voicemail badge once the reply arrives.
		mUserProvider.userInfoSinceDate("0", this);
		
		System.out.println("onLoginSuccess");
	}

	@Override
	public void onInvalidCredentials() {
		
		// Only the status changes here; unlike a timeout or connection error, the visible tab is
		// not told.
		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserUnknown);
		
		System.out.println("onInvalidCredentials");
		
	}

	@Override
	public void onTimeOut() {

		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserIsNotLogged);
		
		System.out.println("onTimeOut");
		
		Activity tabActivity = getCurrentActivity();
		if (tabActivity instanceof UserActiveCallback)
			((UserActiveCallback)tabActivity).onUserBecameDisconnected();
		
	}

	@Override
	public void onConnectionError() {
		
		UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserIsNotLogged);
		
		System.out.println("onConnectionError");

		Activity tabActivity = getCurrentActivity();
		if (tabActivity instanceof UserActiveCallback)
			((UserActiveCallback)tabActivity).onUserBecameDisconnected();

	}

	@Override
    public void onTabChanged(String tabId) {
		
		// Any audio that is playing stops on every tab switch.
		if (AudioUtils.isPlaying())
			AudioUtils.stopPlaying();
		
		// The outgoing tab is looked up before mCurrentActivityId changes and is told first. The
		// incoming tab is told after the header shows its title.
		Activity tabActivity = getCurrentActivity();
		if (tabActivity != null && tabActivity instanceof UserActiveCallback)
			((UserActiveCallback)tabActivity).tabWillGoInactive();
		
		mCurrentActivityId = tabId;
		
		 Activity nextActivity = getCurrentActivity();
		
		 setHeaderTitle();
		
		if (nextActivity != null && nextActivity instanceof UserActiveCallback)
			((UserActiveCallback)nextActivity).tabWillGoActive();
		
		// Each switch refreshes user info and, through it, the voicemail badge.
		onUserInfoSinceDate();
		
    }

	/**
	 * Expects a JSON array whose first object holds total_new_voice_messages as a string; for
	 * example, [{"total_new_voice_messages":"3"}] gives 3 and caches that object. Any failure,
	 * such as an empty array, a missing key or a non-number, gives 0 and hides the badge. Caching
	 * is skipped in that case because it comes after the parse.
	 */
	private void onReceiveUserInfo(BetterHttpResponse data) {

		int iNewVoice;
		try {

			String stringResp = data.getResponseBodyAsString();

			JSONArray lResponse = new JSONArray(stringResp);

			JSONObject responseObject = lResponse.getJSONObject(0);

			String newVoice = responseObject.getString("total_new_voice_messages"); 

			iNewVoice = Integer.valueOf(newVoice);
			
			mCached.saveCacheAsync(responseObject);

		} catch (Exception e) {
			iNewVoice = 0;
		}

		updateVoiceBadge(iNewVoice);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		System.out.println("MainTabActivity.onActivityResult: reqCode=" + requestCode + " resultCode=" + resultCode);
				
		// Switches on the result code, not the request code. 0 does nothing; 100 logs out, removes
		// data and opens the login screen marked as coming from config. Any other code goes to the
		// current tab's onActivityBack.
		switch (resultCode) {
		case 0:
			
			break;
		case 100:
			((MyApplication)getApplication()).logoutAndRemoveData();
			// Finishing first keeps this screen from staying under the login screen.
			this.finish();
			Intent i = new Intent(this, LoginController.class); 
			i.putExtra("from", "config");
			startActivity(i);
			break;
		default: 
			
			Activity nextActivity = mLocalActivity.getActivity(mCurrentActivityId);
			((UserActiveCallback)nextActivity).onActivityBack(resultCode, data);
			break;
		}
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Only tag 30 is acted on, as a user-info reply; every other tag is ignored.
		switch (tag) {
		case 30:
			onReceiveUserInfo(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
	}

	@Override
	public void notifyNoConnection(int tag) {
		
	}	

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		
		
	}

	/**
	 * Proximity events are registered for in onResume, but nothing is done with them here.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	               
	}   
	  
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}      
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retValue = false;
		
		switch(item.getItemId()) {
		case R.id.menu_settings:
			Intent configIntent = new Intent(this, HiConfigActivity.class);
			// The request code is 0; onActivityResult acts on the settings screen's result code
			// instead.
			startActivityForResult(configIntent, 0);
		    retValue = true;
		    break;
		}
		
		return retValue;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();

    	// The listener is registered on each resume and removed in onPause, so it listens only
    	// while this screen is in front.
    	mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
    	mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	// The tab activities end with this screen.
    	mLocalActivity.dispatchDestroy(isFinishing());
    	super.onDestroy();
    	
    }	
    
	/**
	 * A login error with a status leaves the user status and the tabs unchanged.
	 */
	@Override
	public void onLoginError(LoginJSON loginModel, String status) {
		
	}
	
}
