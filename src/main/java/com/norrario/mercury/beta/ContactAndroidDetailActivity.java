/*
 * Shows one device contact's name, up to five phone numbers and photo, along with the greeting
 * assigned to that contact and a player to listen to it. onCreate reads the contact id, lookup key
 * and display name from the launching intent and fills the number slots with a synchronous
 * Contacts query. Through the shared AsyncQuery handler it then queries the phones table, whose
 * completion reloads the photo, and the HiContactsProvider row, whose result sets the greeting id,
 * greeting name and remote id. Network results come back through the NotifiedHttpRequest
 * callbacks: tag 23 is the greeting reset and tag 42 is the greeting audio download. Downloaded
 * audio goes to BytePlayerManager, whose SoundPlayer callbacks update the play button, seek bar
 * and time labels.
 */
package com.norrario.mercury.beta;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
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
import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.CustomGreetingAdapter;
import com.norrario.mercury.controllers.MtvActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.NewDeviceActivity;
import com.norrario.mercury.model.HiRawContact;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ContactAndroidDetailActivity extends CustomActivity implements
		View.OnClickListener, NotifiedHttpRequest, SoundPlayer, CustomGreetingAdapter.OnClickItemPlayBackListener, CustomGreetingAdapter.OnClickItemConfigListener {

	private static final String TAG = "ContactDetailsActivity";
    /**
     * Filled by Injector.inject() in onCreate; every other view field is looked up with
     * findViewById in loadView.
     */
    @InjectView(R.id.imageContact1) 	private ImageView 		mContactImage;
    @InjectView(R.id.btn_no_imported)	private Button 		mNoImportBtn;
	private CheckBox 		mCheckVoiceMail;
	private Button 			mSendSms;
	private Button 			mChangeGreetBtn;
	private Button 			mCancelBtn;
	private ImageButton		mPhone1Icon;
	private ImageButton		mPhone2Icon;
	private ImageButton		mPhone3Icon;
	private ImageButton		mPhone4Icon;
	private TextView		mPhone4;
	private ImageButton		mPhone5Icon;
	private TextView		mPhone5;
    @InjectView(R.id.backButton)
    private View 	mBackBtn;
	private TextView 		mPhoneView;
	private TextView 		mHomeView;
	private TextView 		mOfficeView;
	private TextView 		mFullNameView;
	private ImageView 		mPlayCell;
	private View 			mGreetingCellImg;
	private TextView 		mGreetingNaneCellPlayer;
	private View 			mGreetingCellView;
	private ImageView 		mConfigVoiceMail;
	private View 			mPlayerLayout;
	private TextView 		mGreetTitle;
	private ImageButton 	mPlayImage;
	private ProgressBar 	mProgressPlayer;
	private boolean 		mIsSpeakerEnabled=true;
	private ImageButton 	mPlayerSpeakerBtn;
	private SeekBar 		mSeekBar;
	private TextView 		mCurrentPosition;
	private TextView 		mTotalDuration;
	private Dialog 			mLoadingDialog;
	private ContactsProvider mContactProvider;
	private BytePlayerManager mSoundManager;
	private GreetingProvider 		mGreetingProvider;
	/**
	 * Contacts provider _id, taken from the "_id" extra as a string; it is the CONTACT_ID filter
	 * for phones, the path of the photo URI and the internal_id of the hi-contact row.
	 */
	private String 					mContactID;
	private String 			mLookupKey;
	private String 			mDisplayName;
	private String 					mGreetingName;
	/**
	 * "-1" means the contact has no personal greeting, and the user's default greeting from cached
	 * user info is used instead.
	 */
	private String 					mGreetingId;
	private CachedUserProvider 		mUserProviderCached;
	private static final int CMNU_SEND = 2;
	private TrackingProvider 	mTrackProvider;
	private Button mDisableFilterBtn;
	/**
	 * Server-side id from the hi-contact row's id_string column; it stays empty when no row is
	 * found, and then onClickDisableFilters sends nothing.
	 */
	private String				mRemoteId = "";
	/**
	 * Maps each shown number to the icon id of its slot. loadPhones fills it and bindHiContact
	 * removes numbers that also appear in the hi-contact row. Empty slots share the key "", so the
	 * last put wins: with home and phone5 both empty, "" ends up mapped to contact_item5_icon.
	 */
	private HashMap<String,Integer>	mPhones = new HashMap<String, Integer>();

	/**
	 * Tokens tell the two queries apart in onQueryComplete, and they let cancelOperation cancel
	 * only the pending query of one kind.
	 */
	private static final int QUERY_TOKEN_PHONES = 1;
	private static final int QUERY_TOKEN_HI_CONTACT = 2;
	private AsyncQueryHandler 	mQueryHandler;
	/**
	 * True once the stored last-sync value for the current user is above -1. It gates opening the
	 * greeting editor in onClickConfigGreeting.
	 */
	private boolean				mCanEdit=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
        // Must run before loadView, which sets a listener on the injected mBackBtn.
        Injector.get(this).inject();
		mGreetingProvider = GreetingsFactory.getFactory();
		mUserProviderCached = (CachedUserProvider) UserFactory
				.getFactory(Provider.HTTP_CACHED);
		// loadView creates the text views, so it must run before the display name is set on
		// mFullNameView.
		loadView();
        mLookupKey 		= getIntent().getStringExtra("lookup");
        mDisplayName 	= getIntent().getStringExtra("display_name");

        mFullNameView.setText(mDisplayName);
        // The contact id must be set before the load calls below, because each of them filters by
        // it.
        mContactID 		= getIntent().getStringExtra("_id");
        
        String userName	= UserInfoManager.retrieveUsernameFromPrefs(this);
        mCanEdit 		= (UserInfoManager.getLastSyncUserContacts(this, userName)>-1);

		// loadPhones is synchronous, so mPhones is full before the async hi-contact result reaches
		// bindHiContact, which removes entries from it. loadContact also creates the shared query
		// handler that loadHiContact then reuses.
		loadContact();
        loadPhones();
        loadHiContact();
		// The photo is loaded here and loaded again when the phones query completes.
		loadPhoto();
	}

    void loadHiContact(){
        // Lazily creates the handler shared with loadContact. On a reload, such as after result
        // code 10 or a greeting reset, any pending hi-contact query is cancelled so a stale result
        // is not bound after the new one.
        if(mQueryHandler == null)
        {
            mQueryHandler = new AsyncQuery(getContentResolver());
        }else
        {
            mQueryHandler.cancelOperation(QUERY_TOKEN_HI_CONTACT);
        }
        
        
        String userName	= UserInfoManager.retrieveUsernameFromPrefs(this);
        
		// Matches on both the device contact id and the current username, so rows stored for other
		// accounts on this device are excluded.
		String where = "internal_id = ? AND username=?";
		String[] args = new String[]{mContactID,userName};

        // A null projection returns every column; onQueryComplete hands the cursor to
        // bindHiContact.
        mQueryHandler.startQuery(QUERY_TOKEN_HI_CONTACT, null,
                HiContactsProvider.CONTENT_URI,
                null, where, args, null);

    }
    private void bindHiContact(Cursor c){
        // The greeting cell image is hidden on every bind, whether or not a row was found.
        mGreetingCellImg.setVisibility(View.GONE);
		// Reset first so that, when no row exists, the disable-filter action has no id to send.
		mRemoteId	= "";
        // Only the first matching row is used.
        if (c != null && c.moveToFirst())
        {

			mGreetingId 	= c
					.getString(c
							.getColumnIndex("contact_greeting_id"));

			mGreetingName 	= c.getString(c
					.getColumnIndex("contact_greeting_name"));

			mRemoteId		= c.getString(c
					.getColumnIndex("id_string"));
			// A real greeting id shows its name and the button that resets it; "-1" falls back to
			// the default greeting.
			if (!"-1".equals(mGreetingId)) {
				mDisableFilterBtn.setVisibility(View.VISIBLE);
				mGreetingNaneCellPlayer.setText(mGreetingName);
				mGreetTitle.setText(mGreetingName);
			} else {
				bindNoPersonalGreeting();
			}
			// Maps each of the row's five numbers to its type column. Equal numbers, such as two
			// null columns, collapse into one key, and the later column's type wins.
			HashMap<String,Integer>	mHiPhones = new HashMap<String, Integer>();
			mHiPhones.put(c.getString(c
					.getColumnIndex("phone1")), c.getInt(c
					.getColumnIndex("phone1_type")));
			mHiPhones.put(c.getString(c
					.getColumnIndex("phone2")), c.getInt(c
					.getColumnIndex("phone2_type")));
			mHiPhones.put(c.getString(c
					.getColumnIndex("phone3")), c.getInt(c
					.getColumnIndex("phone3_type")));
			mHiPhones.put(c.getString(c
					.getColumnIndex("phone4")), c.getInt(c
					.getColumnIndex("phone4_type")));
			mHiPhones.put(c.getString(c
					.getColumnIndex("phone5")), c.getInt(c
					.getColumnIndex("phone5_type")));
			// Each remote number that is also a local number is removed from mPhones. For example,
			// local mobile "555" and remote phone1 "555" leave mPhones without "555".
			String phone = c.getString(c
					.getColumnIndex("phone1"));
			if(mPhones.containsKey(phone)){
				int localPlatform = mPhones.get(phone);
				int remotePlatform = mHiPhones.get(phone);
				mPhones.remove(phone);
			}
			phone = c.getString(c
					.getColumnIndex("phone2"));
			if(mPhones.containsKey(phone)){
				int localPlatform = mPhones.get(phone);
				int remotePlatform = mHiPhones.get(phone);
				mPhones.remove(phone);
			}
			phone = c.getString(c
					.getColumnIndex("phone3"));
			if(mPhones.containsKey(phone)){
				int localPlatform = mPhones.get(phone);
				int remotePlatform = mHiPhones.get(phone);
				mPhones.remove(phone);
			}
			phone = c.getString(c
					.getColumnIndex("phone4"));
			if(mPhones.containsKey(phone)){
				int localPlatform = mPhones.get(phone);
				int remotePlatform = mHiPhones.get(phone);
				mPhones.remove(phone);
			}
			phone = c.getString(c
					.getColumnIndex("phone5"));
			if(mPhones.containsKey(phone)){
				int localPlatform = mPhones.get(phone);
				int remotePlatform = mHiPhones.get(phone);
				mPhones.remove(phone);
			}

        } else {
			bindNoPersonalGreeting();
		}

        // This method owns the cursor handed over by onQueryComplete, so it closes the cursor
        // after binding, including when the cursor is empty.
        if (c != null)
        {
            c.close();
        }
    }

	/**
	 * Hides the reset button, since there is no personal greeting to reset, and shows the user's
	 * default greeting. If parsing gives null, mGreetingName and mGreetingId keep their previous
	 * values.
	 */
	private void bindNoPersonalGreeting() {
		mDisableFilterBtn.setVisibility(View.GONE);
		Greeting greeting = Greeting.parseFromUserInfoObject(mUserProviderCached
				.getUserInfo());
		if (greeting != null) {
			mGreetingName = greeting.getmName();
			mGreetingId = greeting.getmId();
			mGreetingNaneCellPlayer.setText(mGreetingName);
			mGreetTitle.setText(mGreetingName);
		}
	}

	void loadView() {
		// Passing this activity as the SoundPlayer routes playback events to onStartPlayer,
		// onProgressPlayer and the other player callbacks below.
		mSoundManager = new BytePlayerManager(this,this);
		mGreetingProvider = GreetingsFactory.getFactory();
		mContactProvider = ContactsFactory.getFactory();
		mContactProvider = ContactsFactory.getFactory();
		mUserProviderCached = (CachedUserProvider) UserFactory
				.getFactory(Provider.HTTP_CACHED);
		// Loads the cache before getUserInfo is read in bindNoPersonalGreeting, onClickPlay and
		// the device-id checks.
		mUserProviderCached.loadCache();
		mBackBtn.setOnClickListener(this);
		// All five platform icons share onClick, which sends every one of them to onClickHiMTV.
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
		
		// Tapping any of the five number text views places a call to the number it shows, through
		// onClickCall.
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

		mGreetingCellView = findViewById(R.id.greeting_active);
		mGreetingCellView.setOnClickListener(this);
		
		mConfigVoiceMail = (ImageView) findViewById(R.id.greeting_cell_config);
		mConfigVoiceMail.setOnClickListener(this);
		
		mGreetingCellImg = findViewById(R.id.greeting_cell_img);
		
		mChangeGreetBtn = (Button) findViewById(R.id.greeting_player_select);
		mChangeGreetBtn.setText(R.string.change);
		mChangeGreetBtn.setOnClickListener(this);
		
		mCancelBtn = (Button) findViewById(R.id.greeting_player_cancel);
		mCancelBtn.setOnClickListener(this);
		
		mPlayerSpeakerBtn =  (ImageButton)findViewById(R.id.greeting_player_speaker);
		mPlayerSpeakerBtn.setOnClickListener(this);
		
		mPlayerLayout = findViewById(R.id.greeting_player_layout);
		mGreetTitle = (TextView) findViewById(R.id.greeting_player_title);
		mPlayImage = (ImageButton) findViewById(R.id.greeting_player_play);
		mPlayImage.setOnClickListener(this);
		mProgressPlayer = (ProgressBar) findViewById(R.id.greeting_player_progress);
		
		mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);
		mCurrentPosition = (TextView) findViewById(R.id.inboxPositionText);
		mTotalDuration = (TextView) findViewById(R.id.inboxDurationText);
		mCheckVoiceMail = (CheckBox) findViewById(R.id.contact_details_inbox_check);
		mDisableFilterBtn = (Button) findViewById(R.id.contact_detail_disable_filter);
		mDisableFilterBtn.setOnClickListener(this);
		
		// Required so that openContextMenu(mSendSms) in onClickSendSms builds the SMS number list
		// in onCreateContextMenu.
		registerForContextMenu(mSendSms);
		setTitle();
		// Records a contact-detail view each time loadView runs, which is once per onCreate.
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewContactDetail();
	}

	private void setTitle() {
		TextView title = (TextView) findViewById(R.id.headerText);
		title.setText(R.string.contact_detail_title);
	}

	/**
	 * Stores the type as the button's tag; types 1 and 2 each pick an icon, and any other value
	 * clears the image.
	 */
	private void setPlatformToView(ImageButton c, int type) {
		c.setTag(type);
		switch (type) {
            case 1 :
	            c.setImageResource(R.drawable.ic_hi_contact_bigger);
				break;
            case 2 :
	            c.setImageResource(R.drawable.ic_mtv_contact_bigger);
	            break;
	        default:
	    			c.setImageBitmap(null);
		}
	}

	/**
	 * Starts the async phones query for this contact. Its completion only closes the cursor and
	 * reloads the photo, because the numbers themselves are read by loadPhones.
	 */
	void loadContact() {
        if(mQueryHandler == null)
        {
            mQueryHandler = new AsyncQuery(getContentResolver());
        }else
        {
            mQueryHandler.cancelOperation(QUERY_TOKEN_PHONES);
        }
        
        mQueryHandler.startQuery(QUERY_TOKEN_PHONES, null,
        		Phone.CONTENT_URI,
                null, Phone.CONTACT_ID+ " = ?", new String[]{mContactID},
                null);
        
	}

	private void loadPhoto() {
		// Returns null when the contact has no photo, which leaves the layout's default image in
		// place.
		InputStream inputStream = ContactsContract.Contacts
				.openContactPhotoInputStream(getContentResolver(), Uri
						.withAppendedPath(
								ContactsContract.Contacts.CONTENT_URI,
								mContactID));
		if (inputStream != null) {
			Bitmap contactPhoto = BitmapFactory.decodeStream(inputStream);
			try {
				// The stream is closed once decoding is done, and a failure to close is ignored.
				inputStream.close();
			} catch (IOException e) {
			}
			int imgWidth = contactPhoto.getWidth();
			int imgHeight = contactPhoto.getHeight();

			Bitmap logo = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_contact_big);
			int maxContactWidth = logo.getWidth();
			int maxContactHeight = logo.getHeight();

			// Takes the smaller of the two ratios so the photo fits inside the ic_contact_big
			// drawable and keeps its aspect ratio. A 200x100 photo against a 100x100 logo gives
			// min(0.5, 1.0) = 0.5, so the result is 100x50; a 50x50 photo gives 2.0 and is
			// enlarged.
			float scaleFactor = Math.min((float) (maxContactWidth) / imgWidth,
					(float) (maxContactHeight) / imgHeight);

			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			Bitmap resizedImg = Bitmap.createBitmap(contactPhoto, 0, 0,
					imgWidth, imgHeight, matrix, false);

			mContactImage.setImageBitmap(resizedImg);
		}
	}

	/**
	 * Builds the contact's photo sub-URI by appending the id and then the photo directory to
	 * Contacts.CONTENT_URI.
	 */
	private Uri getPhotoUri(long contactId) {
		Uri baseUri = ContentUris.withAppendedId(
				Contacts.CONTENT_URI, contactId);
		return Uri.withAppendedPath(baseUri, Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Reads the contact's numbers synchronously and puts them into the five slots and mPhones.
	 * Slots with no number stay empty strings.
	 */
	public void loadPhones() {
		String phone = "";
		String home = "";
		String office = "";
        String phone4 = "";
        String phone5 = "";
        int counter = 0;
		// Cleared so that a reload does not keep numbers from an earlier load.
		mPhones.clear();
		Cursor phonesCursor = getContentResolver().query(
				Phone.CONTENT_URI,
				null,
				Phone.CONTACT_ID + " = ? " ,
				new String[] { String.valueOf(mContactID) },
				null);

		try {
			int columnnType = phonesCursor.getColumnIndex(Phone.TYPE);
			int columnPhone = phonesCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			// Mobile, home and work numbers go to fixed slots; when there are several rows of the
			// same type, the last one read wins.
			while (phonesCursor.moveToNext()) {
				int type = phonesCursor.getInt(columnnType);
				if (type == Phone.TYPE_MOBILE) {
					phone = phonesCursor.getString(columnPhone);
				} else if (type == Phone.TYPE_HOME) {
					home = phonesCursor.getString(columnPhone);
				} else if (type == Phone.TYPE_WORK) {
					office = phonesCursor.getString(columnPhone);
				} else {
                    // other numbers alternate between the two extra slots
                    if(counter == 0){
                        phone4 = phonesCursor.getString(columnPhone);
                        counter++;
                    }else if(counter == 1){
                        phone5 = phonesCursor.getString(columnPhone);
                        counter = 0;
                    }
                    
                }
                
			}
		} finally {
			// Closed in finally so the cursor is released even when reading a column throws.
			if (phonesCursor != null) {
				phonesCursor.close();
			}
		}
     	// Every slot is stored in mPhones, empty ones included, with the icon id of that slot as
     	// the value.
     	mPhoneView.setText(phone);
		mPhones.put(phone,R.id.contact_phone_icon);
     	mHomeView.setText(home);
		 mPhones.put(home,R.id.contact_home_icon);
     	mOfficeView.setText(office);
		 mPhones.put(office,R.id.contact_item3_icon);
        mPhone4.setText(phone4);
		 mPhones.put(phone4,R.id.contact_item4_icon);
        mPhone5.setText(phone5);
		 mPhones.put(phone5,R.id.contact_item5_icon);
	}

	private void onClickPlay() {
		// Without network the player is left untouched and only a toast is shown.
		if(Utils.isNetworkReachable(this))
		{
			// Resets the player and shows the spinner in place of the play button until
			// onReceiveGreeting answers.
			mPlayerLayout.setVisibility(View.VISIBLE);
			mSeekBar.setProgress(0);
			mCurrentPosition.setText("00:00");
			mTotalDuration.setText("00:00");	
			mGreetTitle.setText(mGreetingName);
			
			//enable spinner and disabled player button
			mPlayImage.setVisibility(View.GONE);
			mProgressPlayer.setVisibility(View.VISIBLE);
			
			// This activity is passed as the listener, and the callbacks route tag 42 to
			// onReceiveGreeting.
			if (!"-1".equals(mGreetingId)) {
				mGreetingProvider.greetingWithId(mGreetingId, this);
			} else {
				// With no personal greeting, the default greeting from cached user info is
				// requested instead. If parsing gives null, no request is sent and the spinner
				// stays visible.
				mDisableFilterBtn.setVisibility(View.GONE);
				Greeting greeting = Greeting
						.parseFromUserInfoObject(mUserProviderCached
								.getUserInfo());
				if (greeting != null) {
					mGreetingProvider.greetingWithId(greeting.getmId(), this);
				}
			}
		}
		else
			Toast.makeText(this, R.string.no_internet_conn_error_msg,Toast.LENGTH_SHORT).show();
		
	}

	private void onClickImport(){
        // The "cancel" extra is set to true on the NeedSyncActivity intent.
        Intent i = new Intent(this,NeedSyncActivity.class);
		i.putExtra("cancel",true);
        startActivity(i);
    }
	
	private void onClickConfigGreeting() {
		if(Utils.isNetworkReachable(this))
		{
			// Stops playback and hides the player before any editor or alert opens.
			onClickCancelGreeting();
            // The editor opens only after a sync and when the stored device id matches this
            // phone's. Its result returns to onActivityResult with request code 0.
            if (mCanEdit && checkDeviceId()) {
                Intent intent = new Intent(this, AndroidGreetingActivity.class);
                intent.putExtra("contact_id", mContactID);
                intent.putExtra("display_name", mDisplayName);
                intent.putExtra("lookup", mLookupKey);
                startActivityForResult(intent, 0);
            }else {
                // Passing the looser check means the ids agree or no id is stored, so the missing
                // sync is the problem and an import is offered. Otherwise the account is
                // registered on another device.
                if (checkDeviceIdWithNull()) {
                    MyApplication.showModelAlert(
                            this,
                            R.string.contact_need_sync_alert_title,
                            R.string.contact_need_sync_alert_message,
                            R.string.contact_need_sync_alert_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onClickImport();
                                    dialog.cancel();
                                }
                            },
                            R.string.contact_need_sync_alert_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                }else{
                    MyApplication.showModelAlert(
                            this,
                            R.string.contact_new_device_alert_title,
                            R.string.contact_new_device_alert_message,
                            R.string.contact_new_device_alert_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(ContactAndroidDetailActivity.this,
                                            NewDeviceActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                    // This screen closes after NewDeviceActivity is started.
                                    finish();
                                }
                            },
                            R.string.contact_new_device_alert_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
		}
		else
			Toast.makeText(this, R.string.no_internet_conn_error_msg,Toast.LENGTH_SHORT).show();
	}

    /**
     * Returns false only when this phone's device id differs from the cached "device_id". Any
     * exception while reading either id, such as a null local id, leaves the result true.
     */
    private boolean checkDeviceId(){
        boolean result = true;
        mUserProviderCached.loadCache();
        try {
            String deviceId = mUserProviderCached.getUserInfo().getString("device_id");
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
            String local_deviceid = mTelephonyManager.getDeviceId();
            if (!local_deviceid.equals(deviceId)) {
                result = false;
            }
        }catch (Exception e){}
        return result;
    }

    /**
     * Same as checkDeviceId, but a stored id that is null, empty or the text "null" also counts as
     * a match. For example, a stored "" returns true whatever this phone's id is.
     */
    private boolean checkDeviceIdWithNull(){
        boolean result = true;
        mUserProviderCached.loadCache();
        try {
            String deviceId = mUserProviderCached.getUserInfo().getString("device_id");
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
            String local_deviceid = mTelephonyManager.getDeviceId();
            if (!StringUtils.isNullOrEmpty(deviceId) && !local_deviceid.equals(deviceId) && !"null".equalsIgnoreCase(deviceId)) {
                result = false;
            }
        }catch (Exception e){}
        return result;
    }
	
	/**
	 * 
	 * @param v
	 */
	private void onClickCall(TextView v) {
		// An empty number field places no call.
		if (!TextUtils.isEmpty(v.getText())) {
			TelephonyHelper.startNativeCall(this, v.getText().toString());
		}
	}

	private void onClickDisableFilters() {
		// Runs only when the hi-contact row supplied a remote id. It shows the saving dialog and
		// sends "-1" as the greeting id; the tag 23 callbacks close the dialog.
		if(!StringUtils.isNullOrEmpty(mRemoteId)) {
			onSaving(true);
			mContactProvider.insertContactGreetingWithIdContact(mRemoteId,"-1", this);
		}
	}
	
	private void onClickStop() {
		mSoundManager.stop();
	}

	private void onClickCancelGreeting() {
		onClickStop();
		showPlayer(false);
	}
	
	/**
	 * Toggles between pause and resume of the clip already loaded into the sound manager.
	 */
	private void onClickPlayerPlayPause() {
		if (mSoundManager.isPlaying())
			mSoundManager.pause();
		else mSoundManager.start();
	}
	
	private void onClickSpeaker(View v) {
		// Flips the persisted speaker preference, switches the output and swaps the icon. Only
		// disabling the speaker is reported to tracking.
		if (UserInfoManager.getSpeakerStatus(this)) {
			((ImageButton)v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
			mSoundManager.enableSpeakerPhone(false);
			TrackingProvider trackProvider = TrackingFactory.getProvider();
			trackProvider.onEnableLoudSpeaker(false);
			UserInfoManager.setSpeakerStatus(this, false);
		} else {
			((ImageButton)v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
			mSoundManager.enableSpeakerPhone(true);
			UserInfoManager.setSpeakerStatus(this, true);
		}
	}
	
	private void onClickBackButton() {
		cancelCurrentPlay();
		// The synthetic back key goes through dispatchKeyEvent to onKeyDown, which stops audio and
		// finishes the activity.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
	
	/**
	 * Only resets the seek bar and shows the duration label; playback itself is released in
	 * finish().
	 */
	private void cancelCurrentPlay() {
		mSeekBar.setProgress(0);
		mTotalDuration.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rebuilds the list each time it opens, adding one SMS entry per non-empty number in slot
        // order 1 to 5. All entries share CMNU_SEND, so each one relies on its own ACTION_SENDTO
        // "smsto:" intent.
        menu.clear();
        if(!TextUtils.isEmpty(mPhoneView.getText())){
			MenuItem smsItem = menu.add(0, CMNU_SEND, 1,mPhoneView.getText());
			Uri uri = Uri.parse("smsto:" + mPhoneView.getText());
			Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsItem.setIntent(sendSMSIntent);
		}
		if(!TextUtils.isEmpty(mHomeView.getText())){
			MenuItem smsItem = menu.add(0, CMNU_SEND, 2,mHomeView.getText());
			Uri uri = Uri.parse("smsto:" + mHomeView.getText());
			Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsItem.setIntent(sendSMSIntent);
		}
		if(!TextUtils.isEmpty(mOfficeView.getText())){
			MenuItem smsItem = menu.add(0, CMNU_SEND, 3,mOfficeView.getText());
			Uri uri = Uri.parse("smsto:" + mOfficeView.getText());
			Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsItem.setIntent(sendSMSIntent);
		}
		if(!TextUtils.isEmpty(mPhone4.getText())){
			MenuItem smsItem = menu.add(0, CMNU_SEND, 4,mPhone4.getText());
			Uri uri = Uri.parse("smsto:" + mPhone4.getText());
			Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsItem.setIntent(sendSMSIntent);
		}
		if(!TextUtils.isEmpty(mPhone5.getText())){
			MenuItem smsItem = menu.add(0, CMNU_SEND, 5,mPhone5.getText());
			Uri uri = Uri.parse("smsto:" + mPhone5.getText());
			Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsItem.setIntent(sendSMSIntent);
		}
		// The header is set only when at least one number was added.
		if(menu.size()>0){
			menu.setHeaderTitle(getString(R.string.contact_detail_context_send));
		}
	}
	
	private void onClickSendSms() {
		mTrackProvider.onViewContactPhonesDlg();
		openContextMenu(mSendSms);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id. The five number fields call, the five icons open the platform
		// screen, and three different ids open greeting configuration.
		switch (v.getId()) {
			case R.id.contact_phone:
				onClickCall((TextView)v);
				break;
			case R.id.contact_phone_icon:
			case R.id.contact_home_icon:
			case R.id.contact_item3_icon:
			case R.id.contact_item4_icon:
			case R.id.contact_item5_icon:
				onClickHiMTV((ImageButton)v);
				break;
			case R.id.contact_home:
				onClickCall((TextView)v);
				break;
			case R.id.contact_office:
				onClickCall((TextView)v);
				break;
			case R.id.contact_item4:
				onClickCall((TextView)v);
				break;
			case R.id.contact_item5:
				onClickCall((TextView)v);
				break;
			case R.id.contact_detail_send_btn:
				onClickSendSms();
				break;
			case R.id.greeting_active:
				onClickConfigGreeting();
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
	 * The icon that was tapped does not affect the result. With network, MtvActivity opens with a
	 * slide animation; without it, a toast is shown.
	 */
	private void onClickHiMTV(ImageButton v) {
		if(Utils.isNetworkReachable(this))
		{
			Intent intent = new Intent(this,
					MtvActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.sile_bottom_to_top, R.anim.slide_top_to_bottom);
		}
		else
			Toast.makeText(this, R.string.no_internet_conn_error_msg,Toast.LENGTH_SHORT).show();
	}

	// ON RECEIVE GREETINGs.
	private void onReceiveGreeting(BetterHttpResponse data) {
		// Ignores responses that arrive while the activity status inherited from CustomActivity is
		// not active.
		if (Activity_Status == ACTIVITY_ACTIVED) {
			if (data != null) {
				// Swaps the spinner back to the play button before the body is read.
				mProgressPlayer.setVisibility(View.GONE);
				mPlayImage.setVisibility(View.VISIBLE);
			

				try {
					byte[] responseBytes = data.getResponseBodyAsBytes();
					// When the body is null, the player stays visible from onClickPlay but nothing
					// plays.
					if (responseBytes != null) {
						showPlayer(true);
						// Playback starts with the persisted speaker preference.
						mSoundManager.start(responseBytes,UserInfoManager.getSpeakerStatus(ContactAndroidDetailActivity.this));
	
					}
				} catch (IOException e) {
					e.printStackTrace();
					showPlayer(false);
					Toast.makeText(this, R.string.conection_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				// The error callbacks pass null, which hides both the spinner and the play button.
				mPlayImage.setVisibility(View.GONE);
				mProgressPlayer.setVisibility(View.GONE);
			}
		}
	}
	
	private void showPlayer(boolean show) {
		// The speaker icon is refreshed from the stored preference every time the player is shown
		// or hidden.
		if (UserInfoManager.getSpeakerStatus(this)) {
			mPlayerSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
		} else {
			mPlayerSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
		}
		if (show) {
			mPlayerLayout.setVisibility(View.VISIBLE);
		} else {
			mPlayerLayout.setVisibility(View.GONE);
		}
	}

	// ON RECEIVE Inser GREETINGs.
	private void onReceiveInserContactGreeting(BetterHttpResponse data) {
		// After the server accepts the reset, the local row is set to greeting "-1" with an empty
		// name. The reload then shows the default greeting through bindNoPersonalGreeting.
		HiRawContact it = new HiRawContact();
		it.InternalId = mContactID;
		it.setPersonalGreeting("-1");
		it.setGreetName("");
		HiRawContact.updateHiContact(getContentResolver(), it);
		onSaving(false);
		loadHiContact();

	}

	private void onSavingError() {
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(),	R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}
	
	/**
	 * On saving greeting
	 * 
	 * @param saving
	 */
	private void onSaving(boolean saving) {
		// True shows a non-cancelable, indeterminate dialog unless one is already showing. False
		// dismisses any existing dialog.
		if (saving
				&& (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog
					.show(this, "", getString(R.string.saving), true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		// Tag 23 is the greeting reset from onClickDisableFilters and tag 42 is the greeting
		// audio; any other tag is ignored.
		switch (tag) {
			case 23:
				onReceiveInserContactGreeting(data);
				break;
			case 42:
				onReceiveGreeting(data);
				break;
			default:
				break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		
		// Failures on tag 23 close the saving dialog with a toast; failures on tag 42 clear the
		// player controls.
		switch (tag) {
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
	public void notifyErrorConnecting(Exception e, int tag) {
		switch (tag) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("ContactDetailsACtivity.onActivityResult: " + resultCode);
		// Passes the editor's result code and data on to whatever started this activity.
		setResult(resultCode, data);
		
		// Code 10 reloads the greeting from the hi-contact table and code 11 closes this screen.
		if (resultCode == 10) {
			loadHiContact();
		}else if(resultCode == 11){
			finish();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: audio is stopped and the activity finishes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			 AudioUtils.stopPlaying();
			 finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClickItemPlay(String greetingName, int position) {
		
	}

	@Override
	public void onClickItemStop(String greetingName, int position) {
		
	}

	@Override
	public void onClickItemConfig(String item, int position) {
		
	}

	@Override
	public void onStartPlayer() {
		mPlayImage.setImageResource(R.drawable.player_ico_pauze);
	}

	@Override
	public void onPausePlayer() {
		mPlayImage.setImageResource(R.drawable.player_ico_play);
	}

	@Override
	public void onFinishPlay() {
		mPlayImage.setImageResource(R.drawable.player_ico_play);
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
	public void onLoadingPlayer(int progress) {
		
	}

	@Override
	public void onPreparePlayer(int duration) {
		// The seek bar's maximum is the clip duration, so the positions from onProgressPlayer map
		// onto it directly.
		mSeekBar.setMax(duration);
		mTotalDuration.setText(AudioUtils.getDurationString());	
	}

	@Override
	public void onProgressPlayer(int position) {
		mSeekBar.setProgress(position);
		mCurrentPosition.setText(AudioUtils.getPositionString(position));
	}

	@Override
	public void finish(){
		// Releases the sound manager on every way out of the screen: back, result code 11 and the
		// new-device alert.
		mSoundManager.finish();
		super.finish();
	}

    /**
     * Built on the main thread in onCreate, so completions run there and may touch views.
     */
    class AsyncQuery extends AsyncQueryHandler {
        public AsyncQuery(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            switch (token) {
                // The phones cursor is closed without being read, and only the photo is reloaded.
                case QUERY_TOKEN_PHONES:
                    if (cursor != null) {
                        cursor.close();
                    }
                    loadPhoto();
                    break;
                case QUERY_TOKEN_HI_CONTACT:
                    // bindHiContact takes ownership of this cursor and closes it.
                    bindHiContact(cursor);
                    break;
            }
        }
    }
}
