/*
 * Implements the settings screen: the app version, two server-backed switches (voice-to-email and
 * extended absence greeting), links to other screens, and logout. onCreate injects the views,
 * wires the click handlers and shows any cached user info. onResume then asks the user provider
 * for fresh info. Replies arrive through the NotifiedHttpRequest callbacks, which dispatch on tag
 * 30 for user info and tag 39 for the switch update. The parsing methods fill the state fields,
 * and bindUserInfo copies them into the widgets with the checked-change listeners detached, so
 * redrawing never sends a new update.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.TutoActivity;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HiConfigActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NotifiedHttpRequest {

	@SuppressWarnings("unused")
	private static final String TAG = "HiConfigActivity";

	/**
	 * Every field marked with InjectView is filled by the Injector call in onCreate, so none of
	 * them may be used before that call.
	 */
	@InjectView(R.id.backButton) private View mBackBtn;
	@InjectView(R.id.config_advance_btn) private Button mAdvanceConfBtn;
	@InjectView(R.id.config_feedback_btn) private Button mFeedBackBtn;
	@InjectView(R.id.config_pwd_btn) private Button mPwdBtn;
	@InjectView(R.id.voice_to_email_btn) private ToggleButton mVoiceToEmailBtn;
	@InjectView(R.id.config_version) private TextView mVersion;
	@InjectView(R.id.config_tutorial_btn) private Button mTutoBtn;
	@InjectView(R.id.hi_config_logout) private Button mLogout;
	@InjectView(R.id.voice_to_email_title) private TextView mVoicemailTitleText;
	@InjectView(R.id.extended_title) private TextView mExtendedTitle;
	private BroadcastReceiver mExitReceiver;
	@InjectView(R.id.voice_to_email_desc) private TextView mToEmail;
	@InjectView(R.id.extended_btn) private ToggleButton mExtendedBtn;
	@InjectView(R.id.btn1) private Button mNoticeBtn;
	@InjectView(R.id.box1) private View mVoiceToEmailView;
	@InjectView(R.id.box3) private View mExtendedView;
	
	/**
	 * These hold the last state the server reported. The toggles can briefly differ from them
	 * while an update is pending, and bindUserInfo uses these values to put the toggles back.
	 */
	private boolean mVoicemailStatus = false;
	private boolean mVoiceToEmailState = false;
	private boolean mExtendedState = false;
	private String mEmail;
	
	/**
	 * Holds the single saving dialog, so onSaving can tell whether one is already on screen.
	 */
	private Dialog mLoadingDialog;
	private UserProvider mUserProvider;
	private TrackingProvider mTrackProvider;
	private CachedUserProvider mCached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hi_config);
		
		// Must run after setContentView and before any listener is set, because it fills the view
		// fields from the inflated layout.
		Injector.get(this).inject();

		mUserProvider = UserFactory.getFactory();

		// set onClick Listener
		mTutoBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mFeedBackBtn.setOnClickListener(this);
		mPwdBtn.setOnClickListener(this);
		mAdvanceConfBtn.setOnClickListener(this);
		mVoiceToEmailView.setOnClickListener(this);
		mExtendedView.setOnClickListener(this);

		MyApplication app = (MyApplication) getApplication();
		String version = getString(R.string.config_version);
		// Fills the "{0}" placeholder in the version string with the application's version.
		version = version.replace("{0}", app.getVersion());
		mVersion.setText(version);
		
		setTitle();
		
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewSettings();

		// Loads the cache and draws any stored user info first, so the switches show a value
		// before the request made in onResume returns.
		mCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		mCached.loadCache();
		if (mCached.getUserInfo() != null){
			onReceiveUserInfo(mCached.getUserInfo());
		}
		
		// Closes the screen when an "EXIT_ACTION" broadcast carries an int extra "value" of 1000.
		// A missing extra reads as 0 and is ignored.
		mExitReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				int value = intent.getIntExtra("value", 0);
				if (1000 == value){
					// The receiver is unregistered here, before finish. The unregister in
					// onDestroy then throws and is caught.
					unregisterReceiver(mExitReceiver);
					finish();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter("EXIT_ACTION");
		registerReceiver(mExitReceiver, filter);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs each time the screen comes to the front, including on return from a child screen,
		// so changes made elsewhere show up. The reply goes to notifySuccess with tag 30.
		mUserProvider.userInfoSinceDate("0", this);
	}
	
	@Override
	protected void onDestroy() {
		// The receiver may already be unregistered by a path that finished this activity.
		try {
			unregisterReceiver(mExitReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered
		}
		super.onDestroy();
	}
	
	private void setTitle(){
		TextView title = (TextView) findViewById(R.id.headerText);
		title.setText(R.string.settings_title);
	}

	/**
	 * Sends both switch values in one request because the provider updates them together. Only the
	 * voice-to-email change is tracked. When offline, the toggle is flipped back and a toast is
	 * shown, and nothing is sent.
	 */
	private void onClickVoiceToEmail() {
		if (Utils.isNetworkReachable(this)){
			onSaving(true);
			// Reads the toggles after they have already moved, so the request carries the new
			// positions.
			String voice_to_email = StringUtils
					.boolToNumberString(mVoiceToEmailBtn.isChecked());
			String extended = StringUtils
					.boolToNumberString(mExtendedBtn.isChecked());
			mTrackProvider.onEnableEmailVoicemail(mVoiceToEmailBtn.isChecked());
			mUserProvider.updateVoiceEmailAndExtended(voice_to_email, extended, this);
		} else {
			mVoiceToEmailBtn.setChecked((mVoiceToEmailBtn.isChecked())? false : true);
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same request as onClickVoiceToEmail, sent when the extended switch changes. No tracking
	 * event is recorded for it.
	 */
	private void onClickExtended() {
		if (Utils.isNetworkReachable(this)){
			onSaving(true);
			String voice_to_email = StringUtils
					.boolToNumberString(mVoiceToEmailBtn.isChecked());
			String extended = StringUtils
					.boolToNumberString(mExtendedBtn.isChecked());
			mUserProvider.updateVoiceEmailAndExtended(voice_to_email, extended, this);
		} else {
			mExtendedBtn.setChecked((mExtendedBtn.isChecked())? false : true);
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onClickLogout(){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(true);
		alertbox.setMessage(R.string.logout_dlg_text);
		// On Yes, the receiver is unregistered and the activity finishes with the logout result
		// code for the caller to act on. No does nothing further.
		alertbox.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						unregisterReceiver(mExitReceiver);
						// result code for logout
						setResult(100);
						finish();
					}
				});
		alertbox.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertbox.show();
	}

	private void onClickBackButton(){
		// Unregisters before finishing so that onDestroy's second unregister is the one that fails
		// and gets caught.
		unregisterReceiver(mExitReceiver);
		finish();
	}
	
	private void onClickAdvanceConfig(){
		Intent i = new Intent(this, AdvancedConfigActivity.class);
		// Request code 0. No onActivityResult is defined here, so the result is not read, but
		// onResume refreshes the user info on return.
		startActivityForResult(i, 0);
	}
	
	private void onClickTutorial(){
		mTrackProvider.onViewSettingsHelp();
		Intent i = new Intent(this, TutoActivity.class);
		startActivity(i);
	}

	/**
	 * The feedback button opens ChangeEmailActivity.
	 */
	private void onClickFeedBack(){
		Intent i = new Intent(this, ChangeEmailActivity.class);
		startActivity(i);
	}

	private void onClickPassword(){
		Intent i = new Intent(this, ChangePwdActivity.class);
		startActivity(i);
	}
	
	// OnClickListener
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.box1:
			// A row tap flips the toggle with its listener removed, then calls the handler once
			// directly. Leaving the listener attached would make onCheckedChanged send a second
			// identical request.
			mVoiceToEmailBtn.setOnCheckedChangeListener(null);
			mVoiceToEmailBtn.setChecked((!mVoiceToEmailBtn.isChecked())? true : false );
			mVoiceToEmailBtn.setOnCheckedChangeListener(this);
			onClickVoiceToEmail();
			break;
			
		case R.id.backButton:
			onClickBackButton();
			break;

		case R.id.box3:
			// Same pattern as the voice-to-email row, for the extended greeting row.
			mExtendedBtn.setOnCheckedChangeListener(null);
			mExtendedBtn.setChecked((!mExtendedBtn.isChecked())? true : false );
			mExtendedBtn.setOnCheckedChangeListener(this);
			onClickExtended();
			break;
			
		case R.id.config_pwd_btn:
			onClickPassword();
			break;
			
		case R.id.config_feedback_btn:
			onClickFeedBack();
			break;
			
		case R.id.config_advance_btn:
			onClickAdvanceConfig();
			break;
			
		case R.id.config_tutorial_btn:
			onClickTutorial();
			break;
			
		case R.id.hi_config_logout:
			onClickLogout();
			break;
		}

	}

	// OnCheckedChangeListener

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reached when the toggle itself is tapped rather than its row. It only fires while
		// bindUserInfo has the listeners attached.
		switch (buttonView.getId()) {
		case R.id.voice_to_email_btn:
			onClickVoiceToEmail();
			break;

		case R.id.extended_btn:
			onClickExtended();
			break;
		}

	}
	
	private void onSavingError(){
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error,
				Toast.LENGTH_SHORT);
		alert.show();
	}

	/**
	 * With saving true, a new indeterminate, non-cancelable dialog opens only if none is showing.
	 * Every other call made while a dialog exists dismisses it, including saving true while one is
	 * already showing.
	 */
	private void onSaving(boolean saving) {

		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "",
					getString(R.string.saving), true, false);
			
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}

	}
	
	/**
	 * A non-null reply means the update was accepted, so the current toggle positions become the
	 * stored state. On null, the stored state is unchanged and bindUserInfo reverts the toggles.
	 * For example, voice-to-email stored false, a tap checks it, the request fails, and the toggle
	 * is redrawn unchecked.
	 */
	private void onReceiveVoiceToEmailExtendedUpdate(BetterHttpResponse data){
		if (data != null){
			onSaving(false);
			mVoiceToEmailState = mVoiceToEmailBtn.isChecked();
			mExtendedState = mExtendedBtn.isChecked();
			bindUserInfo();
		} else {
			bindUserInfo();
			onSavingError();
		}
	}
	
	/**
	 * Binds the reply through the String overload, then parses it a second time to cache its first
	 * element. Any parse error is printed and swallowed, and the cache is then left as it was.
	 */
	private void onReceiveUserInfo(BetterHttpResponse data){
		try {
			if (data != null){
				String stringResp = data.getResponseBodyAsString();
				
				onReceiveUserInfo(stringResp);
				
				JSONTokener tokener = new JSONTokener(stringResp);
				Object value = tokener.nextValue();
				JSONArray array;
				// The body may be either an object holding the list under "array" or a bare JSON
				// array. Both shapes use element 0.
				if (value instanceof JSONObject){
					JSONObject object = (JSONObject) value;
					array = object.getJSONArray("array");
				} else {
					array = (JSONArray) value;
				}

				mCached.saveCacheAsync(array.getJSONObject(0));
			} 
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null or empty string does nothing, which leaves the cached or previously shown values on
	 * screen after a failed request.
	 */
	private void onReceiveUserInfo(String data){
		boolean empty = StringUtils.isNullOrEmpty(data);
		try {
			if (!empty){

				JSONTokener tokener = new JSONTokener(data);
				Object value = tokener.nextValue();
				JSONArray array;
				if (value instanceof JSONObject){
					JSONObject object = (JSONObject) value;
					array = object.getJSONArray("array");
				} else {
					array = (JSONArray) value;
				}

				JSONObject responseObject = array.getJSONObject(0);
				
				onReceiveUserInfo(responseObject);
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * "voicemail_status" is optional and treated as off when absent. The other three keys are read
	 * with getString, which throws if a key is missing. In that case binding is skipped, and
	 * mVoicemailStatus may already have been updated.
	 */
	private void onReceiveUserInfo(JSONObject responseObject){
		try {
			String voicemailStatus = "0";
			if (responseObject.has("voicemail_status")){
				voicemailStatus = responseObject.getString("voicemail_status");
			}
			mVoicemailStatus = StringUtils.isOne(voicemailStatus);
			
			String to_email = responseObject.getString("voice_to_email");
			String extended = responseObject.getString("extended_absence_greeting");
			
			mEmail = responseObject.getString("email");
			
			mVoiceToEmailState = StringUtils.isOne(to_email);
			mExtendedState = StringUtils.isOne(extended);
			
			bindUserInfo();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both checked-change listeners are removed first so that setChecked below does not trigger
	 * update requests.
	 */
	private void bindUserInfo(){
	
		mVoiceToEmailBtn.setOnCheckedChangeListener(null);
		mExtendedBtn.setOnCheckedChangeListener(null);	
		
		// Extended greeting and voice-to-email are exclusive: while extended is on, the
		// voice-to-email toggle and its row are disabled and mNoticeBtn explains why.
		if (mVoicemailStatus){
			// When voicemail is on, voice-to-email can be changed only while the extended greeting
			// is off. The extended switch itself stays enabled.
			mVoiceToEmailBtn.setEnabled(!mExtendedState);
			mVoiceToEmailView.setClickable(!mExtendedState);

			if (mExtendedState){
				mVoicemailTitleText.setTextColor( getResources().getColor(R.color.hi_gray));
				mExtendedTitle.setTextColor( getResources().getColor(R.color.hi_cell_dark_text));
				mNoticeBtn.setText(R.string.config_extended_enabled);
				mNoticeBtn.setVisibility(View.VISIBLE);
			}
			else {
				mVoicemailTitleText.setTextColor( getResources().getColor(R.color.hi_cell_dark_text));
				mExtendedTitle.setTextColor( getResources().getColor(R.color.hi_cell_dark_text));
				mNoticeBtn.setVisibility(View.GONE);
			}		

			mVoiceToEmailBtn.setChecked(mVoiceToEmailState);
			mExtendedBtn.setChecked(mExtendedState);

			mExtendedBtn.setEnabled(true);
			mExtendedView.setClickable(true);
			
			mVoiceToEmailBtn.setOnCheckedChangeListener(this);
			mExtendedBtn.setOnCheckedChangeListener(this);
		
		} else {
			// With voicemail off, both switches show their stored values but are disabled and
			// their rows unclickable. The listeners stay detached in this branch.
			mNoticeBtn.setText(R.string.config_voicemail_disabled);
			mNoticeBtn.setVisibility(View.VISIBLE);
			
			mVoicemailTitleText.setTextColor( getResources().getColor(R.color.hi_gray));
			mExtendedTitle.setTextColor( getResources().getColor(R.color.hi_gray));

			mVoiceToEmailBtn.setChecked(mVoiceToEmailState);
			
			mVoiceToEmailBtn.setEnabled(false);
			mVoiceToEmailView.setClickable(false);

			mExtendedBtn.setChecked(mExtendedState);
			mExtendedBtn.setEnabled(false);
			mExtendedView.setClickable(false);
		}
		
		mVoicemailTitleText.invalidate();
		mExtendedTitle.invalidate();
		
		// Fills "{0}" with the user's email, or with " ... " while no email is known.
		String s = getString(R.string.config_toemail_message);
		if(!StringUtils.isNullOrEmpty(mEmail))
			s = s.replace("{0}", mEmail);
		else
			s = s.replace("{0}", " ... ");
		
		mToEmail.setText(s);
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Tags other than 30 and 39 are ignored.
		switch (tag) {
		case 30:
			onReceiveUserInfo(data);
			break;

		case 39:
			onReceiveVoiceToEmailExtendedUpdate(data);
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// A 401 or 403 status closes any saving dialog and sends the user to login, whatever the
		// tag. Every other error goes to the same handlers used for a null reply.
		if (data.getStatusCode() == 403 || 
			data.getStatusCode() == 401){
			onSaving(false);
			MyApplication.showLogin(this);
		} else {
			switch (tag) {
			case 30:
				onReceiveUserInfo((String) null);
				break;
	
			case 39:
				onReceiveVoiceToEmailExtendedUpdate(null);
				break;
			}
		}
	}

	/**
	 * With no connection, tag 30 keeps the current display and tag 39 reverts the toggles and
	 * shows the error toast.
	 */
	@Override
	public void notifyNoConnection(int tag) {
		switch (tag) {
		case 30:
			onReceiveUserInfo((String) null);
			break;

		case 39:
			onReceiveVoiceToEmailExtendedUpdate(null);
			break;
		}
	}

	/**
	 * A failure to connect is handled the same way as having no connection.
	 */
	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		switch (tag) {
		case 30:
			onReceiveUserInfo((String) null);
			break;

		case 39:
			onReceiveVoiceToEmailExtendedUpdate(null);
			break;
		}
	}
	

}
