/*
 * Shows one contact's photo, name and up to five phone numbers, lets the user call or text them,
 * and plays, changes or clears the voicemail greeting set for that contact. The contact comes from
 * the launching intent or, when only an id is given, from a network lookup; either way
 * onCreateBindView fills the views, and it runs again whenever a new contact object arrives.
 * Lookup, delete, greeting audio and greeting reset all report back through the
 * NotifiedHttpRequest callbacks, which route by numeric tag to the matching handler. Outcomes are
 * passed back to the caller through setResult codes 10 and 11, and the overridden finish releases
 * the sound manager before the activity closes.
 */
package com.norrario.mercury.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.common.TelephonyHelper;
import com.norrario.framework.activity.CustomActivity;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.Greeting;
import com.norrario.framework.model.PhoneData;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.CustomGreetingAdapter;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDetailsActivity extends CustomActivity implements View.OnClickListener,
		NotifiedHttpRequest, SoundPlayer, CustomGreetingAdapter.OnClickItemPlayBackListener, CustomGreetingAdapter.OnClickItemConfigListener {
	/**
	 * Ids for the options menu items; CMNU_SEND has the same value 2 as MNU_DELETE, but it does
	 * not clash because it is used only in the separate context menu built in onCreateContextMenu.
	 */
	private static final int MNU_EDIT = 1;
	private static final int MNU_DELETE = 2;
	private static final int CMNU_SEND = 2;
	private static final String TAG = "ContactDetailsActivity";
	/**
	 * The contact on screen. It stays null when the activity was started with neither extra, and
	 * in that case onCreateBindView and the options menu show nothing.
	 */
	private ContactNorrario mContact;
	@InjectView(R.id.backButton) private View mBackBtn;
	//Contact details ui elements
    private ImageButton mPhone1Icon;
    private ImageButton mPhone2Icon;
    private ImageButton mPhone3Icon;
    private ImageButton mPhone4Icon;
    private ImageButton mPhone5Icon;
    private Button mSendSms;
    private ImageView mPhotoView;
    private TextView mFullNameView;
    private TextView mPhoneView;
    private TextView mHomeView;
    private TextView mOfficeView;
    private TextView mPhone4;
    private TextView mPhone5;
	private Button mDisableFilterBtn;
	//Play cell UI elments
	private ImageView mPlayCell;
    private TextView mGreetingNaneCellPlayer;
    private ImageView mConfigVoiceMail;

    // greeting player Ui elements
    private View mGreetingCellImg;
    private Button mChangeGreetBtn;
    private Button mCancelBtn;
    private ImageButton mPlayerSpeakerBtn;
    private View mPlayerLayout;
    private TextView mGreetTitle;
    private ImageButton mPlayImage;
    private ProgressBar mProgressPlayer;
    private SeekBar             mSeekBar;
    /**
     * A single progress dialog shared by deleting and saving; onDeleting and onSaving both store
     * into this field and dismiss from it.
     */
    private Dialog mLoadingDialog;
    private CheckBox mCheckVoiceMail;
    private GreetingProvider mGreetingProvider;
    private ContactsProvider mContactProvider;
	private CachedUserProvider mUserProviderCached;
	private BytePlayerManager mSoundManager;
	/**
	 * Tracks which state the speaker button shows; it starts true and is flipped only in
	 * onClickSpeaker.
	 */
	private boolean mIsSpeakerEnabled = true;
	private TextView            mCurrentPosition;
	private TextView            mTotalDuration;
	private TrackingProvider mTrackProvider;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail);
        Injector.get(this).inject();
        // The activity implements SoundPlayer, and the player callbacks near the end of this class
        // drive the play icon, seek bar and time labels.
        mSoundManager = new BytePlayerManager(this, this);
        mGreetingProvider = GreetingsFactory.getFactory();
        mContactProvider = ContactsFactory.getFactory();
		mUserProviderCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		// Called here, before onCreateBindView and onClickPlay read getUserInfo to find the
		// account's system greeting.
		mUserProviderCached.loadCache();
        mContact = (ContactNorrario)getIntent().getParcelableExtra("contact");
        // Opened with the contact's id only (a voicemail's caller): its info arrives as tag 15.
        if (mContact == null && getIntent().hasExtra("idContact"))
            mContactProvider.infoOfContact(getIntent().getStringExtra("idContact"), this);
        mPhotoView = (ImageView) findViewById(R.id.imageContact1);
		mBackBtn.setOnClickListener(this);
        mPhone1Icon = (ImageButton) findViewById(R.id.contact_phone_icon);
        mPhone1Icon.setOnClickListener(this);
        mPhone2Icon = (ImageButton) findViewById(R.id.contact_home_icon);
        mPhone2Icon.setOnClickListener(this);
        mPhone3Icon = (ImageButton) findViewById(R.id.contact_item3_icon);
        mPhone3Icon.setOnClickListener(this);
        mPhone4Icon = (ImageButton) findViewById(R.id.contact_item4_icon);
        mPhone4Icon.setOnClickListener(this);
        mPhone5Icon = (ImageButton) findViewById(R.id.contact_item5_icon);
        mPhone5Icon.setOnClickListener(this);
        mSendSms = (Button) findViewById(R.id.contact_detail_send_btn);
        mSendSms.setOnClickListener(this);
        mPhoneView = (TextView) findViewById(R.id.contact_phone);
        mPhoneView.setOnClickListener(this);
        mHomeView = (TextView) findViewById(R.id.contact_home);
        mHomeView.setOnClickListener(this);
        mOfficeView = (TextView) findViewById(R.id.contact_office);
        mOfficeView.setOnClickListener(this);
        mPhone4 = (TextView) findViewById(R.id.contact_item4);
        mPhone4.setOnClickListener(this);
        mPhone5 = (TextView) findViewById(R.id.contact_item5);
        mPhone5.setOnClickListener(this);
        mFullNameView = (TextView) findViewById(R.id.contact_detail_fullname);
        mPlayCell = (ImageView) findViewById(R.id.greeting_cell_play);
        mPlayCell.setOnClickListener(this);
        mGreetingNaneCellPlayer = (TextView) findViewById(R.id.greeting_cell_name);
        mConfigVoiceMail = (ImageView) findViewById(R.id.greeting_cell_config);
        mConfigVoiceMail.setOnClickListener(this);
        mGreetingCellImg = findViewById(R.id.greeting_cell_img);
        mChangeGreetBtn = (Button) findViewById(R.id.greeting_player_select);
        mChangeGreetBtn.setText(R.string.change);
        mChangeGreetBtn.setOnClickListener(this);
        mCancelBtn = (Button) findViewById(R.id.greeting_player_cancel);
        mCancelBtn.setOnClickListener(this);
        mPlayerSpeakerBtn = (ImageButton) findViewById(R.id.greeting_player_speaker);
        mPlayerSpeakerBtn.setOnClickListener(this);
        mPlayerLayout = findViewById(R.id.greeting_player_layout);
        mGreetTitle = (TextView) findViewById(R.id.greeting_player_title);
        mPlayImage = (ImageButton) findViewById(R.id.greeting_player_play);
        mPlayImage.setOnClickListener(this);
        mProgressPlayer = (ProgressBar) findViewById(R.id.greeting_player_progress);
        mSeekBar                = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);
        mCurrentPosition        = (TextView) findViewById(R.id.inboxPositionText);
        mTotalDuration          = (TextView) findViewById(R.id.inboxDurationText);
        mCheckVoiceMail = (CheckBox) findViewById(R.id.contact_details_inbox_check);
        mDisableFilterBtn = (Button) findViewById(R.id.contact_detail_disable_filter);
        mDisableFilterBtn.setOnClickListener(this);
        // Registering the send button lets onClickSendSms open the number picker built in
        // onCreateContextMenu from code.
        registerForContextMenu(mSendSms);
        // Runs with the intent's contact. When only an id was given, mContact is still null here,
        // and the bind is repeated from onReceiveContactInfo.
        onCreateBindView();
        setTitle();
        mTrackProvider = TrackingFactory.getProvider();
        mTrackProvider.onViewContactDetail();
    }


    private void setTitle(){
        ((TextView) findViewById(R.id.headerText)).setText(R.string.contact_detail_title);
    }

    /**
     * Stores the platform code as the button's tag and shows its icon: 1 gives the hi icon, 2
     * gives the mtv icon, and any other code clears the image.
     */
    private void setPlatformToView(ImageButton button, int code) {
		button.setTag(Integer.valueOf(code));
		switch (code) {
		case 1:
			button.setImageResource(R.drawable.ic_hi_contact_bigger);
			break;
		case 2:
			button.setImageResource(R.drawable.ic_mtv_contact_bigger);
			break;
		default:
			button.setImageBitmap(null);
			break;
		}
	}
    /**
     * Fills every contact view from mContact and does nothing while it is null. It is called at
     * start, after a lookup reply, and after an edit result with code 10.
     */
    private void onCreateBindView() {
		if(mContact != null){
			byte[] imageData = mContact.getRawImage();
			if(imageData == null){
				mPhotoView.setImageResource(R.drawable.ic_contact_big);
			}else{
				// scale the contact photo to fit the size of the default contact image
				Bitmap raw = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				Bitmap background = BitmapFactory.decodeResource(getResources(),R.drawable.ic_contact_big);
				int w = background.getWidth();
			    int h = background.getHeight();
			    int imageDataW = raw.getWidth();
			    int imageDataH = raw.getHeight();
			    // Taking the smaller of the two ratios makes the whole photo fit inside the
			    // default image's box with its aspect ratio kept; e.g. a 100x100 default and a
			    // 200x50 photo give min(0.5, 2.0) = 0.5, so the result is 100x25.
			    float scale = Math.min((float) w/imageDataW, (float) h/imageDataH);
			    Matrix matrix = new Matrix();
			    matrix.postScale(scale, scale);
			    Bitmap resizedBitmap = Bitmap.createBitmap(raw, 0, 0, imageDataW, imageDataH, matrix, false);
				mPhotoView.setImageBitmap(resizedBitmap);
			}
			mGreetingCellImg.setVisibility(View.GONE);
			// A personal greeting of "-1" means the contact has none of its own. Then the
			// disable-filter button is hidden, and the name shown is that of the account's system
			// greeting read from cached user info.
			if(!"-1".equals(mContact.getPersonalGreeting())){
				mDisableFilterBtn.setVisibility(View.VISIBLE);
				mGreetingNaneCellPlayer.setText(mContact.getGreetName());
				mGreetTitle.setText(mContact.getGreetName());
			}else{
				mDisableFilterBtn.setVisibility(View.GONE);
				Greeting systemGr = Greeting.parseFromUserInfoObject(mUserProviderCached.getUserInfo());
				// If the user info yields no greeting, the name labels keep whatever text they
				// already had.
				if(systemGr != null){
					mGreetingNaneCellPlayer.setText(systemGr.getmName());
					mGreetTitle.setText(systemGr.getmName());
				}
			}
			mFullNameView.setText(mContact.getFullName());
			List<PhoneData> list = mContact.getPhones();
			// phone type codes
			for (PhoneData phone : list) {
				if("3".equals(phone.getType())){
					mPhoneView.setText(phone.getNumber());
				}else if("1".equals(phone.getType())){
					mHomeView.setText(phone.getNumber());
				}else if("10".equals(phone.getType())){
					mOfficeView.setText(phone.getNumber());
				}else if("30".equals(phone.getType())){
					mPhone4.setText(phone.getNumber());
				}else if("21".equals(phone.getType())){
					mPhone5.setText(phone.getNumber());
				}
			}

			mSeekBar.setProgress(0);
			// The checkbox is set only when both forwarding values agree: "0" checks it, and "1"
			// or any other value unchecks it. If the two values differ, it keeps its previous
			// state.
			if(mContact.getForwardingCalls().equals(mContact.getPersonalForwardingCalls())){
				if("0".equals(mContact.getForwardingCalls())){
					mCheckVoiceMail.setChecked(true);
				}else if("1".equals(mContact.getForwardingCalls())){
					mCheckVoiceMail.setChecked(false);
				}else{
					Log.e(TAG, "invalid forwarding call");
					mCheckVoiceMail.setChecked(false);
				}
			}
		}
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false while no contact is loaded keeps the options menu from being shown at
        // all.
        return mContact != null;
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
		// Clearing first stops items from piling up, since this runs every time the menu is about
		// to open.
		menu.clear();

        menu.add(Menu.NONE, MNU_EDIT, Menu.NONE, R.string.edit).setIcon(R.drawable.ic_menu_edit);
        menu.add(Menu.FIRST, MNU_DELETE, 1, R.string.delete).setIcon(R.drawable.ic_menu_delete);
        
        return super.onPrepareOptionsMenu(menu);
    } 

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		
		// Both actions need the network and show a toast instead when it is unreachable. Edit uses
		// request code 0, and its result comes back through onActivityResult.
		switch(item.getItemId()){
			case MNU_EDIT:
				if(Utils.isNetworkReachable(this)){
					Intent intent = new Intent(this, EditContactActivity.class);
					intent.putExtra("contact", mContact);
					startActivityForResult(intent, 0);
				}else{
					Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
				}
				break;
			case MNU_DELETE:
				if(Utils.isNetworkReachable(this)){
					onClickDeleteContact();
				}else{
					Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				handled = false;
		}
		
		return handled;
    }
    
	
	/**
	 * Asks for confirmation: only the positive button starts deleteContacts, and the negative one
	 * just lets the dialog close.
	 */
	private void onClickDeleteContact(){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(true);	  
		alertbox.setMessage(R.string.contact_remove_text);	  
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.setTitle(R.string.contact_remove_title);
		alertbox.setPositiveButton(getString(R.string.delete),			
			new DialogInterface.OnClickListener() {							
			 
			@Override	  
		public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deleteContacts();
			}
		});
		alertbox.setNegativeButton(getString(R.string.cancel),			
		new DialogInterface.OnClickListener() {							
		 
		@Override	  
	public void onClick(DialogInterface dialog, int which) {
		 
			}
		});
		// display box
		alertbox.show();
	}
	
	
	
	/**
	 * Shows the blocking dialog, then asks the provider to delete. The reply arrives with tag 17
	 * in notifySuccess or in one of the error callbacks.
	 */
	private void deleteContacts() {
		onDeleting(true);
		ContactsProvider provider = ContactsFactory.getFactory();
		provider.deleteContactWithId(mContact.getId(), this);
	}

	
	private void onDeleteError(){
		onDeleting(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}
	
	/**
	 * true opens an indeterminate dialog that the user cannot cancel and stores it in
	 * mLoadingDialog; false dismisses it if one was ever created.
	 */
	private void onDeleting(boolean status){
		if(status){
			mLoadingDialog = ProgressDialog.show(this,"",  getString(R.string.deleting), true, false);
		}else{
			if(mLoadingDialog != null){
				mLoadingDialog.dismiss();
			}
		}
	}
	
    /**
     * Puts the seek bar back at zero and makes the total duration label visible again.
     */
    private void cancelCurrentPlay(){
       
        mSeekBar.setProgress(0);
        mTotalDuration.setVisibility(View.VISIBLE);
        
    }
    
    /**
     * Opens the context menu registered on the send button, so the numbers are offered as a list
     * rather than an SMS being sent directly.
     */
    private void onClickSendSms(){
    	mTrackProvider.onViewContactPhonesDlg();
    	openContextMenu(mSendSms);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	// Rebuilt on each opening, so it always reflects the numbers currently shown.
    	menu.clear();
		
		if(mContact != null){
			if(!TextUtils.isEmpty(mPhoneView.getText())){
				// Each item carries an ACTION_SENDTO intent with an smsto URI, which Android
				// starts when the item is chosen; the order values 1 to 5 keep the numbers in
				// screen order, and all items share the id CMNU_SEND.
				MenuItem item = menu.add(Menu.NONE, CMNU_SEND, 1, mPhoneView.getText());
				
				Uri uri = Uri.parse("smsto:" + mPhoneView.getText());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				item.setIntent(sendSMSIntent);
			}
			
			if(!TextUtils.isEmpty(mHomeView.getText())){
				MenuItem item = menu.add(Menu.NONE, CMNU_SEND, 2, mHomeView.getText());
				
				Uri uri = Uri.parse("smsto:" + mHomeView.getText());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				item.setIntent(sendSMSIntent);
			}
			
			if(!TextUtils.isEmpty(mOfficeView.getText())){
				MenuItem item = menu.add(Menu.NONE, CMNU_SEND, 3, mOfficeView.getText());
				
				Uri uri = Uri.parse("smsto:" + mOfficeView.getText());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				item.setIntent(sendSMSIntent);
			}
			
			if(!TextUtils.isEmpty(mPhone4.getText())){
				MenuItem item = menu.add(Menu.NONE, CMNU_SEND, 4, mPhone4.getText());
				
				Uri uri = Uri.parse("smsto:" + mPhone4.getText());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				item.setIntent(sendSMSIntent);
			}
			
			if(!TextUtils.isEmpty(mPhone5.getText())){
				MenuItem item = menu.add(Menu.NONE, CMNU_SEND, 5, mPhone5.getText());
				
				Uri uri = Uri.parse("smsto:" + mPhone5.getText());
				Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
				item.setIntent(sendSMSIntent);
			}
			
			// With no numbers, the menu stays empty and no header is set.
			if(menu.size() > 0){
				menu.setHeaderTitle(getString(R.string.contact_detail_context_send));
			}
		}
	}
    
    /**
     * This shows the player with a spinner in place of the play button. The audio arrives later
     * under tag 42 in onReceiveGreeting. Nothing happens while no contact is loaded.
     */
    private void onClickPlay() {
    	if(mContact == null) return;
    	if(Utils.isNetworkReachable(this)){
    		mPlayerLayout.setVisibility(View.VISIBLE);
    		mGreetTitle.setText(mContact.getGreetName());
    		mPlayImage.setVisibility(View.GONE);
			mProgressPlayer.setVisibility(View.VISIBLE);
    		// A contact with its own greeting has that id fetched. "-1" falls back to the system
    		// greeting from cached user info, and if none parses, no request is sent.
    		if(!"-1".equals(mContact.getPersonalGreeting())){
    			mGreetingProvider.greetingWithId(mContact.getPersonalGreeting(), this);
    		}else{
				mDisableFilterBtn.setVisibility(View.GONE);
    			Greeting systemGr = Greeting.parseFromUserInfoObject(mUserProviderCached.getUserInfo());
    			if(systemGr != null){
    				mGreetingProvider.greetingWithId(systemGr.getmId(), this);
    			}
    		}
    	}else{
    		Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
    	}
	}
    
    private void onClickConfigGreeting(){
    	if(Utils.isNetworkReachable(this)){
    		if(mContact != null){
    			// Stops playback and hides the player before leaving, so audio does not keep
    			// playing behind ContactGreetingActivity; that screen's result also comes to
    			// onActivityResult under request code 0.
    			onClickCancelGreeting();
    			Intent intent = new Intent(this, ContactGreetingActivity.class);
    			intent.putExtra("contact", mContact);
    			startActivityForResult(intent, 0);
    		}
    	}else{
    		Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
	
	private void onClickCall(TextView v) {

		// Empty number views are ignored, so tapping a blank slot dials nothing.
		if(!TextUtils.isEmpty(v.getText())){
			TelephonyHelper.startNativeCall(this, v.getText().toString());
		}
	}
   
    /**
     * Sets the contact's greeting to "-1", removing its personal greeting; the reply comes back
     * with tag 23, and the screen then closes with result 10.
     */
    private void onClickDisableFilters(){
    		onSaving(true);
    		mContactProvider.insertContactGreetingWithIdContact(mContact.getId().toString(), "-1", this);
    }

	private void onClickStop(){
		mSoundManager.stop();
	}
    
	private void onClickCancelGreeting(){
		onClickStop();
		showPlayer(false);
	}
	
	private void onClickPlayerPlayPause(){
		if(mSoundManager.isPlaying()){
			mSoundManager.pause();
		}else{
			mSoundManager.start();
		}
	}
	
	private void onClickSpeaker(View v){
		// The icon and the player follow the new state first, and then mIsSpeakerEnabled is
		// inverted to match.
		if(mIsSpeakerEnabled){
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
			mSoundManager.enableSpeakerPhone(false);
		}else{
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
			mSoundManager.enableSpeakerPhone(true);
		}
		// The conditional expression is simply a negation of the current value.
		mIsSpeakerEnabled = !mIsSpeakerEnabled ? true : false;
	}
	
	private void onClickBackButton(){
		// A synthetic back key goes through onKeyDown, so the header back button stops audio and
		// finishes in the same way as the hardware key.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
    @Override
	public void onClick(View v) {
		// Routes each registered click by view id: the five number views dial, the five icons all
		// open MtvActivity, and the config cell and the player's select button share one handler.
		switch (v.getId()) {
		case R.id.contact_phone:
		case R.id.contact_home:
		case R.id.contact_office:
		case R.id.contact_item4:
		case R.id.contact_item5:
			onClickCall((TextView)v);
			break;
		case R.id.contact_detail_send_btn:
			onClickSendSms();
			break;
		case R.id.contact_phone_icon:
		case R.id.contact_home_icon:
		case R.id.contact_item3_icon:
		case R.id.contact_item4_icon:
		case R.id.contact_item5_icon:
			onClickHiMTV((ImageButton)v);
			break;
		case R.id.contact_detail_disable_filter:
			onClickDisableFilters();
			break;
		case R.id.greeting_cell_play:
			onClickPlay();
			break;
		case R.id.greeting_cell_config:
			onClickConfigGreeting();
			break;
		case R.id.greeting_player_play:
			onClickPlayerPlayPause();
			break;
		case R.id.greeting_player_speaker:
			onClickSpeaker(v);
			break;
		case R.id.greeting_player_select:
			onClickConfigGreeting();
			break;
		case R.id.greeting_player_cancel:
			onClickCancelGreeting();
			break;
		case R.id.backButton:
			onClickBackButton();
			break;
		default:
			break;
		}
	}
    
    /**
     * The tapped button is not used: each platform icon opens the same screen with a bottom-to-top
     * slide.
     */
    private void onClickHiMTV(ImageButton v){
    	Intent intent = new Intent(this, MtvActivity.class);
    	startActivity(intent);
        overridePendingTransition(R.anim.sile_bottom_to_top, R.anim.slide_top_to_bottom);
    }
    
    private void onReceiveGreeting(BetterHttpResponse data){
    	// Replies that arrive while the activity is not active are dropped, so no views are
    	// touched then.
    	if(Activity_Status == ACTIVITY_ACTIVED){
    		// null stands for a failed request. Both the spinner and the play button are hidden,
    		// and the player layout stays as onClickPlay left it.
    		if(data != null){
    			mProgressPlayer.setVisibility(View.GONE);
    			mPlayImage.setVisibility(View.VISIBLE);
    			try {
					byte[] rawData = data.getResponseBodyAsBytes();
					if(rawData != null) {
						showPlayer(true);
						// Playback starts with the speaker state read from stored user settings
						// for this context.
						mSoundManager.start(rawData, UserInfoManager.getSpeakerStatus(ContactDetailsActivity.this));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}else{
    			mPlayImage.setVisibility(View.GONE);
    			mProgressPlayer.setVisibility(View.GONE);
    		}
    	}
    }
    
    private void showPlayer(boolean playerState){
			if(playerState){
				mPlayerLayout.setVisibility(View.VISIBLE);
			}else{
				mPlayerLayout.setVisibility(View.GONE);
			}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    	System.out.println("ContactDetailsACtivity.onActivityResult: " + resultCode);
    	
		// Every result from the child screens is passed on to this activity's own caller, so a
		// change made there also reaches it.
		setResult(resultCode, data);
		
		// Code 10 means the child returned an updated contact in the "contact" extra; it replaces
		// mContact and is bound again.
		if(resultCode == 10){
			mContact = (ContactNorrario) data.getParcelableExtra("contact");
			onCreateBindView();
		}
	}
    
    /**
     * Any status other than 200 only closes the dialog and keeps the screen open. A 200 returns
     * result 11 with the deleted contact to the caller and closes.
     */
    private void onReceiveContactDelete(BetterHttpResponse data){
    	onDeleting(false);
    	if(data.getStatusCode()==200){
    		Intent intent = new Intent();
    		intent.putExtra("contact", mContact);
    		setResult(11, intent);
    		finish();
    	}
	}
    
	/**
	 * Expects a JSON object whose "contactlist" array holds the contact as its first entry. An
	 * empty array leaves mContact unchanged, but the bind still runs; read or parse failures are
	 * printed, and the screen is not rebound.
	 */
	private void onReceiveContactInfo(BetterHttpResponse data){
		try {
			// The body bytes are decoded with the platform default charset.
			String stringRespData = new String(data.getResponseBodyAsBytes());
			JSONObject jobj = new JSONObject(stringRespData);
			JSONArray infoContactParsed = jobj.getJSONArray("contactlist");
			if (infoContactParsed.length() > 0) {
				mContact = new ContactNorrario(infoContactParsed.getJSONObject(0));
			}
			onCreateBindView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply body is not inspected: any success for tag 23 counts as done, and the local copy
	 * is updated to match and returned with result 10.
	 */
	private void onReceiveInserContactGreeting(BetterHttpResponse data){
			mContact.setPersonalGreeting("-1");
			Intent intent = new Intent();
			intent.putExtra("contact", mContact);
			onSaving(false);
			setResult(10, intent);
			finish();
	}
	
	private void onSavingError(){
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}
	
	/**
	 * true shows the saving dialog only if none is showing. A true that arrives while one is
	 * already showing fails the first condition and dismisses it in the else branch, and false
	 * dismisses any dialog.
	 */
	private void onSaving(boolean status){
		if(status && (mLoadingDialog == null
					|| !mLoadingDialog.isShowing())){
			mLoadingDialog = ProgressDialog.show(this,"", getString(R.string.saving), true, false);
		}else{
			if(mLoadingDialog != null){
				mLoadingDialog.dismiss();
			}
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Tags identify the request: 15 is the contact lookup, 17 the delete, 42 the greeting
		// audio and 23 the greeting reset.
		switch (tag) {
		case 15:
			onReceiveContactInfo(data);
			break;
		case 17:

			try {
				// The body is printed for logging, and any failure reading it is ignored, since
				// only the status code is used next.
				System.out.println(data.getResponseBodyAsString());
			} catch (Exception e) {
			}
			onReceiveContactDelete(data);
			break;
		case 42:
			onReceiveGreeting(data);
			break;
		case 23:
			onReceiveInserContactGreeting(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// All three failure callbacks map the tags to the same handlers. Tag 15 has no case, so a
		// failed lookup leaves the screen unfilled.
		switch (tag) {
		case 17:
			onDeleteError();
			break;
		case 23:
			onSavingError();
			break;
		case 42:
			onReceiveGreeting(null);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void notifyNoConnection(int tag) {
		switch (tag) {
		case 17:
			onDeleteError();
			break;
		case 23:
			onSavingError();
			break;
		case 42:
			onReceiveGreeting(null);
			break;
		default:
			break;
		}
	}


	@Override
	public void notifyErrorConnecting(Exception ex, int tag) {
		switch (tag) {
		case 17:
			onDeleteError();
			break;
		case 23:
			onSavingError();
			break;
		case 42:
			onReceiveGreeting(null);
			break;
		default:
			break;
		}
		
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean handled = true;
    	
    	// Back stops any audio playing through AudioUtils before closing; other keys get the
    	// default handling.
    	switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	AudioUtils.stopPlaying();
            finish();
            break;
        default:
        	handled = super.onKeyDown(keyCode, event);
        	break;
        }
    	
    	return handled;
    }


	@Override
	public void onClickItemPlay(String url, int position) {
		
	}

	@Override
	public void onClickItemConfig(String id, int position) {
		
	}

	@Override
	public void onClickItemStop(String url, int position) {
		
	}

	@Override
	public void onStartPlayer() {
		// Start shows the pause icon, while pause, finish and stop put the play icon back.
		mPlayImage.setImageResource(R.drawable.player_ico_pauze);
	}

	@Override
	public void onPausePlayer() {
		mPlayImage.setImageResource(R.drawable.player_ico_play);
	}

	@Override
	public void onFinishPlay() {
		mPlayImage.setImageResource(R.drawable.player_ico_play);
		// Finish and stop also reset the elapsed label and the seek bar to the start.
		mCurrentPosition.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onStopPlayer() {
		mPlayImage.setImageResource(R.drawable.player_ico_play);
		mCurrentPosition.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onLoadingPlayer(int percent) {
	}

	@Override
	public void onPreparePlayer(int duration) {
		// Setting the maximum to the reported duration lets onProgressPlayer pass its position
		// straight to setProgress.
		mSeekBar.setMax(duration);
		// The duration text comes from AudioUtils, not from the duration passed in.
		mTotalDuration.setText(AudioUtils.getDurationString());
	}

	@Override
	public void onProgressPlayer(int miliseconds) {
		mSeekBar.setProgress(miliseconds);
		mCurrentPosition.setText(AudioUtils.getPositionString(miliseconds));
	}
	
	
	@Override
	public void finish(){
		// The sound manager is released before the activity closes; the back paths and the result
		// paths that call finish all pass through this override.
		mSoundManager.finish();
		super.finish();
	}
    
}
