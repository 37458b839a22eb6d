/*
 * Shows which greeting is assigned to one contact and lists the greetings that can be played,
 * assigned to it, deleted or recorded. onCreate wires the views and shows the contact photo, and
 * onPostCreate asks for the greeting list. Network replies come back through the
 * NotifiedCachedRequest callbacks, which dispatch on an integer tag to the matching handler.
 * mSelectedGreeting is the shared state: taps, long presses, the config button and context-menu
 * items set it, and play, select and remove then act on it. Playback runs through
 * BytePlayerManager, whose SoundPlayer callbacks drive the player panel's button, seek bar and
 * time labels, and a successful assignment returns the updated contact to the caller with result
 * code 10.
 */
package com.norrario.mercury.controllers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.model.ContactNorrario;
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
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactGreetingActivity extends CustomActivity implements
		AdapterView.OnItemLongClickListener, NotifiedCachedRequest, View.OnClickListener,
		SoundPlayer, CustomGreetingAdapter.OnClickItemPlayBackListener,
		CustomGreetingAdapter.OnClickItemConfigListener,
		AdapterView.OnItemClickListener {

	/**
	 * Upper bound on greetings counted in mPersonalGreetingCount; onClickRecord refuses to open
	 * the recorder once the count reaches it.
	 */
	private static final int MAX_PERSONAL_GREETINGS = 100;

	/**
	 * Source of the greeting list, single greeting audio and deletions; each of its requests
	 * reports back to this activity.
	 */
	private GreetingProvider mGreetingProvider;
	/**
	 * Shared by onSaving and onDeleting, so either one's false call dismisses whichever dialog the
	 * other opened.
	 */
	private Dialog mLoadingDialog;
	private ContactsProvider mContactProvider;
	@InjectView(R.id.contact_photo)
	private ImageView mPhotoView;
	private TextView mContactText;
	private ListView mGreetingList;
	private CustomGreetingAdapter mAdapter;
	@InjectView(R.id.backButton)
	private View mBackBtn;
	private View mRecordBtn;
	private CachedUserProvider mCachedUserProvider;
	private BytePlayerManager mSoundManager;

	private ImageView mPlay;
	private ImageView mConfig;
	private TextView mGreetingTitle;
	private View mGreetingImage;
	/**
	 * Greeting the adapter reports as active after bindUserInfoGreeting; the header play and
	 * config buttons act on it.
	 */
	private Greeting mGreeting;
	private Button mSelectBtn;
	private Button mCancelBtn;
	private View mPlayerLayout;
	private ContactNorrario mContact;
	/**
	 * Greeting the next play, select or remove acts on; notifySuccess passes it to
	 * onReceiveRemoved when a deletion succeeds.
	 */
	private Greeting mSelectedGreeting;
	private TextView mTitle;
	private ProgressBar mPlayerLoading;
	private View mPlayerPlayBtn;
	private ImageButton mPlayerSpeakerBtn;
	/**
	 * Recomputed on every list load from greetings for which StringUtils.isOne on the catalog is
	 * false.
	 */
	private int mPersonalGreetingCount = 0;
	private boolean mIsSpeakerEnabled = true;
	private TextView mCurrentPositionTxt;
	private TextView mTotalDurationTxt;
	private SeekBar mSeekBar;

	private TrackingProvider mTrackProvider;

	/**
	 * Set by onClickPlay and cleared by the back key; onReceiveGreeting drops audio that arrives
	 * while it is false.
	 */
	private boolean mCanPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_greeting);

		// Must run before mBackBtn is used, because the injector fills the @InjectView fields
		// mBackBtn and mPhotoView.
		Injector.get(this).inject();
		mBackBtn.setOnClickListener(this);

		mContactProvider = ContactsFactory.getFactory();

		mSoundManager = new BytePlayerManager(this, this);
		mCachedUserProvider = (CachedUserProvider) UserFactory
				.getFactory(Provider.HTTP_CACHED);
		// Loads the cached user info that bindUserInfoGreeting falls back to when the contact has
		// no personal greeting.
		mCachedUserProvider.loadCache();
		mGreetingProvider = GreetingsFactory.getFactory();
		mPlayerLayout = findViewById(R.id.greeting_player_layout);
		mGreetingList = (ListView) findViewById(R.id.greeting_list);
		mSelectBtn = (Button) findViewById(R.id.greeting_player_select);
		mSelectBtn.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.greeting_player_cancel);
		mCancelBtn.setOnClickListener(this);
		mGreetingList.setOnItemClickListener(this);
		mGreetingList.setOnItemLongClickListener(this);
		mContactText = (TextView) findViewById(R.id.contact_greeting_text);
		mGreetingTitle = (TextView) findViewById(R.id.greeting_cell_name);
		mGreetingImage = findViewById(R.id.greeting_cell_img);
		mRecordBtn = findViewById(R.id.record_box);
		mRecordBtn.setOnClickListener(this);
		mPlay = (ImageView) findViewById(R.id.greeting_cell_play);
		mPlay.setOnClickListener(this);
		mConfig = (ImageView) findViewById(R.id.greeting_cell_config);
		mConfig.setOnClickListener(this);

		mPlayerLoading = (ProgressBar) findViewById(R.id.greeting_player_progress);
		mPlayerPlayBtn = findViewById(R.id.greeting_player_play);
		mPlayerPlayBtn.setOnClickListener(this);
		mPlayerSpeakerBtn = (ImageButton) findViewById(R.id.greeting_player_speaker);
		mPlayerSpeakerBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.greeting_player_title);
		mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user are forwarded; setProgress calls from onProgressPlayer
				// arrive with fromUser false, so playback updates do not feed back into
				// AudioUtils.
				if (fromUser) {
					AudioUtils.putProgress(seekBar.getProgress());
				}
			}
		});

		mCurrentPositionTxt = (TextView) findViewById(R.id.inboxPositionText);
		mTotalDurationTxt = (TextView) findViewById(R.id.inboxDurationText);

		mAdapter = new CustomGreetingAdapter(this, R.layout.greeting_cell_item,
				R.id.greeting_cell_name, new ArrayList<Greeting>(), this, this);

		registerForContextMenu(mGreetingList);
		registerForContextMenu(mConfig);
		mLoadingDialog = new ProgressDialog(this);
		// The caller must pass the contact under "contact"; the next lines read it without a null
		// check.
		mContact = getIntent().getParcelableExtra("contact");
		mContactText.setText(mContact.getFullName());
		byte[] content = mContact.getRawImage();
		if (content == null) {
			mPhotoView.setImageResource(R.drawable.ic_contact_big);
		} else {
			// Scale the contact photo to fit the default contact icon size
			Bitmap contactImage = BitmapFactory.decodeByteArray(content, 0,
					content.length);
			Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_contact_big);
			int width = placeholder.getWidth();
			int height = placeholder.getHeight();
			int imgWidth = contactImage.getWidth();
			int imgHeight = contactImage.getHeight();
			// The smaller of the two ratios keeps the aspect ratio and fits both sides in the
			// placeholder: a 128x128 icon and a 256x512 photo give 0.5 and 0.25, so 0.25 and a
			// 64x128 result.
			float scaleX = (float) width / imgWidth;
			float scaleY = (float) height / imgHeight;
			float scaleFactor = Math.min(scaleX, scaleY);

			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			Bitmap scaledImage = Bitmap.createBitmap(contactImage, 0, 0,
					imgWidth, imgHeight, matrix, false);
			mPhotoView.setImageBitmap(scaledImage);
		}
		// Shows the contact's current greeting name before the list loads; the list handler calls
		// it again once the adapter holds the greetings.
		bindUserInfoGreeting();
		setTitle();

		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewContactGreeting();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mPlayerLayout.getVisibility() == View.VISIBLE) {
			onClickCancelGreeting();
		}
	}

	private void setTitle() {
		((TextView) findViewById(R.id.headerText))
				.setText(R.string.contact_greeting_title);
	}

	/**
	 * Starts the list request only after onCreate has created the adapter and views that the reply
	 * handler fills.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		init();
	}

	private void init() {
		// The reply comes back with tag 41, which notifySuccess routes to onReceiveGreetingList.
		mGreetingProvider.greetingListSinceGreeting("0",
				this);
	}

	/**
	 * Rebuilds the adapter from a list reply. Any parse failure is only printed; because the
	 * adapter is cleared first, the list then stays empty.
	 */
	private void onReceiveGreetingList(BetterHttpResponse response) {
		try {
			mAdapter.clear();
			String stringResp = new String(response.getResponseBodyAsBytes());

			// The response is either a plain array or an object wrapping it under "array"
			JSONTokener tokener = new JSONTokener(stringResp);
			Object value = tokener.nextValue();
			JSONArray responseJSONArray;
			if (value instanceof JSONObject) {
				responseJSONArray = ((JSONObject) value).getJSONArray("array");
			} else {
				responseJSONArray = (JSONArray) value;
			}

			Greeting greeting;
			ArrayList<Greeting> greetingList = new ArrayList<Greeting>();
			JSONObject objeto;

			// Reset before counting so that a reload after recording does not add to the previous
			// total.
			mPersonalGreetingCount = 0;
			for (int i = 0; i < responseJSONArray.length(); i++) {
				objeto = (JSONObject) responseJSONArray.get(i);
				greeting = Greeting.parse(objeto);
				// Entries that Greeting.parse cannot turn into a greeting are skipped and not
				// counted.
				if(greeting != null){
					if (!StringUtils.isOne(greeting.getCatalog())) {
						mPersonalGreetingCount++;
					}
					greetingList.add(greeting);
				}
			}
			// Reverses the server order before display: a reply of A, B, C is listed as C, B, A.
			Collections.reverse(greetingList);
			mAdapter.addAll(greetingList);
			// The adapter is attached here rather than in onCreate, after it holds the first batch
			// of greetings.
			mGreetingList.setAdapter(mAdapter);
			bindUserInfoGreeting();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the audio download requested by onClickPlay; a null response is how the failure
	 * callbacks report an error, and it just hides the spinner and the play button.
	 */
	private void onReceiveGreeting(BetterHttpResponse response) {
		// Audio arriving after the activity left the active state or after the back key cleared
		// mCanPlay is ignored, so nothing starts playing off screen.
		if (Activity_Status == ACTIVITY_ACTIVED && mCanPlay) {
			if (response != null) {
				mPlayerLoading.setVisibility(View.GONE);
				mPlayerPlayBtn.setVisibility(View.VISIBLE);
				try {
					byte[] data = response.getResponseBodyAsBytes();
					if (data != null) {
						showPlayer(true);
						// Playback starts with the stored speaker preference, so it matches the
						// icon showPlayer has just set.
						mSoundManager.start(data,
								UserInfoManager.getSpeakerStatus(this));
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mPlayerPlayBtn.setVisibility(View.GONE);
				mPlayerLoading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Syncs the speaker icon with the stored preference each time the panel is shown or hidden.
	 */
	private void showPlayer(boolean show) {
		if (UserInfoManager.getSpeakerStatus(this)) {
			mPlayerSpeakerBtn
					.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
		} else {
			mPlayerSpeakerBtn
					.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
		}
		if (show) {
			mPlayerLayout.setVisibility(View.VISIBLE);
		} else {
			mPlayerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the active greeting: the contact's own one unless it is "-1", otherwise the greeting
	 * parsed from the cached user info. If neither applies, the adapter's previous active greeting
	 * is kept.
	 */
	private void bindUserInfoGreeting() {
		if (mContact != null) {
			if (!"-1".equals(mContact.getPersonalGreeting())) {
				mGreetingTitle.setText(mContact.getGreetName());
				mAdapter.setActiveGreeting(mContact.getPersonalGreeting());
			} else if (mCachedUserProvider.getUserInfo() != null) {
				Greeting greeting = Greeting
						.parseFromUserInfoObject(mCachedUserProvider
								.getUserInfo());
				mGreetingTitle.setText(greeting.getmName());
				mAdapter.setActiveGreeting(greeting.getmId());
			}
		}
		mGreeting = mAdapter.getActiveGreeting();
		// The greeting image is shown only for an active greeting whose catalog equals "1".
		if (mGreeting != null && "1".equals(mGreeting.getCatalog())) {
			mGreetingImage.setVisibility(View.VISIBLE);
		} else {
			mGreetingImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the saving dialog only when none is showing, so repeated true calls do not stack
	 * dialogs; false dismisses any dialog held in mLoadingDialog.
	 */
	private void onSaving(boolean saving) {
		if (saving
				&& (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "",
					getString(R.string.saving), true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Same as onSaving but with the deleting text; its dialog is closed by onReceiveRemoved
	 * through onSaving(false).
	 */
	private void onDeleting(boolean saving) {
		if (saving
				&& (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "",
					getString(R.string.deleting), true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void notifySuccess(BetterHttpResponse response, int tag) {
		// Routes replies by request tag: 41 greeting list, 42 greeting audio, 23 contact greeting
		// assignment, 44 deletion. Any other tag is ignored.
		switch (tag) {
		case 41:
			onReceiveGreetingList(response);
			break;
		case 42:
			onReceiveGreeting(response);
			break;
		case 23:
			onInserContactGreeting(response);
			break;
		case 44:
			onReceiveRemoved(mSelectedGreeting);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse response, int tag) {
		// Reads the status code from response, so this path expects a non-null response object.
		System.out.println("notifyError: " + response.getStatusCode());
		switch (tag) {
		case 42:
			onReceiveGreeting(null);
			break;
		case 23:
			onInserContactGreeting(null);
			break;
		case 44:
			onReceiveRemoved(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyNoConnection(int tag) {
		System.out.println("notifyNoConnection");
		switch (tag) {
		case 42:
			onReceiveGreeting(null);
			break;
		case 23:
			onInserContactGreeting(null);
			break;
		case 44:
			onReceiveRemoved(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		System.out.println("notifyErrorConnecting");
		switch (tag) {
		case 42:
			onReceiveGreeting(null);
			break;
		case 23:
			onInserContactGreeting(null);
			break;
		case 44:
			onReceiveRemoved(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.greeting, menu);
		// Apply-all and remove start hidden. Remove is shown again only for a non-catalog greeting
		// that is not the active one. When the active greeting is selected, select is hidden as
		// well. mGreeting may be null when no active greeting was found.
		if (mSelectedGreeting != null) {
			onStopPlayer();
			menu.setHeaderTitle(mSelectedGreeting.getmName());
			menu.findItem(R.id.greeting_menu_apply_all).setVisible(false);
			menu.findItem(R.id.greeting_menu_remove).setVisible(false);
			menu.findItem(R.id.greeting_menu_select).setTitle(
					R.string.contact_greeting_menu_select);
			if (mSelectedGreeting.equals(mGreeting)) {
				menu.findItem(R.id.greeting_menu_select).setVisible(false);
				menu.findItem(R.id.greeting_menu_remove).setVisible(false);
			} else {
				menu.findItem(R.id.greeting_menu_remove).setVisible(
						!StringUtils.isOne(mSelectedGreeting.getCatalog()));
			}
		}
		mTrackProvider.onViewContactGreetingLongPress();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns false when no greeting is selected, so no options menu is shown.
		return (mSelectedGreeting != null) ? super.onPrepareOptionsMenu(menu)
				: false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The info is null when the menu was opened through openContextMenu on the config button;
		// then the greeting chosen earlier stays selected.
		if (info != null) {
			mSelectedGreeting = mAdapter.getItem(info.position);
		}
		switch (item.getItemId()) {
		case R.id.greeting_menu_play:
			onClickPlay(mSelectedGreeting);
			break;
		case R.id.greeting_menu_select:
			onClickSelectGreeting();
			break;
		case R.id.greeting_menu_remove:
			onClickRemove();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * On success the deleted greeting leaves the adapter and the selection is cleared; in every
	 * case the progress dialog from onDeleting is dismissed.
	 */
	private void onReceiveRemoved(Greeting greeting) {
		if (greeting != null) {
			mAdapter.remove(greeting);
			mSelectedGreeting = null;
		}
		onSaving(false);
	}

	private void onClickRemove() {
		if (Utils.isNetworkReachable(this)) {
			onDeleting(true);
			// The reply comes back with tag 44, and a success removes whatever mSelectedGreeting
			// holds at that time.
			mGreetingProvider.deleteGreetingWithId(mSelectedGreeting.getmId(),
					this);
		} else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the player panel with a spinner right away and fetches the audio with tag 42;
	 * onReceiveGreeting then swaps the spinner for the play button.
	 */
	private void onClickPlay(Greeting item) {
		if (Utils.isNetworkReachable(this)) {
			if (item != null) {
				mCanPlay = true;
				mPlayerLayout.setVisibility(View.VISIBLE);
				mTitle.setText(item.getmName());
				mPlayerPlayBtn.setVisibility(View.GONE);
				mPlayerLoading.setVisibility(View.VISIBLE);
				mGreetingProvider.greetingWithId(item.getmId(), this);
			}
		} else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void onClickStop() {
		mSoundManager.stop();
	}

	private void onClickRecord() {
		// Stops any playback before checking the network, so leaving for the recorder never keeps
		// audio running.
		onClickStop();
		if (Utils.isNetworkReachable(this)) {
			// The limit is checked against personal greetings only.
			if (mPersonalGreetingCount >= MAX_PERSONAL_GREETINGS) {
				MyApplication.showModalError(this,
						R.string.greeting_max_title, R.string.greeting_max_text);
			} else {
				onClickStop();
				Intent intent = new Intent(this,
						RecordContactGreetingActivity.class);
				intent.putExtra("contact", mContact);
				// The recorder's result comes back in onActivityResult, which reloads the list.
				startActivityForResult(intent, 0);
			}
		} else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void onClickSelectGreeting() {
		if (Utils.isNetworkReachable(this)) {
			onClickStop();
			showPlayer(false);
			// Selecting the greeting the contact already has sends no request and opens no dialog;
			// the panel is just closed.
			if (mSelectedGreeting != null
					&& !mSelectedGreeting.getmId().equals(mContact.getGreetId())) {
				onSaving(true);
				mContactProvider.insertContactGreetingWithIdContact(
						mContact.getId(), mSelectedGreeting.getmId(), this);
			}
		} else {
			Toast.makeText(this, R.string.no_internet_conn_error_msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success the selected greeting is copied into the contact, which is returned to the caller
	 * with result code 10 before finishing. On failure only the saving dialog is closed and the
	 * screen stays open.
	 */
	private void onInserContactGreeting(BetterHttpResponse response) {
		onSaving(false);
		if (response != null) {
			mContact.setPersonalGreeting(mSelectedGreeting.getmId());
			mContact.setGreetName(mSelectedGreeting.getmName());
			mContact.setGreetDescription(mSelectedGreeting.getmDescription());
			bindUserInfoGreeting();
			Intent intent = getIntent().putExtra("contact", mContact);
			setResult(10, intent);
			finish();
		}
	}

	private void onClickCancelGreeting() {
		onClickStop();
		showPlayer(false);
	}

	private void onClickConfig() {
		// Points the context menu at the active greeting; onCreateContextMenu then hides select
		// and remove because the selection equals mGreeting.
		mSelectedGreeting = mGreeting;
		openContextMenu(mConfig);
	}

	/**
	 * Toggles the stored speaker preference, the icon and the live output together; the tracker
	 * hears only about turning the speaker off.
	 */
	private void onClickSpeaker(View v) {
		if (UserInfoManager.getSpeakerStatus(this)) {
			((ImageButton) v)
					.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
			mSoundManager.enableSpeakerPhone(false);
			TrackingProvider trackProvider = TrackingFactory
					.getProvider();
			trackProvider.onEnableLoudSpeaker(false);
			UserInfoManager.setSpeakerStatus(this, false);
		} else {
			((ImageButton) v)
					.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
			mSoundManager.enableSpeakerPhone(true);
			UserInfoManager.setSpeakerStatus(this, true);
		}
	}

	/**
	 * Resumes or pauses the already loaded audio without downloading it again.
	 */
	private void onClickPlayerPlayPause() {
		if (mSoundManager.isPlaying()) {
			mSoundManager.pause();
		} else {
			mSoundManager.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_box:
			onClickRecord();
			break;
		case R.id.greeting_cell_play:
			mSelectedGreeting = mGreeting;
			onClickPlay(mSelectedGreeting);
			break;
		case R.id.greeting_cell_config:
			onClickConfig();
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
		case R.id.backButton:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartPlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_pauze);
	}

	@Override
	public void onPausePlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);

	}

	/**
	 * Also called from onCreateContextMenu to reset the player's button, position text and seek
	 * bar.
	 */
	@Override
	public void onStopPlayer() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onFinishPlay() {
		((ImageView)mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mSeekBar.setProgress(0);

	}

	@Override
	public void onLoadingPlayer(int progress) {
		System.out.println("onLoadingPlayer: " + progress);
	}

	@Override
	public void onPreparePlayer(int duration) {
		System.out.println("onPreparePlayer: " + duration);
		mSeekBar.setMax(duration);
		mTotalDurationTxt.setText(AudioUtils.getDurationString());
	}

	@Override
	public void onProgressPlayer(int progress) {
		System.out.println("onProgressPlayer: " + progress);
		mSeekBar.setProgress(progress);
		mCurrentPositionTxt.setText(AudioUtils.getPositionString(progress));
	}

	@Override
	public void onLoadedCache(int tag, Object obj) {
	}

	@Override
	public void onClickItemConfig(String id, int position) {
		mSelectedGreeting = mAdapter.getItem(position);
		openContextMenu(mGreetingList);
	}

	@Override
	public void onClickItemPlay(String id, int position) {
		mSelectedGreeting = mAdapter.getItem(position);
		onClickPlay(mSelectedGreeting);
	}

	@Override
	public void onClickItemStop(String id, int position) {
		onClickStop();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mSelectedGreeting = mAdapter.getItem(position);
		return false;
	}

	/**
	 * Any request code is accepted; a RESULT_OK return reloads the list, takes an updated contact
	 * if one was sent, and passes the same data upward with result code 10.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			ContactNorrario contact = data.getParcelableExtra("contact");
			if (contact != null) {
				mContact = contact;
			}
			init();
			setResult(10, data);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mSelectedGreeting = mAdapter.getItem(position);
		onClickPlay(mSelectedGreeting);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it closes an open player panel first and only finishes when the
		// panel is hidden.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cleared before anything else so a greeting download still in flight is ignored when
			// it arrives.
			mCanPlay = false;
			if (mPlayerLayout.getVisibility() == View.VISIBLE) {
				onClickCancelGreeting();
			} else {
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Every way out, whether the back button, the back key or a successful assignment, goes
	 * through here, so the sound manager is always released before the activity ends.
	 */
	@Override
	public void finish() {
		mSoundManager.finish();
		super.finish();
	}

}
