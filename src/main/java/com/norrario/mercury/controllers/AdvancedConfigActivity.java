/*
 * Shows and changes account settings: voicemail on or off, applying the default greeting to all,
 * account import or restore, and account deactivation. onCreate binds the views by injection and
 * shows user info from the local cache at once, and onResume asks the user provider for fresh
 * info. Replies and failures from every request come back through the NotifiedHttpRequest
 * callbacks, which dispatch on the request tag. Voicemail state lives in two flags that only
 * parsed user info sets and that bindUserInfo renders. Network actions confirm in a dialog first,
 * and onSaving shows a blocking progress dialog until a callback dismisses it.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norrario.common.TelephonyHelper;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.LoginFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.LoginProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdvancedConfigActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {

	@InjectView(R.id.backButton)
	private View mBackBtn;
	@InjectView(R.id.box1)
	private View mVoicemailView;
	@InjectView(R.id.voicemail_onoff_btn)
	private ToggleButton toggleVoicemail;
	@InjectView(R.id.text1)
	private TextView mVoicemailTitle;
	@InjectView(R.id.desc1)
	private TextView mVoicemailStatusText;
	@InjectView(R.id.default_greetingBtn)
	private Button mSetDefGreetBtn;
	@InjectView(R.id.hi_config_ususcribe)
	private Button mUnsuscribeBtn;
	@InjectView(R.id.btn1)
	private Button mNoticeBtn;
	@InjectView(R.id.config_advance_account)
	private Button mAccountSetup;
	/**
	 * Progress dialog shown while a request runs; onSaving replaces it with a new one or dismisses
	 * it.
	 */
	private Dialog mLoadingDialog;

	/**
	 * Item ids for the account context menu, matched again in onContextItemSelected.
	 */
	private static final int CMNU_CHANGE = 0;
	private static final int CMNU_RESTORE = 1;
	public static final int DEACTIVATE = 5;

	private UserProvider mUserProvider;
	private LoginProvider mLoginProvider;
	/**
	 * Last known voicemail and extended-absence flags, set only by onReceiveUserInfo(JSONObject)
	 * and read by bindUserInfo and the voicemail dialogs.
	 */
	private boolean mVoicemailStatus;
	private boolean mExtendedState;
	private TrackingProvider mTrackProvider;
	/**
	 * Caching user provider: it supplies the user info shown before the network reply, and each
	 * reply's first record is saved to it.
	 */
	private CachedUserProvider mCached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hi_config_account);
		Injector.get(this).inject();

		mBackBtn.setOnClickListener(this);
		mSetDefGreetBtn.setOnClickListener(this);
		mUnsuscribeBtn.setOnClickListener(this);
		mLoadingDialog = new ProgressDialog(this);

		toggleVoicemail.setOnClickListener(this);
		mVoicemailView.setOnClickListener(this);
		mAccountSetup.setOnClickListener(this);
		// A long press on the account button opens the import/restore menu, while a short tap goes
		// straight to the change-account flow.
		registerForContextMenu(mAccountSetup);

		setTitle();

		mLoginProvider = LoginFactory.getFactory(this);
		mUserProvider = UserFactory.getFactory();
		// 2 selects the caching user provider
		mCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		// The cache is loaded before it is read, so the screen shows the stored voicemail state at
		// once instead of waiting for the request made in onResume.
		mCached.loadCache();
		if (mCached.getUserInfo() != null)
			onReceiveUserInfo(mCached.getUserInfo());

		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewAdvanceSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on each resume, so coming back from the native voicemail call refreshes the
		// switch; the reply arrives in notifySuccess.
		mUserProvider.userInfoSinceDate("0", this);
	}

	private void setTitle() {
		((TextView) findViewById(R.id.headerText)).setText(R.string.config_advance_title);
	}

	/**
	 * Shows a non-cancelable indeterminate dialog when saving is true and none is showing; a false
	 * call dismisses the current dialog if there is one.
	 */
	private void onSaving(boolean saving) {
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing()))
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		else if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}

	private void onClickSetDefaultGreeting() {

		// Network is checked before the confirmation is shown and again on confirm, since the
		// connection can drop while the dialog is open.
		if (Utils.isNetworkReachable(this)) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(true);
			alertbox.setIcon(android.R.drawable.ic_dialog_alert);
			alertbox.setTitle(R.string.greeting_apply_all_title);
			alertbox.setMessage(R.string.greeting_apply_all_message);

			alertbox.setPositiveButton(getString(R.string.greeting_apply_all_ok),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (Utils.isNetworkReachable(AdvancedConfigActivity.this)) {
								mTrackProvider.onChangeDefaultGreeting(true);
								onSaving(true);
								// The progress dialog stays up until notifySuccess or one of the
								// error callbacks dismisses it.
								mUserProvider.applyAllDefaultGreeting(AdvancedConfigActivity.this);
							} else
								Toast.makeText(AdvancedConfigActivity.this, R.string.no_internet_conn_error_msg,
										Toast.LENGTH_SHORT).show();
						}

					});

			alertbox.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			mTrackProvider.onViewSettingsApplyAll();
			alertbox.show();
		} else
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
	}

	private void onClickTurnVoicemail() {

		// Only the dialog text depends on the current state here; both confirm handlers choose the
		// service code from mVoicemailStatus at the moment of the tap.
		if (mVoicemailStatus) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(true);
			alertbox.setMessage(R.string.voicemail_alert_dlg_text_turning_off);

			alertbox.setPositiveButton(R.string.voicemail_alert_dlg_accept,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// voicemail is switched via a native call to a service code
							if (mVoicemailStatus) {
								mTrackProvider.onDeactiveVoicemail();
								// Placing the call leaves both flags unchanged, so bindUserInfo
								// puts the switch back to the old state until fresh info arrives
								// after onResume.
								TelephonyHelper.startNativeCall(AdvancedConfigActivity.this, "12339");
							} else
								TelephonyHelper.startNativeCall(AdvancedConfigActivity.this, "12331");

							bindUserInfo();
						}

					});

			rebindOnCancel(alertbox);

			alertbox.show();
		} else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(true);
			alertbox.setMessage(R.string.voicemail_alert_dlg_text_turning_on);

			alertbox.setPositiveButton(R.string.voicemail_alert_dlg_accept,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (mVoicemailStatus) {
								mTrackProvider.onDeactiveVoicemail();
								TelephonyHelper.startNativeCall(AdvancedConfigActivity.this, "12339");
							} else
								TelephonyHelper.startNativeCall(AdvancedConfigActivity.this, "12331");

							bindUserInfo();
						}

					});

			rebindOnCancel(alertbox);

			alertbox.show();
		}
	}

	/**
	 * Cancel, by its button or by back, shows the voicemail state again: a tap on the switch has
	 * already flipped it.
	 */
	private void rebindOnCancel(AlertDialog.Builder alertbox) {
		alertbox.setNegativeButton(R.string.voicemail_alert_dlg_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bindUserInfo();
					}
				});
		alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				bindUserInfo();
			}
		});
	}

	private void onClickBackBtn() {
		this.finish();
	}

	private void onClickAdvanceAccount() {
		onClickChangeAccount();
	}

	private void onClickUnsuscribe() {
		if (Utils.isNetworkReachable(this)) {
			mTrackProvider.onViewSettingsUnsubscribe();
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(true);
			alertbox.setMessage(R.string.deactivated_dlg_text);
			alertbox.setIcon(android.R.drawable.ic_dialog_alert);
			alertbox.setTitle(R.string.deactivated_dlg_title);

			alertbox.setPositiveButton(R.string.deactivated_dlg_accept,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Deactivation runs through the login provider, and notifySuccess
							// passes its reply to onDeactivated.
							onSaving(true);
							mLoginProvider.doDeativate(AdvancedConfigActivity.this);
						}

					});

			alertbox.setNegativeButton(R.string.deactivated_dlg_cancel,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});

			alertbox.show();
		} else
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box1:
		// The whole row and the switch both open the same voicemail dialog.
		case R.id.voicemail_onoff_btn:
			onClickTurnVoicemail();
			break;

		case R.id.backButton:
			onClickBackBtn();
			break;

		case R.id.config_advance_account:
			onClickAdvanceAccount();
			break;

		case R.id.default_greetingBtn:
			onClickSetDefaultGreeting();
			break;

		case R.id.hi_config_ususcribe:
			onClickUnsuscribe();

		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Cleared first so the menu holds exactly the two items each time it is built.
		menu.clear();
		menu.setHeaderTitle(R.string.import_restore_dialog_title);
		menu.add(0, CMNU_CHANGE, 0, R.string.import_restore_dialog_change);
		menu.add(0, CMNU_RESTORE, 0, R.string.import_restore_dialog_restore);
	}

	private void onClickChangeAccount() {
		if (Utils.isNetworkReachable(AdvancedConfigActivity.this)) {
			// Change opens ImportAccount with sync false, while restore opens
			// ImportRestoreActivity with sync true; this screen stays underneath in both cases.
			Intent intent = new Intent(this, ImportAccount.class);
			intent.putExtra("sync", false);
			startActivity(intent);
		} else
			Toast.makeText(AdvancedConfigActivity.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
	}

	private void onClickRestoreAccount() {
		if (Utils.isNetworkReachable(AdvancedConfigActivity.this)) {
			Intent intent = new Intent(this, ImportRestoreActivity.class);
			intent.putExtra("sync", true);
			startActivity(intent);
		} else
			Toast.makeText(AdvancedConfigActivity.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CMNU_CHANGE:
			onClickChangeAccount();
			break;

		case CMNU_RESTORE:
			onClickRestoreAccount();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Every error callback uses this as its shared failure path, not only the greeting request: it
	 * hides progress and shows the given text as a toast.
	 */
	private void onSetDefaultGreetingFail(int resourceText) {
		onSaving(false);
		Toast.makeText(this, resourceText, Toast.LENGTH_SHORT).show();
	}

	private void bindUserInfo() {
		// On: shows the turn-off texts and checks the switch, and the notice button appears only
		// when extended absence is enabled. Off: the disabled notice is always visible and the
		// switch is unchecked.
		if (mVoicemailStatus) {
			mVoicemailStatusText.setText(R.string.config_turn_voicemail_message);
			mVoicemailTitle.setText(R.string.config_turn_voicemail_title);
			toggleVoicemail.setChecked(true);

			if (mExtendedState) {
				mNoticeBtn.setText(R.string.config_extended_enabled);
				mNoticeBtn.setVisibility(View.VISIBLE);
			} else
				mNoticeBtn.setVisibility(View.GONE);

		} else {
			mVoicemailStatusText.setText(R.string.config_turn_on_voicemail_message);
			mVoicemailTitle.setText(R.string.config_turn_on_voicemail_title);
			mNoticeBtn.setText(R.string.config_voicemail_disabled);
			mNoticeBtn.setVisibility(View.VISIBLE);
			toggleVoicemail.setChecked(false);
		}

	}

	/**
	 * Parses the body twice: once through the string overload to update the screen, then again to
	 * save the first record to the cache. An empty array or a non-JSON body throws inside the try,
	 * gets printed, and leaves the cache unchanged.
	 */
	private void onReceiveUserInfo(BetterHttpResponse data) {
		try {

			if (data != null) {
				final String stringResp = data.getResponseBodyAsString();
				onReceiveUserInfo(stringResp);

				JSONTokener tokener = new JSONTokener(stringResp);
				Object value = tokener.nextValue();

				JSONArray array;
				// The reply may be a bare array or an object wrapping it under "array"; in both
				// cases the first element is the user record.
				if (value instanceof JSONObject)
					array = ((JSONObject) value).getJSONArray("array");
				else
					array = (JSONArray) value;

				mCached.saveCacheAsync(array.getJSONObject(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null or empty text is ignored, so the screen keeps whatever state it had.
	 */
	private void onReceiveUserInfo(String data) {
		final boolean nullOrEmpty = StringUtils.isNullOrEmpty(data);
		try {
			if (!nullOrEmpty) {

				JSONTokener tokener = new JSONTokener(data);
				Object value = tokener.nextValue();

				JSONArray array;
				if (value instanceof JSONObject)
					array = ((JSONObject) value).getJSONArray("array");
				else
					array = (JSONArray) value;

				JSONObject responseObject = array.getJSONObject(0);
				onReceiveUserInfo(responseObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * voicemail_status defaults to "0" when absent, but extended_absence_greeting is required. If
	 * it is missing, getString throws before either flag changes, and bindUserInfo is not called.
	 */
	private void onReceiveUserInfo(JSONObject responseObject) {
		try {
			String voicemailStatus = "0";
			if (responseObject.has("voicemail_status"))
				voicemailStatus = responseObject.getString("voicemail_status");

			final String extended = responseObject.getString("extended_absence_greeting");
			mExtendedState = StringUtils.isOne(extended);
			// Each flag is the result of StringUtils.isOne on that field's string.
			mVoicemailStatus = StringUtils.isOne(voicemailStatus);
			bindUserInfo();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDeactivated(String response) {
		// Progress is hidden first, so no outcome below leaves the dialog up.
		onSaving(false);
		try {
			JSONObject result = new JSONObject(response);
			String status = result.getString("status");
			// Status "000" is the success code. Any other status, or a body that fails to parse,
			// goes to the generic connection error.
			if ("000".equals(status)) {
				Intent intent = new Intent(getApplicationContext(), ActivateControllerWeb.class);
				intent.putExtra("deactivated", true);
				((MyApplication) (getApplication())).logoutAndRemoveData();
				startActivity(intent);
				finish();
			} else
				notifyErrorConnecting(null, 0);
		} catch (Exception e) {
			notifyErrorConnecting(null, 0);
		}
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// The tag tells which request replied; unknown tags are ignored, which leaves any progress
		// dialog as it is.
		switch (tag) {
		// deactivation response
		case 6:
			try {
				onDeactivated(data.getResponseBodyAsString());
			} catch (IOException e) {
				notifyErrorConnecting(null, 0);
			}
			break;

		// user info response
		case 30:
			onReceiveUserInfo(data);
			break;

		// default greeting applied to all
		case 38:
			onSaving(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// A 401 or 403 hides progress and sends the user to the login screen; any other HTTP error
		// shows a connection error toast.
		if (data.getStatusCode() == 401 || data.getStatusCode() == 403) {
			onSaving(false);
			MyApplication.showLogin(this);
		} else {
			onSetDefaultGreetingFail(R.string.conection_error);
			onSaving(false);
		}
	}

	@Override
	public void notifyNoConnection(int tag) {
		onSetDefaultGreetingFail(R.string.no_internet_conn_error_msg);
		onSaving(false);
	}

	@Override
	public void notifyErrorConnecting(Exception exception, int tag) {
		onSetDefaultGreetingFail(R.string.conection_error);
		onSaving(false);
	}

}
