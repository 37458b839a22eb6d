/*
 * Shows the voicemail tab: a list backed by a local voicemail content provider, a player panel for
 * the selected message, and menus for calling, texting, adding contacts and deleting. A refresh or
 * tab activation asks the user provider for voicemail activity; the reply comes back through the
 * notify callbacks, and ParseTask parses it in the background, upserts rows and flags rows missing
 * from the first page as deleted. The list cursor is then queried again. Paging keeps a date
 * cursor in mDateMoreResults that starts at a far-future date and moves to the oldest item of each
 * page. Playback uses a BytePlayerManager, and the SoundPlayer callbacks keep the seek bar, time
 * labels and adapter play state in step.
 */
package com.norrario.mercury.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.common.TelephonyHelper;
import com.norrario.framework.activity.CustomActivity;
import com.norrario.framework.activity.HelpActivityCallback;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.ActivityFactory;
import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.ActivityProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.VoiceMail;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.RefreshableListView;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.CursorParser;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.VoicemailCursorAdapter;
import com.norrario.mercury.beta.ContactAndroidDetailActivity;
import com.norrario.mercury.providers.VoicemailsProvider;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.List;

public class VoicemailCursorController extends CustomActivity
		implements  UserActiveCallback, NotifiedHttpRequest, VoicemailCursorAdapter.OnClickPlayBackListener, View.OnClickListener, 
		AdapterView.OnItemClickListener, SoundPlayer, HelpActivityCallback{
	
	/**
	 * Options menu id, kept apart from the context menu ids 1 to 6 declared further down.
	 */
	private static final int CMNU_DELETE_ALL	= 7;
	
	
	private static final String TAG = "VoicemailCursorController";
	/*
	 * Views
	 */
	private View mNoVoicemails;
	private View mLoading;
	private RefreshableListView mListView;
	private VoicemailCursorAdapter mAdapter;
	private Cursor mCursor;
	private Dialog mLoadingDialog;
	
	/*
	 * Player
	 */

	private View mPlayerLayout;
	private ProgressBar mPlayerLoading;
	private ImageButton mSpeakerModeBtn;
	private TextView mCurrentPositionTxt;
	private TextView mTotalDurationTxt;
	private SeekBar mSeekBar;
	private ImageButton mPlayerPlayBtn;

	private Button mSendSmsBtn;
	private Button mCallBtn;

	/*
	 * end Player
	 */

	/*
	 * Providers
	 */
	private UserProvider mProvider;
	private ActivityProvider mActivityProv;
	private TrackingProvider mTrackProvider;

	/*
	 * more results
	 */
	private String mDateMoreResults = DAOSUtils.getYear3000DateWithRESTFormat();

	/**
	 * Set when the scroll listener starts a page load, so a single "more" row cannot start a
	 * second request; cleared after parsing or on error.
	 */
	private boolean mIsLoadingMore = false;
	/**
	 * Touched by ParseTask on its background thread to keep parses from overlapping; onPostExecute
	 * clears it.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Voicemail last chosen for playback; onClickPlay compares its id to decide whether the
	 * running audio must stop first.
	 */
	private VoiceMail mLastVoiceMail;
	/**
	 * True from a play request until back or doPausePlayer; onReceiveVoiceMessage drops audio that
	 * arrives while it is false.
	 */
	private boolean mPlay;
	private BytePlayerManager mSoundManager;
	/**
	 * Reused while still PENDING and replaced once FINISHED, since an AsyncTask can run only once.
	 */
	private ParseTask mParseTask;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail);
		mSoundManager = new BytePlayerManager(this, this);

		/*
		 * Views
		 */

		mListView = (RefreshableListView) findViewById(R.id.listViewVoiceMail);
		mNoVoicemails = findViewById(R.id.voicemail_no_items);
		mLoading = findViewById(R.id.voicemail_loading);

		/**
		 * Play layout
		 */
		mCallBtn = (Button) findViewById(R.id.voicemail_player_call);
		mCallBtn.setOnClickListener(this);
		
		mSendSmsBtn = (Button) findViewById(R.id.voicemail_player_sms);
		mSendSmsBtn.setOnClickListener(this);
		
		mPlayerLayout = findViewById(R.id.inboxPlaylayout);
		mPlayerLoading = (ProgressBar) findViewById(R.id.inboxLoadingProgress);
		mSpeakerModeBtn = (ImageButton) findViewById(R.id.inboxSpeakerButton);
		mCurrentPositionTxt = (TextView) findViewById(R.id.inboxPositionText);
		mTotalDurationTxt = (TextView) findViewById(R.id.inboxDurationText);
		mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);
		// A key press moves the bar by 1000 units, on the same scale as the duration given to
		// onPreparePlayer.
		mSeekBar.setKeyProgressIncrement(1000);
		mPlayerPlayBtn = (ImageButton) findViewById(R.id.inbox_player_play);

		mPlayerPlayBtn.setOnClickListener(this);

		/*
		 * end Player
		 */
		/*
		 * Main
		 */
		mProvider = UserFactory.getFactory();
		mActivityProv = ActivityFactory.getFactory();

		// Managed cursor over every provider row, which the adapter displays; tabWillGoActive and
		// ParseTask later replace it with a fresh query.
		mCursor = managedQuery(VoicemailsProvider.CONTENT_URI, null, null, null, null);
		mAdapter = new VoicemailCursorAdapter(this, mCursor, false, this);

		// GONE here means the loading view is shown, so the spinner stays up until showList hides
		// it.
		showListWithLoading(View.GONE);

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		mListView.setDivider(getResources().getDrawable(R.drawable.divider));
		mListView.setDividerHeight(1);
		mListView.setScrollingCacheEnabled(false);

		mListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull to refresh restarts from the first page and also asks the parent tab to
				// refresh user info.
				loadVoiceMails(false);
				((MainTabActivity) getParent()).onUserInfoSinceDate();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			/*
			 * firstVisibleItem - the index of the first visible cell.
			 * visibleItemCount - visiblecells - the number of the visible
			 * cells.
			 */
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				if (mAdapter != null && mAdapter.getMoreRowEnabled()){
					// Load the next page once the "more" row (view type 2) becomes visible
					if (!mIsLoadingMore && totalItemCount == firstVisibleItem + visibleItemCount) {
						// Example: with 20 items, the first visible at 12 and 8 visible, 12 + 8
						// equals 20, so the row at index 19 is checked for the "more" view type.
						if (view.getAdapter().getItemViewType(firstVisibleItem + visibleItemCount - 1) == 2) {
							mIsLoadingMore = true;
							loadVoiceMails(true);
						}
					}
				}
			}
		});
		mListView.setVerticalFadingEdgeEnabled(false);
		mSpeakerModeBtn.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are forwarded; the setProgress calls made by onProgressPlayer
				// report fromUser false and so do not seek back into the player.
				if (fromUser) {
					mSoundManager.putProgress(seekBar.getProgress());
				}
			}
		});
		registerForContextMenu(mListView);
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewVoicemailActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tabWillGoActive();
	}

	@Override
	protected void onPause() {
		super.onPause();
		tabWillGoInactive();
	}

	private int getVoicemailsCount() {
		int count = 0;
		// Rows whose contact_number equals '1233' are left out of the count, so they alone cannot
		// hide the empty placeholder.
		String selection = "contact_number!='1233'";
		Cursor c = getContentResolver().query(VoicemailsProvider.CONTENT_URI, null, selection, null, null);
		// The count stays 0 when the query returns null or an empty cursor.
		if (c != null && c.moveToNext()) {
			count = c.getCount();
		}
		if (c != null) {
			c.close();
		}
		return count;
	}

	private void showList(int visibility) {
		mLoading.setVisibility(View.GONE);
		// The placeholder is driven by a fresh count from the provider, not by the adapter's own
		// rows.
		if (mAdapter != null){	
			if (getVoicemailsCount() > 0){
				mNoVoicemails.setVisibility(View.GONE);
			}else{
				mNoVoicemails.setVisibility(View.VISIBLE);
			}
			
		}
	}

	private void showListWithLoading(int visibility) {
		// The argument works in reverse: GONE shows the loading view and any other value hides it.
		if (visibility == View.GONE) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
	}

	private void loadVoiceMails(boolean append) {
		// A non-append load resets the date cursor to the far-future start, so the request returns
		// the newest page.
		if (!append) {
			mDateMoreResults = DAOSUtils.getYear3000DateWithRESTFormat();
		}

		mProvider.userActivityWithTypeAndDate("V", mDateMoreResults, false, this);
	}

	private void onReceiveUserActivity(BetterHttpResponse data, boolean append) {
		try {
			final String responseBody = data.getResponseBodyAsString();		
			if (mParseTask == null){
				mParseTask = new ParseTask();
			}
			// A response that arrives while the task is RUNNING matches neither branch and is not
			// parsed.
			if (mParseTask.getStatus().equals(AsyncTask.Status.PENDING)){
				Log.d("Voicemail", "PENDING ParseTask.execute()");
				mParseTask.execute(responseBody);
			}else if (mParseTask.getStatus().equals(AsyncTask.Status.FINISHED)){
				Log.d("Voicemail", "FINISHED ParseTask.execute()");
				mParseTask = new ParseTask();
				mParseTask.execute(responseBody);
			}
		}catch (Exception e) {
			e.printStackTrace();
			onRefreshCompleteError();
		}
	}
	
	private void showPlayer(boolean show) {
		// The speaker icon is refreshed from the stored speaker setting each time, whether the
		// panel opens or closes.
		if (UserInfoManager.getSpeakerStatus(this))
			mSpeakerModeBtn.setImageResource(R.drawable.ic_buzon_sonido_on_selec); 
		else 
			mSpeakerModeBtn.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
		

		// Proximity handling is turned on while the player panel is visible and off when it
		// closes.
		if (show) {
			mPlayerLayout.setVisibility(View.VISIBLE);
			((MyApplication) getApplication()).enableProximity(true);
		} else {
			mPlayerLayout.setVisibility(View.GONE);
			((MyApplication) getApplication()).enableProximity(false);
		}
	}

	private void onReceiveVoiceMessage(BetterHttpResponse response) {
		// Audio is used only while the tab is active and a play request is still open; a reply
		// after back or doPausePlayer is dropped.
		if (Activity_Status == ACTIVITY_ACTIVED && mPlay) {
			if (response != null) {
				mPlayerLoading.setVisibility(View.GONE);
				mPlayerPlayBtn.setVisibility(View.VISIBLE);
				try {
					final byte[] data = response.getResponseBodyAsBytes();
					if (data != null) {
						showPlayer(true);
						mSoundManager.start(data, UserInfoManager.getSpeakerStatus(this));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mPlayerPlayBtn.setVisibility(View.GONE);
				mPlayerLoading.setVisibility(View.GONE);
				mSoundManager.stop();
				mAdapter.allStoped();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back always counts as handled: the first press closes a playing or visible player, and a
		// later press goes to showSystemExit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mPlay = false;
			if (mSoundManager.isPlaying() || (mPlayerLayout.getVisibility() == View.VISIBLE)) {
				mSoundManager.stop();
				mAdapter.allStoped();
				showPlayer(false);
			} else {
				((MyApplication) getApplication()).showSystemExit(this);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public synchronized void notifySuccess(final BetterHttpResponse data, final int tag) {

		switch (tag) {
		
		// After a confirmed server delete, every local row is flagged deleted through an empty
		// selection, the cursor is queried again and the badge is set to 0.
		case 9: // delete all
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			getContentResolver().update(VoicemailsProvider.CONTENT_URI, values ,"",null);
			
			if (mCursor != null){
				mCursor.requery();
			}
			
			((MainTabActivity) getParent()).updateVoiceBadge(0);
			// onSaving(false) also closes the dialog opened by onDeleting, since both use
			// mLoadingDialog.
			onSaving(false);
			onRemoveComplete();
			break;
			
		case 12: // delete activity
			((MainTabActivity) getParent()).onUserInfoSinceDate();
			onSaving(false);
			onRemoveComplete();
			break;
		case 13: // voice message
			if (Activity_Status == ACTIVITY_ACTIVED) {
				onReceiveVoiceMessage(data);
			}
			break;
		case 31: // user activity since date
			// Each activity reply is parsed the same way; the append flag is passed as true
			// whatever kind of load made the request.
			onReceiveUserActivity(data, true);
			break;
		}
	}

	@Override
	public synchronized void notifyError(final BetterHttpResponse data, final int tag) {

		// The error, no-connection and connection-failure callbacks route tags the same way:
		// deletes show a toast, voice message gets a null response and activity loads end the
		// refresh with an error.
		switch (tag) {
		case 9:
			onSavingError();
			break;
			
		case 12:
			onSavingError();
			break;
		case 13:
			onReceiveVoiceMessage(null);
			break;
		case 31:
			onRefreshCompleteError();
			break;  
		}
	}

	@Override
	public synchronized void notifyNoConnection(final int tag) {
		switch (tag) {
				
			case 9:
				onSavingError();
				break;
		
			case 12:
				onSavingError();
				break;
			case 13:
				onReceiveVoiceMessage(null);
				break;
			case 31:
				onRefreshCompleteError();
				break; 
		}
	
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {

		switch (tag) {
	
			case 9:
				onSavingError();
				break;
			
			case 12:
				onSavingError();
				break;
			case 13:
				onReceiveVoiceMessage(null);
				break;
			case 31:
				onRefreshCompleteError();
				break;
		}
	}

	private void onRemoveComplete() {
		showList(View.VISIBLE);
	}
	
	private void onRefreshComplete() {
		showList(View.VISIBLE);
		mListView.completeRefreshing();
	}
	
	private void onRefreshCompleteError() {
		showList(View.VISIBLE);
		mListView.completeRefreshing();
		// Turning off the "more" row stops the scroll listener from retrying at once after a
		// failed page load.
		mAdapter.enableMoreRow(false);
		mIsLoadingMore = false;
	}
	
	private void onSavingError() {
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}
	
	private void onSaving(boolean saving) {
		// A dialog opens only if none is showing, so repeated calls don't stack dialogs; any other
		// call dismisses the current one.
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		} else {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		}
	}

	private void onDeleting(boolean saving) {
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.deleting), true, false);
		} else {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		}
	}

	private void doCreateNativeContact(String phoneNumber) {
		// The intent asks the contacts app to show the number's contact or, because of
		// FORCE_CREATE, to open a new contact form for it.
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + phoneNumber));
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		startActivity(intent);
	}

	private void onClickAdd(VoiceMail it) {
		// Adding a contact needs no server call here, yet it is still refused when the network is
		// unreachable.
		if (Utils.isNetworkReachable(this)){
			TrackingProvider trackProvider = TrackingFactory.getProvider();
			trackProvider.onAddContactFromVoicemail();
			doCreateNativeContact(it.getContactnumber());
		}else{
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void onClickDelete(VoiceMail it, int position) {
		
		if (Utils.isNetworkReachable(this)){
			TrackingProvider trackProvider = TrackingFactory.getProvider();
			trackProvider.onDeleteVoicemail();
			
			//Delete
			onDeleting(true);
			// The server delete is sent first, and the row is flagged deleted locally straight
			// away without waiting for the reply; the dialog closes in the delete activity
			// callback.
			mActivityProv.doDeleteActivityWithIdActivity(it.getId(), this);
			String _id = it.getId();
			ContentValues value = CursorParser.toContentValues(it);
			value.put("deleted", 1);
			// The id is escaped with sqlEscapeString, so a quote inside it cannot break the where
			// clause.
			StringBuffer whereClause = new StringBuffer("id_string=" + DatabaseUtils.sqlEscapeString(String.valueOf(_id)));
			
			getContentResolver().update(VoicemailsProvider.CONTENT_URI, value, whereClause.toString(), null);
			if (mCursor != null){
				mCursor.requery();
			}
		}else{
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onClickPlay(String id, int position) {
		mPlay = true;
		VoiceMail it = CursorParser.voicemaiFromCursor((Cursor)mAdapter.getItem(position));
		// Audio is stopped only when another voicemail is chosen; choosing the same one again
		// leaves the manager as it is.
		if (mLastVoiceMail == null || !mLastVoiceMail.getId().equals(it.getId())) {
			mSoundManager.stop();
		}
		
		mLastVoiceMail = it;
		
		// A voicemail still marked new is set to bnew 0 locally, the server is told, and the tab
		// badge goes down by one; a failure is logged and playback goes on.
		if ("1".equals(mLastVoiceMail.getmNew())){
			//Update in db the voicemail activity.
			String _id = it.getId();
			ContentValues value = CursorParser.toContentValues(it);
			value.put("bnew", 0);
			StringBuffer whereClause = new StringBuffer("id_string=" + DatabaseUtils.sqlEscapeString(String.valueOf(_id)));
			try {
				getContentResolver().update(VoicemailsProvider.CONTENT_URI, value, whereClause.toString(), null);
				if (mCursor != null){
					mCursor.requery();
				}
				mActivityProv.doUpdateActivityWithNew("0", id, this);
				((MainTabActivity) getParent()).decreaseVoiceBadge();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// The seek bar and labels are reset before the audio is requested, so the previous
		// message's times don't show during loading.
		mSeekBar.setProgress(0);
		mCurrentPositionTxt.setText("00:00");
		mTotalDurationTxt.setText("00:00");
		
		showPlayer(true);
		mActivityProv.getUrlVoiceMessageFileWithIdActivity(id, this);
		// The spinner replaces the play button until the audio arrives or the request fails.
		mPlayerLoading.setVisibility(View.VISIBLE);
		mPlayerPlayBtn.setVisibility(View.INVISIBLE);
		mTrackProvider.onPlayVoicemail();

		// Call and SMS are offered only when the number passes
		// PhoneNumberUtils.isGlobalPhoneNumber; other values cannot be dialled or texted.
		if (PhoneNumberUtils.isGlobalPhoneNumber(it.getContactnumber())){
			mCallBtn.setVisibility(View.VISIBLE);
			mSendSmsBtn.setVisibility(View.VISIBLE);
		}else{
			mCallBtn.setVisibility(View.GONE);
			mSendSmsBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickPause(String id, int position) {
		mSoundManager.pause();
	}

	@Override
	public void onClickStop(String id, int position) {
		mSoundManager.stop();
	}


	private void onClickSpeaker(View v) {
		// Toggles the stored speaker setting and the live audio route together; tracking is sent
		// only when the speaker is turned off.
		if (UserInfoManager.getSpeakerStatus(this)){
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
			mSoundManager.enableSpeakerPhone(false);

			TrackingProvider trackProvider = TrackingFactory.getProvider();
			trackProvider.onEnableLoudSpeaker(false);
			
			UserInfoManager.setSpeakerStatus(this,false);
		}else{
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
			mSoundManager.enableSpeakerPhone(true);
			UserInfoManager.setSpeakerStatus(this,true);
		}
	}

	private void onClickDeleteAllVoicemails(){
		
		// Network is checked before the dialog opens and again on confirm, since the connection
		// can drop while the dialog is open.
		if (Utils.isNetworkReachable(this)){
			AlertDialog.Builder alertbox = new AlertDialog.Builder(VoicemailCursorController.this);
			alertbox.setCancelable(true);
			alertbox.setMessage(R.string.voicemail_delete_dialog_text);

			alertbox.setIcon(android.R.drawable.ic_dialog_alert);
			alertbox.setTitle(R.string.voicemail_delete_dialog_title);
			alertbox.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					TrackingProvider trackProvider = TrackingFactory.getProvider();
					trackProvider.onDeleteVoicemail();

					onDeleting(true);
					// Playback stops before the delete request so no removed message keeps
					// playing.
					mSoundManager.stop();
					
					if (Utils.isNetworkReachable(VoicemailCursorController.this))
						mActivityProv.deleteAllVoicemails(VoicemailCursorController.this);
					else {
						onDeleting(false);
						Toast.makeText(VoicemailCursorController.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
					}
				}
			});
			alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			
			mTrackProvider.onViewDeleteAllVoicemailsDlg();
			alertbox.show();
		}else{
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onClickPlayerPlayPause(){
		if (mSoundManager.isPlaying()){
			mSoundManager.pause();
		}else{
			mSoundManager.start();
		}
	}
	
	private void onClickCall(){
		TrackingProvider trackProvider = TrackingFactory.getProvider();
		trackProvider.onMakeCall();
		// The number comes from the row the adapter marks as currently playing, and playback is
		// stopped before the dialer starts.
		VoiceMail it = CursorParser.voicemaiFromCursor((Cursor)mAdapter.getItem(mAdapter.getCurrentPlay()));
		mAdapter.allStoped();
		onClickStop(null, 0);
		TelephonyHelper.startNativeCall(this, it.getContactnumber());
		
	}
	
	private void onClickSendSms(){
		TrackingProvider trackProvider = TrackingFactory.getProvider();
		trackProvider.onSendSms();
		// Same flow as onClickCall, but it opens the SMS app for the playing row's number.
		VoiceMail it = CursorParser.voicemaiFromCursor((Cursor)mAdapter.getItem(mAdapter.getCurrentPlay()));
		mAdapter.allStoped();
		onClickStop(null, 0);
		TelephonyHelper.startNativeSms(this, it.getContactnumber());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.inboxSpeakerButton:
				onClickSpeaker(v);
				break;
			case R.id.inbox_player_play:
				onClickPlayerPlayPause();
				break;
			case R.id.voicemail_player_call:
				onClickCall();
				break;
			case R.id.voicemail_player_sms:
				onClickSendSms();
				break;
		}
	}

	@Override
	public void onUserBecameActive() {
		loadVoiceMails(false);
	}

	@Override
	public void onUserBecameDisconnected() {
		loadVoiceMails(false);
	}

	@Override
	public void tabWillGoInactive() {
		Activity_Status = ACTIVITY_INACTIVED;
		doPausePlayer();
	}

	@Override
	public void tabWillGoActive() {
		Activity_Status = ACTIVITY_ACTIVED;
		// Each activation reloads the first page from the server as well as querying the local
		// cursor again.
		loadVoiceMails(false);
		mTrackProvider.onViewVoicemailActivity();
		// The cursor is queried again on each activation and swapped into the adapter so the list
		// reflects rows changed while the tab was inactive. The old cursor, which the swap closes,
		// is no longer managed.
		stopManagingCursor(mCursor);
		mCursor = managedQuery(VoicemailsProvider.CONTENT_URI, null, null, null, null);
		if (mCursor != null){
			mAdapter.changeCursor(mCursor);
		}
	}

	@Override
	public void onActivityBack(int resultCode, Intent data) {
		System.out.println("VoiceMailController.onActivityBack() - resultCode:" + resultCode);
		// Result codes 10, 11 and 12 each start a full reload; any other code is ignored.
		switch (resultCode) {
		case 10:
			loadVoiceMails(false);
			break;
		case 11:
			loadVoiceMails(false);
			break;
		case 12:
			loadVoiceMails(false);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * Menu
	 */	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returning false while the list is empty keeps the options menu from showing.
		return (mAdapter.getCount() > 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is cleared and rebuilt on every open, so the delete-all item is never added
		// twice.
		menu.clear();
		menu.add(0, CMNU_DELETE_ALL, 1, R.string.voicemail_delete_all).setIcon(R.drawable.ic_menu_delete);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CMNU_DELETE_ALL:
				onClickDeleteAllVoicemails();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/*
	 * Menu Context
	 */


	private static final int CMNU_CALL	= 1;
	private static final int CMNU_SEND	= 2;
	private static final int CMNU_ADD	= 3;
	private static final int CMNU_VIEW	= 4;
	private static final int CMNU_DELETE= 5;
	private static final int CMNU_PLAY	= 6;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// List positions run one ahead of adapter positions in this class, so one is subtracted
		// before reading the adapter.
		info.position = info.position - 1;

		VoiceMail it = null;
		// If the row cannot be read as a voicemail, the exception is dropped and the menu gets no
		// items; only the tracking call below runs.
		try {
			it = CursorParser.voicemaiFromCursor((Cursor) mAdapter.getItem(info.position));
		} catch (Exception e) {
		}

		if (it != null) {
			
			mSoundManager.stop();
			
			menu.clear();
			
			// The header prefers the contact's full name, then a formatted number when it is a
			// global number, and otherwise the raw value.
			if (!StringUtils.isNullOrEmpty(it.getFullName()))
				menu.setHeaderTitle(it.getFullName());
			else
				if (PhoneNumberUtils.isGlobalPhoneNumber(it.getContactnumber())) 
					menu.setHeaderTitle(Utils.getTelephoneNumberFormat(it.getContactnumber()));
				else
					menu.setHeaderTitle(it.getContactnumber());

			menu.add(0, CMNU_PLAY, 0, getString(R.string.play));

			if (PhoneNumberUtils.isGlobalPhoneNumber(it.getContactnumber())) {
				MenuItem callItem = menu.add(0, CMNU_CALL, 1, getString(R.string.voicemail_voicemail_call));
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + it.getContactnumber()));
				callItem.setIntent(intent);

				MenuItem smsItem = menu.add(0, CMNU_SEND, 2, getString(R.string.voicemail_send_sms));
				Uri uri = Uri.parse("smsto:" + it.getContactnumber());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				smsItem.setIntent(sendSMSIntent);
				
				// The number is looked up in the device contacts: with no match the menu offers
				// Add contact, and with a match it offers View contact with the contact's id,
				// display name and lookup key.
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(it.getContactnumber()));
			    Cursor c = getContentResolver().query(lookupUri, new String[] {"display_name", "lookup"}, null, null, null);

			    if (c != null && !c.moveToFirst()) {
					menu.add(0, CMNU_ADD, 3, getString(R.string.add_contact));
				} else {
					Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), lookupUri);
					
					Intent viewContactIntent =  new Intent(this, ContactAndroidDetailActivity.class);
					viewContactIntent.putExtra("_id", res.getLastPathSegment());
					viewContactIntent.putExtra("display_name", c.getString(0));
					viewContactIntent.putExtra("lookup", c.getString(1));
					MenuItem viewItem = menu.add(0, CMNU_VIEW, 3, getString(R.string.voicemail_viewcontact));
					viewItem.setIntent(viewContactIntent);
				}
				if (c != null) {
					c.close();
				}
			}

			// Delete is always added last, whatever kind of number the row has.
			menu.add(0, CMNU_DELETE, 4, getString(R.string.voicemail_delete));
		}
		
		mTrackProvider.onViewLongPressVoicemail();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		VoiceMail it = CursorParser.voicemaiFromCursor((Cursor)mAdapter.getItem(info.position));
		// Call, SMS and view items carry their own intents set in onCreateContextMenu, so only
		// add, delete and play are handled here.
		switch (item.getItemId()) {
		case CMNU_ADD:
			onClickAdd(it);
			break;
		case CMNU_DELETE:
			onClickDelete(it, info.position);
			break;
		case CMNU_PLAY:
			// One is added back because onItemClick subtracts one before asking the adapter to
			// play.
			mListView.performItemClick(info.targetView, info.position + 1, info.position + 1);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row clicks start playback through the adapter, which calls back into onClickPlay.
		mAdapter.onClickPlayButton(position - 1);
	}

	@Override
	public void onStartPlayer() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_pauze);
		mAdapter.resumed();
	}

	@Override
	public void onPausePlayer() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
		mAdapter.paused();
	}

	@Override
	public void onFinishPlay() {
		showPlayer(false);
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mTotalDurationTxt.setText("00:00");
		mSeekBar.setProgress(0);
		mAdapter.allStoped();
	}

	@Override
	public void onStopPlayer() {
		showPlayer(false);
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mTotalDurationTxt.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onLoadingPlayer(int progress) {}

	@Override
	public void onPreparePlayer(int duration) {
		// The seek bar's maximum is the duration, so progress values from onProgressPlayer map
		// straight onto it.
		mSeekBar.setMax(duration);
		mTotalDurationTxt.setText(AudioUtils.getDurationString());
	}

	@Override
	public void onProgressPlayer(int progress) {
		mSeekBar.setProgress(progress);
		mCurrentPositionTxt.setText(AudioUtils.getPositionString(progress));
	}

	@Override
	public void finish() {
		// The cursor is unmanaged before it is closed, so the activity does not handle the same
		// cursor again after this.
		stopManagingCursor(mCursor);
		if (mCursor != null) {
			mCursor.close();
		}
		super.finish();
	}

	@Override
	public void onActivityHelp() {
		// Playback stops before the help screen opens, whether or not the network is reachable.
		doPausePlayer();
		
		if (Utils.isNetworkReachable(this)){
			mTrackProvider.onViewVoicemailsHelp();
			Intent i = new Intent(this, WebActivity.class);
	        i.setData(Uri.parse("https://voicemail-help.example/faq/FAQ.html"));
	        startActivity(i);
		}else{
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void doPausePlayer() {
		// Clearing mPlay before stopping means an audio reply still in flight is dropped rather
		// than started.
		mPlay = false;
		if (mSoundManager.isPlaying()){
			mSoundManager.stop();
		}
		mAdapter.allStoped();
		showPlayer(false);
	}



	@Override
	public void onResumeMainTab() {
		mAdapter.notifyDataSetChanged();
		((MainTabActivity) getParent()).onUserInfoSinceDate();
	}



	@Override
	public void onPauseMainTab() {
		doPausePlayer();
	}

	
	/**
	 * Parses a voicemail activity reply off the UI thread, syncs it into the provider, then
	 * queries the list again on the UI thread.
	 */
	class ParseTask extends AsyncTask<String, Void, List<VoiceMail>> {
		
   	 @Override
          protected List<VoiceMail> doInBackground(String... params) {

			 List<VoiceMail> list = null;
			 
			 // While another parse is running, this run skips the work and returns null;
			 // onPostExecute still queries the cursor again and clears the flag.
			 if (!mIsRefreshing){
				 mIsRefreshing = true;
	         try {
	                 if (params != null && params.length > 0) {
	                	 list = VoiceMail.parseList(params[0]);
	                 }else{
	                         list = VoiceMail.parseList(null);
	                 }
	            } catch (Exception e) {
	                    e.printStackTrace();
	            }
	            
	            insertToDb(list);
				 
			 }
            
            return list;
   	 	  }
   	 
   	 /**
   	  * Upserts each parsed voicemail by id_string: the row is updated if it exists and inserted if
   	  * not. It also builds a NOT IN clause from every returned id.
   	  */
   	 private void insertToDb(List<VoiceMail> result) {

   		 ContentResolver cr = getContentResolver();
   		 StringBuilder whereINClause = new StringBuilder();
   		 if (result != null && result.size() > 0) {
   			 whereINClause.append("id_string not in(");
   			 for (VoiceMail voiceMail : result) {
   				 // Failures are caught per item, so one bad row leaves the rest of the loop
   				 // running; its id is already in the NOT IN list.
   				 try {
   					 final String _id = voiceMail.getId();
   					 final String quotedId = DatabaseUtils.sqlEscapeString(String.valueOf(_id));
   					 whereINClause.append(quotedId);
   					 whereINClause.append(",");
   					 String[] columns =  {"id_string"};
   					 String where1 = "id_string=" + quotedId;
   					 Cursor cursor = cr.query(VoicemailsProvider.CONTENT_URI, columns, where1 , null, null);

   					 if (cursor != null && cursor.moveToFirst()) {

   						 ContentValues value = CursorParser.toContentValues(voiceMail);
   						 try {
   							 getContentResolver().update(VoicemailsProvider.CONTENT_URI, value , where1,null);
   						 } catch (Exception e) {
   						 }
   					 }else{ 
   						 ContentValues value = CursorParser.toContentValues(voiceMail);
   						 if (value != null) {
   							 try {
   								 getContentResolver().insert(VoicemailsProvider.CONTENT_URI, value);
   							 } catch (Exception e) {
   							 }
   						 }
   					 }

   					 if (cursor != null) {
   						 cursor.close();
   					 }
   				 } catch (Exception e) {
   				 }
   			 }

   			 // The trailing comma becomes the closing bracket. Example: ids a, b, c give id_string
   			 // not in('a','b','c').
   			 int whereSize = whereINClause.length();
   			 whereINClause.replace(whereSize - 1, whereSize, ")");

   			 // This must run before mDateMoreResults moves below, because markAsDeleted checks
   			 // whether this reply was the first page.
   			 markAsDeleted(whereINClause.toString());

   			 // The last item's datetime becomes the date cursor for the next "more" request.
   			 mDateMoreResults = result.get(result.size() - 1).getDatetime();
   			 mAdapter.enableMoreRow(true);
   		 }else {
   			 // An empty or unparsable reply turns off the "more" row and flags nothing as deleted.
   			 mAdapter.enableMoreRow(false);
   		 }
   	 }
   	 
   	private void markAsDeleted(String whereClause) {
   		// Only applies if we are in first screen
   		if ((DAOSUtils.getYear3000DateWithRESTFormat()).equals(mDateMoreResults)) {
   			try {
   				ContentValues values = new ContentValues();
   				values.put("deleted", 1);
   				getContentResolver().update(VoicemailsProvider.CONTENT_URI, values ,whereClause,null);
   			} catch (Exception e) {
   			}
   		}
   	}
   	 
   	 @Override
          protected void onPostExecute(List<VoiceMail> result) {
                  super.onPostExecute(result);
                  // A new cursor is queried after the sync so the list shows the rows just
                  // inserted or flagged. The old cursor, which the swap closes, is no longer managed.
                  stopManagingCursor(mCursor);
                  Cursor c = managedQuery(VoicemailsProvider.CONTENT_URI, null, null, null, null);
                  mAdapter.changeCursor(c);
                  mCursor = c;
                  onRefreshComplete();
                  // Both load flags are cleared only after the new cursor is in place, so
                  // scrolling can then start the next page.
                  mIsLoadingMore = false;
                  mIsRefreshing = false;
          }
	}
}
