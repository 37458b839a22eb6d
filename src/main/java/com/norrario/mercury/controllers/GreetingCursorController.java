/*
 * Shows the user's greetings from a local content provider, plays a chosen greeting's audio
 * fetched from the server, and lets the user make a greeting the default, remove it or record a
 * new one. onCreate wires the views and opens a cursor over rows with activated=0. tabWillGoActive
 * and init then ask the server for user info and the greeting list. Replies come back through
 * notifySuccess and the other notify methods, keyed by request id, and the onReceive handlers
 * write the results to the content provider and the UI. mSelectedGreeting, set by clicks and long
 * presses, is the shared target of the context menu and of the select and remove requests, while
 * mGreeting holds the active greeting. Audio runs through BytePlayerManager, which reports back
 * through the SoundPlayer callbacks near the end of the class.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.activity.CustomActivity;
import com.norrario.framework.activity.HelpActivityCallback;
import com.norrario.framework.activity.UserActiveCallback;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.CursorParser;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.GreetingCursorAdapter;
import com.norrario.mercury.providers.GreetingsProvider;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The activity is its own listener for list clicks, button clicks, network results, player events
 * and help, so most entry points below are callbacks rather than calls made within the class.
 */
public class GreetingCursorController extends CustomActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, NotifiedCachedRequest,
		UserActiveCallback, View.OnClickListener, SoundPlayer, GreetingCursorAdapter.OnClickItemPlayBackListener, GreetingCursorAdapter.OnClickItemConfigListener, HelpActivityCallback {
	
	/**
	 * An AsyncTask can only execute once, so this reference is replaced with a new ParseTask
	 * whenever the previous one has finished.
	 */
	private ParseTask mParseTask;
	private Dialog mLoadingDialog;
	private ListView mGreetingList;
	private CursorAdapter mAdapter;
	private GreetingProvider mGreetingProvider;
	/**
	 * Managed cursor over greetings with activated=0. tabWillGoActive replaces it, and
	 * markAsActivated requeries it so that a greeting which has just become active drops out of
	 * the list.
	 */
	private Cursor mCursor;
	
	private TextView mGreetingTitle;
	private View mGreetingImage;
	
	private View mPlayerLayout;
	private Button mSelectBtn;
	private Button mCancelBtn;
	
	private View mRecordBtn;
	private ImageView mPlay;
	private ImageView mConfig;
	
	private CachedUserProvider mCachedUserProvider;
	private UserProvider mUserProvider;
	private TrackingProvider mTrackProvider;
	
	/**
	 * The user's current active greeting, parsed from user info. The context menu and
	 * onClickSelectGreeting compare it with mSelectedGreeting.
	 */
	private Greeting mGreeting;
	private View mActiveGreetingCell;
	/**
	 * Static, so it is shared by every instance of this activity. onReceiveGreetingList parses
	 * only while it is false.
	 */
	private static boolean mInProcess = false;
    
    //Player
	private View mPlayerPlayBtn;
	private ProgressBar mPlayerLoading;
	private TextView mTitle;
	private SeekBar mSeekBar;
	private TextView mCurrentPositionTxt;
	private TextView mTotalDurationTxt;
    /**
     * Set true by onClickPlay and false by the back key. onReceiveGreeting ignores audio while it
     * is false, so a download that arrives after the user has backed out does not start playing.
     */
    private boolean mCanPlay;
    private BytePlayerManager mSoundManager;
    private ImageButton mPlayerSpeakerBtn;
    /**
     * Greeting last clicked, long-pressed or picked through a config button. Context menu items
     * and the select, apply-all and remove requests all act on it.
     */
    private Greeting mSelectedGreeting;
    private boolean mIsSpeakerEnabled = true;
    
    /**
     * onClickRecord compares the number of personal greetings (not system, catalog not 1) against
     * this cap.
     */
    private static final int MAX_PERSONAL_GREETINGS = 100;
    private int mPersonalGreetingCount = -1;
    
    
	/**
	 * Views are looked up before listeners are attached. The cached user info is bound last
	 * because onReceiveUserInfo writes to mGreetingTitle and mGreetingImage, which must already be
	 * found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.greeting);
    	
    	mSoundManager = new BytePlayerManager(this, this);
    	mUserProvider = UserFactory.getFactory();
    	mGreetingProvider = GreetingsFactory.getFactory();
    	
    	mPlayerLayout = findViewById(R.id.greeting_player_layout);
    	mGreetingList = (ListView)findViewById(R.id.greeting_list);
    	
    	mSelectBtn = (Button)findViewById(R.id.greeting_player_select);
    	mSelectBtn.setOnClickListener(this);
    	mCancelBtn = (Button)findViewById(R.id.greeting_player_cancel);
    	mCancelBtn.setOnClickListener(this);
    	
    	mGreetingList.setOnItemClickListener(this);
    	mGreetingList.setOnItemLongClickListener(this);
    	
    	
    	mGreetingTitle = (TextView)findViewById(R.id.greeting_cell_name);
    	mGreetingImage = findViewById(R.id.greeting_cell_img);
    	
    	mRecordBtn = findViewById(R.id.record_box);
    	mRecordBtn.setOnClickListener(this);
    	mPlay = (ImageView)findViewById(R.id.greeting_cell_play);
    	mPlay.setOnClickListener(this);
    	
        mConfig = (ImageView) findViewById(R.id.greeting_cell_config);
        mConfig.setOnClickListener(this);
    	mActiveGreetingCell = findViewById(R.id.greeting_active);
    	mActiveGreetingCell.setOnClickListener(this);
    	
    	mPlayerLoading = (ProgressBar)findViewById(R.id.greeting_player_progress);
    	mPlayerPlayBtn = findViewById(R.id.greeting_player_play);
    	mPlayerPlayBtn.setOnClickListener(this);
    	
    	mPlayerSpeakerBtn = (ImageButton)findViewById(R.id.greeting_player_speaker);
    	mPlayerSpeakerBtn.setOnClickListener(this);
    	mTitle = (TextView)findViewById(R.id.greeting_player_title);
    	mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);
    	mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {    
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {            
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded as a seek, so the setProgress calls made by
                // onProgressPlayer do not feed back into the player.
                if (fromUser) {
                    AudioUtils.putProgress(seekBar.getProgress());
                }
            }
        });
    	mCurrentPositionTxt = (TextView) findViewById(R.id.inboxPositionText);
    	mTotalDurationTxt = (TextView) findViewById(R.id.inboxDurationText);
    	
        // The active greeting, which markAsActivated flags with 1, is left out of this list.
        String whereClause = "activated=0";
    	mCursor = managedQuery(GreetingsProvider.CONTENT_URI, null, whereClause, null, null);
    	mAdapter = new GreetingCursorAdapter(GreetingCursorController.this, mCursor, this, this);
    	mGreetingList.setAdapter(mAdapter);
    	
    	registerForContextMenu(mGreetingList);
        // Registering the config button lets onClickConfig and onClickConfigGeneric open the
        // greeting menu through openContextMenu(mConfig).
        registerForContextMenu(mConfig);
        
        mLoadingDialog = new ProgressDialog(this);
    	mTrackProvider = TrackingFactory.getProvider();
    	
    	
    	// Casts the HTTP_CACHED provider to CachedUserProvider and binds any cached user info at
    	// once, so the header cell is filled before the network reply arrives.
    	mCachedUserProvider = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
        mCachedUserProvider.loadCache();
        if (mCachedUserProvider.getUserInfo() != null) {
            onReceiveUserInfo(mCachedUserProvider.getUserInfo());
        }
	}
	
	/**
	 * Both requests pass "0" as their since value, and their replies arrive later through
	 * notifySuccess.
	 */
	private void init(){
    	mUserProvider.userInfoSinceDate("0", this);
    	mGreetingProvider.greetingListSinceGreeting("0", this);
	}
	
	/**
	 * Decodes the body with the platform default charset. A task is started only when it is
	 * PENDING or FINISHED, so a response that arrives while a parse is RUNNING is dropped. Any
	 * exception here is swallowed.
	 */
	private void onReceiveGreetingList(BetterHttpResponse resp){
		
		if (!mInProcess){
			try{
				String stringResp  = new String(resp.getResponseBodyAsBytes());
				
				if (mParseTask == null){
					mParseTask = new ParseTask(getContentResolver());
				}
				
				if (mParseTask.getStatus().equals(AsyncTask.Status.PENDING)){
					   Log.d("Greeting","PENDING ParseTask.execute()");
					   mParseTask.execute(stringResp);
				}else if (mParseTask.getStatus().equals(AsyncTask.Status.FINISHED)){
					Log.d("Greeting","FINISHED ParseTask.execute()");
					mParseTask = new ParseTask(getContentResolver());
					mParseTask.execute(stringResp);
				}
				
			}catch(Exception e){}
			
		}
	}
	
	/**
	 * Always dismisses the progress dialog first. Only a 200 promotes mSelectedGreeting to
	 * mGreeting and flags it active. The failure paths pass null and just close the dialog.
	 */
	private void onReceiveUserGreetingUpdate(BetterHttpResponse resp){
		onSaving(false);
		if (resp != null){
			if (resp.getStatusCode() == 200){
				mGreeting = mSelectedGreeting;
				markAsActivated(mGreeting);
                bindUserInfoGreeting(mGreeting);
			}
		}
	}
	
	/**
	 * The first update clears the flag on every row whose id_string differs, and the second sets
	 * it on the matching rows. ContentValues is reused, so the second put overwrites activated
	 * from 0 to 1 while whereArgs stays the same.
	 */
	private void markAsActivated(Greeting greeting){
		try{
			ContentValues values = new ContentValues();
	        values.put("activated", 0);
	        String[] whereArgs = new String[] { greeting.getmId() };
	        String whereClause = "id_string" + "<>" + "?";
	        getContentResolver().update(GreetingsProvider.CONTENT_URI, values, whereClause, whereArgs);
	        whereClause = "id_string" + "=" + "?";
	        values.put("activated", 1);
	        getContentResolver().update(GreetingsProvider.CONTENT_URI, values, whereClause, whereArgs);
	        
	        if (mCursor != null){
	        	mCursor.requery();
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays only while the tab is active and mCanPlay is set. A null response, passed on every
	 * error path, hides both the spinner and the play button, which leaves the player without
	 * controls.
	 */
	private void onReceiveGreeting(BetterHttpResponse resp){
		if (Activity_Status == ACTIVITY_ACTIVED){
			if (mCanPlay){
				if (resp != null){
					mPlayerLoading.setVisibility(View.GONE);
			        mPlayerPlayBtn.setVisibility(View.VISIBLE);
					try {
						byte[] data = resp.getResponseBodyAsBytes();
						 if (data != null){
							 showPlayer(true);
							 // Playback starts with the speaker setting stored in UserInfoManager
							 // rather than with a field of this class.
							 mSoundManager.start(data, UserInfoManager.getSpeakerStatus(this));
						 }
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
			        mPlayerPlayBtn.setVisibility(View.GONE);
			        mPlayerLoading.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The speaker icon is synced from the stored preference whether the player is being shown or
	 * hidden.
	 */
	private void showPlayer(boolean show){
		if(UserInfoManager.getSpeakerStatus(this)) {
        	mPlayerSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
        }
        else {
        	mPlayerSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
        }		
		if (show){
			mPlayerLayout.setVisibility(View.VISIBLE);
		}else{
			mPlayerLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Besides setting the header cell, this also flags the greeting active in the provider. The
	 * title is left unchanged for id "0", and the image is shown for catalog "1" or system
	 * greetings.
	 */
	private void bindUserInfoGreeting(Greeting greeting){
		try{
			markAsActivated(greeting);
			
			if (!greeting.getmId().equalsIgnoreCase("0")){
				mGreetingTitle.setText(greeting.getmName());
			}
			
	    	if (("1".equals(greeting.getCatalog()) || greeting.IsSystem())){
	    		mGreetingImage.setVisibility(View.VISIBLE);
	    	}else{
	    		mGreetingImage.setVisibility(View.GONE);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void doLoadGreetingFile(Greeting greeting){
		bindUserInfoGreeting(greeting);
	}
	
	/**
	 * An IOException while reading the body clears mGreeting, so later comparisons see no active
	 * greeting.
	 */
	private void onReceiveUserInfo(BetterHttpResponse resp){
		try {
			mGreeting = Greeting.parseFromUserInfo(resp.getResponseBodyAsString());
			
			if(mGreeting != null) {
				doLoadGreetingFile(mGreeting);
				markAsActivated(mGreeting);
			}
		} catch (IOException e) {
			mGreeting = null;
	    }
	}
	
	/**
	 * Used by onCreate with cached user info. Any exception clears mGreeting, and no request is
	 * made here.
	 */
	private void onReceiveUserInfo(JSONObject obj){
		try {
			mGreeting = Greeting.parseFromUserInfoObject(obj);
			
			if(mGreeting != null) {
				doLoadGreetingFile(mGreeting);
			}
		} catch (Exception e) {
			mGreeting = null;
	    }
	}
	
	/**
	 * Shows a non-cancelable, indeterminate dialog with the saving text when saving is true and no
	 * dialog is showing. Any false call dismisses the current dialog.
	 */
	private void onSaving(boolean saving){
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())){
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		}else if (mLoadingDialog != null){
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * Shares mLoadingDialog with onSaving, which is why onReceiveRemoved can close the deleting
	 * dialog by calling onSaving(false).
	 */
	private void onDeleting(boolean saving){
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())){
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.deleting), true, false);
		}else if (mLoadingDialog != null){
			mLoadingDialog.dismiss();
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse response, int request_id) {
		// Request 42 is also checked against the activity state inside onReceiveGreeting. Request
		// 44 passes mSelectedGreeting, so the local row removed is whichever greeting is selected
		// when the reply arrives.
		switch (request_id) {
    	case 30:
    		onReceiveUserInfo(response);
    		break;
    	case 38:
    		onReceiveUserGreetingUpdate(response);
    		break;
    	case 41:
    		onReceiveGreetingList(response);
    		break;
    	case 42:
    		if (Activity_Status == ACTIVITY_ACTIVED){
    			onReceiveGreeting(response);
    		}
    		break;
    	case 44:
    		onReceiveRemoved(mSelectedGreeting);
    		break;
    	}
	}

	/**
	 * The failure cases pass null so the handlers only reset the UI. A 401 or 403 also closes any
	 * dialog and opens login. response is dereferenced here without a null check.
	 */
	public void notifyError(BetterHttpResponse response, int request_id) {
		switch (request_id) {
    	case 44:
    		onReceiveRemoved(null);
    		break;
    	case 42:
			onReceiveGreeting(null);
			break;
    	case 38:
    		onReceiveUserGreetingUpdate(null);
    		break;
    	}
		if (response.getStatusCode() == 401 || 
				response.getStatusCode() == 403) {
			onSaving(false);
			MyApplication.showLogin(this);
		}

	}

	/**
	 * Same null routing as notifyError, but with no login redirect.
	 */
	public void notifyNoConnection(int request_id) {
		System.out.println("notifyNoConnection");
		switch (request_id) {
    	case 44:
    		onReceiveRemoved(null);
    		break;
    	case 42:
			onReceiveGreeting(null);
			break;
    	case 38:
    		onReceiveUserGreetingUpdate(null);
    		break;
    	}
	}

	/**
	 * Same null routing as notifyNoConnection, used when the request failed with an exception.
	 */
	public void notifyErrorConnecting(Exception e, int request_id) {
		System.out.println("notifyErrorConnecting");
		switch (request_id) {
    	case 44:
    		onReceiveRemoved(null);
    		break;
    	case 42:
			onReceiveGreeting(null);
			break;
    	case 38:
    		onReceiveUserGreetingUpdate(null);
    		break;
    	}
	}

	@Override
	public void onUserBecameActive() {}

	@Override
	public void onUserBecameDisconnected() {}

	/**
	 * Stops and hides the player before marking the tab inactive, so onReceiveGreeting ignores
	 * audio that arrives late.
	 */
	@Override
	public void tabWillGoInactive() {
		onClickCancelGreeting();
		
		Activity_Status = ACTIVITY_INACTIVED;
	}

	@Override
	public void tabWillGoActive() {
		Activity_Status = ACTIVITY_ACTIVED;
		mTrackProvider.onViewGreetings();
		
        // Re-queries and swaps the cursor on every activation, then refreshes both user info and
        // the greeting list from the server. The old cursor, which the swap closes, is no longer
        // managed.
        String whereClause = "activated=0";
        stopManagingCursor(mCursor);
    	mCursor = managedQuery(GreetingsProvider.CONTENT_URI, null, whereClause, null, null);
        
        if (mCursor != null){
        	mAdapter.changeCursor(mCursor);
        }
		
		init();
	}
	
	@Override
	public void onActivityBack(int status, Intent data) {
		System.out.println("GreetingActivity.onActivityBack: "+status);
		switch (status) {
		case Activity.RESULT_OK:
			init();
			break;
		}
	}

	@Override
	public void onLoadedCache(int requestId, Object obj) {
		
	}

	/**
	 * The adapter returns its cursor moved to the clicked row, and CursorParser turns that row
	 * into a Greeting to play.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		
		Greeting greeting = CursorParser.greetingFromCursor(c);
		onClickPlay(greeting);
	}
	
    private void onApplying(boolean applying){
    	onSaving(applying);
    }
	
	/**
	 * Network reachability is checked before the dialog opens and again on confirm, because the
	 * connection can drop while the dialog is open. This path sends "1" as the second argument,
	 * where onClickSelectGreeting sends "0".
	 */
	private void onClickApplyAll(){
		if (Utils.isNetworkReachable(this)) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    		alertbox.setCancelable(true);
    		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
    		alertbox.setTitle(R.string.greeting_apply_all_title);
    		alertbox.setMessage(R.string.greeting_apply_all_message);
    		alertbox.setPositiveButton(getString(R.string.greeting_apply_all_ok), new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int id) {
        	    		onClickCancelGreeting();
        	    		if (Utils.isNetworkReachable(GreetingCursorController.this)) {
	        				onApplying(true);
	        				mUserProvider.updateUserGreetingWithID(mSelectedGreeting.getmId(), "1", GreetingCursorController.this);
        	    		}
						else {
							Toast.makeText(GreetingCursorController.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
						}
        	    	}
        	  	});

    		alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int id) {
        	    	}
        	  	});
    		alertbox.show();
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * The menu is inflated on every open and stops the player. For the active greeting only Play
	 * stays visible. For any other greeting Apply-all is hidden and Remove shows only for
	 * greetings that are neither catalog nor system. With no selection every item stays visible.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		getMenuInflater().inflate(R.menu.greeting, menu);
		if (mSelectedGreeting != null){
			onStopPlayer();
			menu.setHeaderTitle(mSelectedGreeting.getmName());
	    	if (mSelectedGreeting.equals(mGreeting)){
	    		menu.findItem(R.id.greeting_menu_select).setVisible(false);
	    		menu.findItem(R.id.greeting_menu_remove).setVisible(false);
	    		menu.findItem(R.id.greeting_menu_apply_all).setVisible(false);
	    	}else{
	    		menu.findItem(R.id.greeting_menu_apply_all).setVisible(false);
	    		menu.findItem(R.id.greeting_menu_remove).setVisible(!StringUtils.isOne(mSelectedGreeting.getCatalog())
	    				&& !mSelectedGreeting.IsSystem());
	    	}
	    	mTrackProvider.onViewGreetingLongPress();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Suppresses the options menu until some greeting is selected.
		return (mSelectedGreeting != null) ? super.onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.greeting_menu_play:
				onClickPlay(mSelectedGreeting);
				break;
			case R.id.greeting_menu_select:
				onClickSelectGreeting();
				break;
			case R.id.greeting_menu_apply_all:
				onClickApplyAll();
				break;
			case R.id.greeting_menu_remove:
				onClickRemove();
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Deletes the local row and resets every contact pointing at it to -1 and an empty name,
	 * reusing the same whereArgs for both calls. Exceptions are swallowed. The dialog is dismissed
	 * in every case, including a null greeting.
	 */
	private void onReceiveRemoved(Greeting greeting){
    	if (greeting != null){
	        try {
				String[] whereArgs = new String[] { greeting.getmId() };
				String whereClause = "id_string" + "=" + "?";
				getContentResolver().delete(GreetingsProvider.CONTENT_URI, whereClause, whereArgs);
				
				ContentValues values = new ContentValues();
		        values.put("contact_greeting_id", -1);
		        values.put("contact_greeting_name", "");
		        whereClause = "contact_greeting_id" + "=" + "?";
		        getContentResolver().update(HiContactsProvider.CONTENT_URI, values, whereClause, whereArgs);
			} catch (Exception e) {
			}
			mSelectedGreeting = null;
    	}
    	onSaving(false);
	}
    
	/**
	 * The deleting dialog opens before the request is sent and is closed by onReceiveRemoved on
	 * success, error and no connection alike.
	 */
	private void onClickRemove(){
		if (Utils.isNetworkReachable(this)) {
    		onDeleting(true);
    		mGreetingProvider.deleteGreetingWithId(mSelectedGreeting.getmId(), this);
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The selection is stored even when offline or when item is null. The player then resets to
	 * 00:00 and shows a spinner until onReceiveGreeting delivers the audio.
	 */
	private void onClickPlay(Greeting item){
		mSelectedGreeting = item;
		if (Utils.isNetworkReachable(this)) {
			if (item != null){
		        mCanPlay = true;
		        mPlayerLayout.setVisibility(View.VISIBLE);
		        mTitle.setText(item.getmName());
		        mSeekBar.setProgress(0);
		        mTotalDurationTxt.setText("00:00");
		        mCurrentPositionTxt.setText("00:00");
		        mPlayerPlayBtn.setVisibility(View.GONE);
		        mPlayerLoading.setVisibility(View.VISIBLE);
				
				
		        mGreetingProvider.greetingWithId(item.getmId(), this);
			}
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onClickStop(){
		mSoundManager.stop();
	}
	
	/**
	 * Counts personal greetings with is_system=0 and catalog!=1. For example, 100 such rows shows
	 * the modal error and blocks recording, while 99 launches RecordGreetingActivity through the
	 * parent activity. The cursor is closed in both branches.
	 */
	private void onClickRecord(){
		onClickStop();
		if (Utils.isNetworkReachable(this)) {
    		String selection = "is_system" + "=0" + " AND " + "catalog" + "!=1";
    		Cursor c = getContentResolver().query(GreetingsProvider.CONTENT_URI, null, selection, null, 
    				null);

    		// personal greetings are capped on the server side
    		if (c.getCount() >= MAX_PERSONAL_GREETINGS)
    			MyApplication.showModalError(this, R.string.greeting_max_title, R.string.greeting_max_text);
    		else {
    			Intent intent = new Intent(this, RecordGreetingActivity.class);
				getParent().startActivityForResult(intent, 0);
    		}
			c.close();
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The update is sent only when both greetings are known and their ids differ. Picking the
	 * already active greeting just closes the player.
	 */
	private void onClickSelectGreeting(){
		onClickStop();
    	if (Utils.isNetworkReachable(this)) {
			showPlayer(false);
			if (mSelectedGreeting != null && mGreeting != null &&  !mGreeting.getmId().equals(mSelectedGreeting.getmId())){
				onSaving(true);
				mUserProvider.updateUserGreetingWithID(mSelectedGreeting.getmId(), "0", this);
				mTrackProvider = TrackingFactory.getProvider();
				mTrackProvider.onChangeDefaultGreeting(mSelectedGreeting.IsSystem());
			}
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onClickCancelGreeting(){
		onClickStop();
		showPlayer(false);
	}
	
	private void onClickConfig(){
		if (Utils.isNetworkReachable(this)) {
			openContextMenu(mConfig);
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Targets the active greeting, for the header cell's config button, which carries no position
	 * tag.
	 */
	private void onClickConfigGeneric(){
		mSelectedGreeting = mGreeting;
		if (Utils.isNetworkReachable(this)) {
			openContextMenu(mConfig);
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Toggles the stored preference and the live player together. A tracking event is sent only
	 * when the speaker is switched off.
	 */
	private void onClickSpeaker(View v){
		if(UserInfoManager.getSpeakerStatus(this)){
        	((ImageButton)v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
        	mSoundManager.enableSpeakerPhone(false);
        	
        	TrackingProvider trackProvider = TrackingFactory.getProvider();
        	trackProvider.onEnableLoudSpeaker(false);
        	UserInfoManager.setSpeakerStatus(this, false);
        }
        else {
        	((ImageButton)v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
        	mSoundManager.enableSpeakerPhone(true);
        	UserInfoManager.setSpeakerStatus(this, true);
        }
	}
	
	/**
	 * Resuming calls start() without data, so it continues the clip already loaded by
	 * onReceiveGreeting.
	 */
	private void onClickPlayerPlayPause(){
		
		if (mSoundManager.isPlaying()){
			mSoundManager.pause();
		}else{
			mSoundManager.start();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.greeting_active:
		case R.id.greeting_cell_play:
			// Both the active cell and its play icon play mGreeting, the active greeting.
			onClickPlay(mGreeting);	
			break;
		case R.id.record_box:
			onClickRecord();
			break;
		case R.id.greeting_cell_config:
			// A row's config button carries its list position as a String tag. A tag that is not
			// numeric would make Integer.valueOf throw.
			if (v.getTag() != null){
				int position = Integer.valueOf((String)v.getTag()); 
				Cursor c = (Cursor) mAdapter.getItem(position);
				mSelectedGreeting = CursorParser.greetingFromCursor(c);
				onClickConfig();
			}else{
				onClickConfigGeneric();
			}
			break;
		case R.id.greeting_player_play:
			onClickPlayerPlayPause();
			break;
		case R.id.greeting_player_speaker:
			onClickSpeaker(v);
			break;
		case R.id.greeting_player_select:
			onClickSelectGreeting();
			break;
		case R.id.greeting_player_cancel:
			onClickCancelGreeting();
			break;
		}
	}

	public void onStartPlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_pauze);
	}

	public void onPausePlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
	}

	/**
	 * Resets the position and seek bar but keeps the total duration, unlike onFinishPlay, which
	 * clears both.
	 */
	public void onStopPlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
        mCurrentPositionTxt.setText("00:00");
        mSeekBar.setProgress(0);
	}

	public void onFinishPlay() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
        mTotalDurationTxt.setText("00:00");
		mSeekBar.setProgress(0);
		
	}

	public void onLoadingPlayer(int messageID) {
		
	}

	/**
	 * The seek bar's max and the positions from onProgressPlayer use whatever unit the player
	 * reports, so the two stay consistent.
	 */
	public void onPreparePlayer(int duration) {
		mSeekBar.setMax(duration);
        mTotalDurationTxt.setText(AudioUtils.getDurationString());
	}

	public void onProgressPlayer(int position) {
		mSeekBar.setProgress(position);
        mCurrentPositionTxt.setText(AudioUtils.getPositionString(position));
	}

	/**
	 * Selects the row's greeting and opens the list's context menu, which reads mSelectedGreeting.
	 */
	public void onClickItemConfig(String id, int position) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		mSelectedGreeting = CursorParser.greetingFromCursor(c);
		openContextMenu(mGreetingList);
	}

	public void onClickItemPlay(String id, int position) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		Greeting greeting = CursorParser.greetingFromCursor(c);
		onClickPlay(greeting);
	}

	public void onClickItemStop(String id, int position) {
		onClickStop();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		mSelectedGreeting = CursorParser.greetingFromCursor(c);

		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back is always consumed. It first disables pending playback, then either closes a visible
	 * player or shows the exit prompt.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
			mCanPlay = false;
			if (mPlayerLayout.getVisibility() == View.VISIBLE){
				onClickCancelGreeting();
    			ret = true;
			}else{
	            ((MyApplication)getApplication()).showSystemExit(this);
	            ret = true;
			}
            break;
        }
        return ((ret) ? ret : super.onKeyDown(keyCode, event));
    }
	
	/**
	 * Stops the player before leaving for the help page, and shows a toast instead when offline.
	 */
	public void onActivityHelp(){
		doPausePlayer();
		
		if (Utils.isNetworkReachable(this)) {
			mTrackProvider.onViewGreetingHelp();
			Intent i = new Intent(this, WebActivity.class);
			i.setData(Uri.parse("https://faq.example/faq/FAQ.html"));
			startActivity(i);
		}
		else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public void doPausePlayer() {
		onClickCancelGreeting();
	}
	
	@Override
	public void onResumeMainTab() {
		init();
	}
	
	@Override
	public void onPauseMainTab() {
		doPausePlayer();
	}

	/**
	 * Releases the sound manager before the activity finishes.
	 */
	@Override
	public void finish() {
		mSoundManager.finish();
		super.finish();
	}
	/**
	 * After the base task's post-execute step, re-flags the active greeting so the activated
	 * values match mGreeting once the refreshed list has been stored.
	 */
	class ParseTask extends ParseGreetingsTask{
		
		public ParseTask(ContentResolver resolver){
			super(resolver);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (mGreeting != null){
				markAsActivated(mGreeting);
			}
		}
	};
}
