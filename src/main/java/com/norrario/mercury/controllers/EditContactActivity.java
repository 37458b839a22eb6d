/*
 * Edits one contact that arrives in the "contact" intent extra. It fills the form from that
 * contact, writes the edited fields back into the same object, sends them to the contacts
 * provider, and finishes with result code 10 carrying the updated contact. Network replies come
 * back through the NotifiedHttpRequest callbacks, routed by integer tag: 18 is the contact update,
 * 21 and 22 are the forwarding insert and delete, 23 is the greeting insert, and 42 is a greeting
 * download. Greeting playback runs through the static AudioUtils player, and a background
 * SeekBarUpdater posts positions to mThreadHandler. mIsPlaying and mUpdateThread are shared by the
 * click handlers, the player callbacks and onDestroy.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.NorrarioApplication;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.PhoneData;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.List;

public class EditContactActivity extends Activity implements
		View.OnClickListener, NotifiedHttpRequest {

	private final static String TAG = EditContactActivity.class
			.getSimpleName();

	/**
	 * Filled by Injector in onCreate, so it stays null until inject() has run; the listener setup
	 * on it must come after that call.
	 */
	@InjectView(R.id.backButton)
	private View mBackBtn;

	/**
	 * The contact being edited. onClickSave mutates it in place, and finishOKWithResult returns
	 * this same object.
	 */
	private ContactNorrario mContact;

	private ImageView mPhotoView;
	private EditText mNameView;
	private EditText mSurnameView;
	private EditText mLastnameView;
	private EditText mPhoneView;
	private EditText mHomeView;
	private EditText mOfficeView;
	private EditText mPhone4;
	private EditText mPhone5;
	private Button mVoiceMailView;
	private ImageButton mConfigGreeting;
	private Button mDisableFilterButton;
	
	private Button mSaveBtn;
	private Button mCancelBtn;

	private ContactsProvider mContactProvider;
	private GreetingProvider mGreetingProvider;

	private SeekBar mSeekBar;
	private TextView mCurrentPosition;
	private TextView mTotalDuration;
	private boolean mIsPlaying = false;
	private ImageView mPlayImage;
	private TextView mGreetTitle;
	private TextView mGreetDescription;
	private CheckBox mCheckVoiceMail;
	private Dialog mLoadingDialog;
	/**
	 * Runs a SeekBarUpdater. It is replaced each time playback starts or a seek ends, and
	 * interrupted when a seek starts and in onDestroy.
	 */
	private Thread mUpdateThread;
	/**
	 * The contact's forwarding-calls value when the screen opened. onReceiveContactUpdate compares
	 * it with the saved value to decide whether a forwarding insert or delete must follow the
	 * update.
	 */
	private String mOriModifiedForwardingCalls;

	private String mOriModifiedForwardingSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);
		Injector.get(this).inject();

		mContactProvider = ContactsFactory.getFactory();
		mGreetingProvider = GreetingsFactory.getFactory();

		// The caller must supply this extra. onCreateBindView dereferences the contact without a
		// null check.
		mContact = (ContactNorrario) getIntent().getParcelableExtra("contact");

		mPhotoView = (ImageView) findViewById(R.id.contactPhoto);
		mBackBtn.setOnClickListener(this);

		mNameView = (EditText) findViewById(R.id.contact_edit_name_edit);

		mSurnameView = (EditText) findViewById(R.id.contact_edit_surname_edit);

		mLastnameView = (EditText) findViewById(R.id.contact_edit_lastname_edit);

		mPhoneView = (EditText) findViewById(R.id.contact_edit_phone_edit);

		mHomeView = (EditText) findViewById(R.id.contact_edit_home_edit);

		mOfficeView = (EditText) findViewById(R.id.contact_edit_office_edit);

		mPhone4 = (EditText) findViewById(R.id.contact_edit_phone4_edit);
		mPhone5 = (EditText) findViewById(R.id.contact_edit_phone5_edit);

		mConfigGreeting = (ImageButton) findViewById(R.id.contact_edit_voicemail);
		mConfigGreeting.setOnClickListener(this);
		mDisableFilterButton = (Button) findViewById(R.id.contact_edit_disable_filter);
		mDisableFilterButton.setOnClickListener(this);
		
		
		mSaveBtn = (Button) findViewById(R.id.contact_edit_save_button);
		mSaveBtn.setOnClickListener(this);
		
		mCancelBtn = (Button) findViewById(R.id.contact_edit_cancel_button);
		mCancelBtn.setOnClickListener(this);

		mGreetTitle = (TextView) findViewById(R.id.textViewMessage);
		mGreetDescription = (TextView) findViewById(R.id.textViewMessageDetail);
		mPlayImage = (ImageView) findViewById(R.id.imagePlayImageContact);

		mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);
		mCurrentPosition = (TextView) findViewById(R.id.inboxPositionTextContact);
		mTotalDuration = (TextView) findViewById(R.id.inboxDurationTextContact);
		mCheckVoiceMail = (CheckBox) findViewById(R.id.contact_edit_inbox_check);

		// Both calls read the view fields, so they must stay after every findViewById above.
		initPlayer();
		onCreateBindView();

	}

	private void initPlayer() {
		mPlayImage.setOnClickListener(this);
		// Progress uses the same units as AudioUtils.getDuration/getPosition; each key press moves
		// the bar 1000 of those units.
		mSeekBar.setKeyProgressIncrement(1000);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks the player to where the thumb was released and starts a new updater,
				// because onStartTrackingTouch interrupted the previous one.
				AudioUtils.positionPlayingIn(seekBar.getProgress());
				mUpdateThread = new Thread(new SeekBarUpdater());
				mUpdateThread.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the updater so its polled positions do not overwrite the thumb while the
				// user drags it.
				if (mUpdateThread != null)
					mUpdateThread.interrupt();
				AudioUtils.pausePlaying();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	private void onCreateBindView() {
		mNameView.setText(mContact.getName());
		mSurnameView.setText(mContact.getMiddleName());
		mLastnameView.setText(mContact.getLastName());
		List<PhoneData> list = mContact.getPhones();
		for (PhoneData phone : list) {
			// Each phone type code fills one of the five fields. Types not listed here are not
			// shown, and if two phones share a type, the later one in the list wins.
			if ("3".equals(phone.getType()))
				mPhoneView.setText(phone.getNumber());
			else if ("1".equals(phone.getType()))
				mHomeView.setText(phone.getNumber());
			else if ("10".equals(phone.getType()))
				mOfficeView.setText(phone.getNumber());
			else if ("30".equals(phone.getType()))
				mPhone4.setText(phone.getNumber());
			else if ("21".equals(phone.getType()))
				mPhone5.setText(phone.getNumber());
		}

		mOriModifiedForwardingCalls = mContact.getPersonalForwardingCalls();
		// "-1" means no personal call forwarding and leaves the box unchecked; any other value
		// checks it. This throws if the value is null.
		if (mContact.getPersonalForwardingCalls().equalsIgnoreCase("-1"))
			mCheckVoiceMail.setChecked(false);
		else
			mCheckVoiceMail.setChecked(true);

		// Without a personal SMS forwarding, fall back to the general one
		if (mContact.getPersonalForwardingSms().equalsIgnoreCase("-1"))
			mOriModifiedForwardingSms = mContact.getForwardingSms();
		else
			mOriModifiedForwardingSms = mContact.getPersonalForwardingSms();

		mGreetTitle.setText(mContact.getGreetName());
		mGreetDescription.setText(mContact.getGreetDescription());

		byte[] rawImage = mContact.getRawImage();
		if (rawImage == null) {
			mPhotoView.setImageResource(R.drawable.ic_contact_big);
		} else {
			Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0,
					rawImage.length);

			// Scales the photo to fit inside the placeholder's box while keeping its aspect ratio.
			// For example, with a 200x200 placeholder and a 400x100 photo, the scale is min(0.5,
			// 2.0) = 0.5, giving 200x50; a 100x100 photo would be enlarged by 2.0.
			Bitmap placeholderBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_contact_big);
			int pWidht = placeholderBitmap.getWidth();
			int pHeight = placeholderBitmap.getHeight();
			int iWidht = image.getWidth(); // Original width image
			int iHeight = image.getHeight();
			float pScale = Math.min((float) pWidht / iWidht, (float) pHeight
					/ iHeight);
			Matrix mMatrix = new Matrix();
			mMatrix.postScale(pScale, pScale);
			Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, iWidht,
					iHeight, mMatrix, false);
			mPhotoView.setImageBitmap(scaledBitmap);
		}

	}

	private void cancelCurrentPlay() {
		// clear progress and clear time
		mSeekBar.setProgress(0);
		mCurrentPosition.setVisibility(View.INVISIBLE);
		mTotalDuration.setVisibility(View.VISIBLE);
	}

	// * CALLBACK FUNCTIONS

	private void onSavingError() {
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(),
				R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}

	private void onSaving(boolean show) {

		// A true argument shows a non-cancelable, indeterminate "saving" dialog. If a dialog is
		// already showing, a true argument falls into the second branch and dismisses it. A false
		// argument dismisses whatever dialog exists.
		if (show && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(EditContactActivity.this, "",
					getString(R.string.saving), true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	private void onClickDisableFilters() {
		// Sends "-1" as this contact's greeting. The reply (tag 23) only hides the dialog, so the
		// screen stays open.
		onSaving(true);
		mContactProvider.insertContactGreetingWithIdContact(mContact.getId()
				.toString(), "-1", this);
	}

	// * UI FLOW

	private void clearErrors() {
		// Reset errors.
		mNameView.setError(null);
	}

	// Check the name! in the other fields can be null
	private boolean checkFields() {
		// Only the name is required; an empty name marks the field with an error and blocks the
		// save.
		boolean cancel = false;

		// Check for a contact name.
		String name = mNameView.getText().toString();

		if (StringUtils.isNullOrEmpty(name)) {
			mNameView.setError(getString(R.string.empty_field));
			cancel = true;
		}
		if (!cancel) {
			clearErrors();
		}
		return !cancel;
	}

	private void onClickSave() {
		NorrarioApplication.hideKeyBoard(EditContactActivity.this);

		if (checkFields()) {
			onSaving(true);

			mContact.setName(mNameView.getText().toString());

			mContact.setMiddleName(mSurnameView.getText().toString());
			mContact.setLastName(mLastnameView.getText().toString());
			
			// Rebuilds the phone list with five entries, one per type code, including empty
			// strings for blank fields. Any phone of another type that was on the contact is
			// dropped.
			List<PhoneData> phones = mContact.getPhones();
			phones.clear();
			PhoneData phone = new PhoneData();
			phone.setType("3");
			phone.setNumber(mPhoneView.getText().toString());
			phones.add(phone);

			PhoneData phone1 = new PhoneData();
			phone1.setType("1");
			phone1.setNumber(mHomeView.getText().toString());
			phones.add(phone1);
			
			PhoneData phone2 = new PhoneData();
			phone2.setType("10");
			phone2.setNumber(mOfficeView.getText().toString());
			phones.add(phone2);
			
			PhoneData phone3 = new PhoneData();
			phone3.setType("30");
			phone3.setNumber(mPhone4.getText().toString());
			phones.add(phone3);
			
			PhoneData phone4 = new PhoneData();
			phone4.setType("21");
			phone4.setNumber(mPhone5.getText().toString());
			phones.add(phone4);

			// Maps the checkbox back to the "0"/"-1" values that onReceiveContactUpdate compares
			// with mOriModifiedForwardingCalls.
			if (mCheckVoiceMail.isChecked())
				mContact.setPersonalForwardingCalls("0"); // NOT TRANSLATABLE
			else
				mContact.setPersonalForwardingCalls("-1");

			// Sends the field texts in the order mobile, office, home, phone4, phone5, followed by
			// the contact id. The reply arrives as tag 18.
			mContactProvider.updateContactWithFields(mContact.getName(),
					mContact.getMiddleName(), mContact.getLastName(),
					mContact.getNickName(), mPhoneView.getText().toString(), mOfficeView
							.getText().toString(), mHomeView.getText()
							.toString(), mPhone4.getText().toString(), mPhone5.getText().toString(),
					mContact.getId(), this);

		}
	}

	private void onClickCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Passes the same contact to the greeting configuration screen with request code 0.
	 */
	private void onClickConfigGreeting() {
		Intent intent = new Intent(this, ContactGreetingActivity.class);
		intent.putExtra("contact", mContact);
		startActivityForResult(intent, 0);

	}

	/**
	 * Toggles playback. Starting only requests the greeting: it uses the personal greeting unless
	 * that is "-1", otherwise the general greet id. Audio begins in onReceiveGreeting (tag 42),
	 * and mIsPlaying becomes true only there, while the pause icon is already shown during the
	 * download.
	 */
	private void onClickPlay() {
		if (mContact != null) {
			if (mIsPlaying) {
				AudioUtils.stopPlaying();
				cancelCurrentPlay();
				mIsPlaying = false;
				mPlayImage.setImageResource(R.drawable.ic_play_voicemail);
				mCurrentPosition.setVisibility(View.INVISIBLE);
				mTotalDuration.setVisibility(View.VISIBLE);
			} else {
				mCurrentPosition.setVisibility(View.INVISIBLE);
				mPlayImage.setImageResource(R.drawable.ic_pause_voicemails);

				if (mContact.getPersonalGreeting().equalsIgnoreCase("-1"))
					mGreetingProvider.greetingWithId(mContact.getGreetId(),
							this);
				else
					mGreetingProvider.greetingWithId(
							mContact.getPersonalGreeting(), this);

			}
		}

	}

	// * LISTENER CLASS

	@Override
	public void onClick(View v) {
		// Back and cancel both end the screen with RESULT_CANCELED.
		switch (v.getId()) {
		case R.id.imagePlayImageContact:
			onClickPlay();
			break;
		case R.id.contact_edit_disable_filter:
			onClickDisableFilters();
			break;
		case R.id.contact_edit_voicemail:
			onClickConfigGreeting();
			break;
		case R.id.contact_edit_save_button:
			onClickSave();
			break;
		case R.id.contact_edit_cancel_button:
			onClickCancel();
			break;
		case R.id.backButton:
			onClickCancel();
			break;
		}
	}

	private void finishOKWithResult() {
		onSaving(false);
		Intent retIntent = new Intent();
		retIntent.putExtra("contact", mContact);
		// Result code 10 tells the caller that the returned contact was saved.
		setResult(10, retIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the updater thread and the static player so neither keeps running after the
		// activity is gone.
		if (mUpdateThread != null)
			mUpdateThread.interrupt();
		if (mIsPlaying) {
			AudioUtils.stopPlaying();
			mIsPlaying = false;
		}
		super.onDestroy();
	}

	private void onReceiveInserContactGreeting(BetterHttpResponse data) {
		onSaving(false);
	}

	// Contact Forwarding Update WS
	private void onReceiveContactUpdate(BetterHttpResponse data) {
		try {
			System.out.println("onReceiveContactUpdate: "
					+ data.getResponseBodyAsString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The contact update is step one. If the checkbox changed, an insert (tag 21, checked: "0")
		// or delete (tag 22, unchecked: "-1") of the forwarding follows, and the screen finishes on
		// its reply. Otherwise it finishes now.
		if(!mOriModifiedForwardingCalls.equals(mContact.getPersonalForwardingCalls())){
			if(mContact.getPersonalForwardingCalls().equalsIgnoreCase("-1"))
				mContactProvider.deleteContactForwardingWithIdContact(mContact.getId(), this);
			else
				mContactProvider.insertContactForwardingWithIdContact(mContact.getId(), "0", "0", this);
		}else {
			finishOKWithResult();
		}
	}

	private void onReceiveGreeting(BetterHttpResponse data) {
		try {
			// Downloads the greeting bytes into the player. mIsPlaying is set before preparation,
			// so a second tap while preparing takes the stop branch.
			byte[] stream = data.getResponseBodyAsBytes();
			AudioUtils.loadMp3FromBytes(stream, getApplicationContext());

			mIsPlaying = true;
			AudioUtils
					.playMp3(new MediaPlayer.OnPreparedListener() {
						// Runs once the player is prepared. It sizes the seek bar to the duration,
						// shows both times, starts the updater, then starts the audio.
						public void onPrepared(MediaPlayer mp) {
							// Seteando Duration y Position
							mSeekBar.setMax(AudioUtils
									.getDuration());
							mCurrentPosition.setText(AudioUtils
									.getPositionString());
							mTotalDuration.setText(AudioUtils
									.getDurationString());

							mUpdateThread = new Thread(
									new SeekBarUpdater());
							mUpdateThread.start();
							mp.start();

							// Get Completion handler
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// At the end of the track, resets the seek bar and labels and
									// switches the icon back to play, so the next tap starts
									// playback again.
									cancelCurrentPlay();
									mIsPlaying = false;
									mPlayImage
											.setImageResource(R.drawable.ic_play_voicemail);

									mPlayImage.invalidate();
									mCurrentPosition
											.setVisibility(View.INVISIBLE);
									mTotalDuration
											.setVisibility(View.VISIBLE);
								}
							});
						}
					});
		} catch (Exception e) {
			// Any failure while loading or starting, including an IOException from the body,
			// resets the play state and shows the connection-error toast.
			e.printStackTrace();
			mIsPlaying = false;
			mPlayImage.setImageResource(R.drawable.ic_play_voicemail);
			Toast.makeText(getApplicationContext(), R.string.conection_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void onReceiveInsertForwarding(BetterHttpResponse data) {
		try {
			System.out.println("onReceiveINSERTForwarding: "
					+ data.getResponseBodyAsString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		finishOKWithResult();
	}

	private void onReceiveDeleteForwarding(BetterHttpResponse data) {
		try {
			System.out.println("onReceiveDELETEForwarding: "
					+ data.getResponseBodyAsString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		finishOKWithResult();
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {

		// Dispatches each reply by request tag. Tags not listed are ignored.
		switch (tag) {
		case 18: // contact update
			onReceiveContactUpdate(data);
			break;
		case 21: // forwarding insert
			onReceiveInsertForwarding(data);
			break;
		case 22: // forwarding delete
			onReceiveDeleteForwarding(data);
			break;
		case 23: // contact greeting insert
			onReceiveInserContactGreeting(data);
			break;
		case 42: // single greeting
			onReceiveGreeting(data);
			break;
		default:
			break;
		}

	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		System.out.println("notifyError");
		// Failures on any of the four save requests dismiss the dialog and show a toast. A
		// greeting download failure (tag 42) is not handled here.
		switch (tag) {
		case 18:
			onSavingError();
			break;
		case 21:
			onSavingError();
			break;
		case 22:
			onSavingError();
			break;
		case 23:
			onSavingError();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyNoConnection(int tag) {
		System.out.println("notifyNoConnection");
		switch (tag) {
		case 18:
			onSavingError();
			break;
		case 21:
			onSavingError();
			break;
		case 22:
			onSavingError();
			break;
		case 23:
			onSavingError();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		System.out.println("notifyErrorConnecting");
		switch (tag) {
		case 18:
			onSavingError();
			break;
		case 21:
			onSavingError();
			break;
		case 22:
			onSavingError();
			break;
		case 23:
			onSavingError();
			break;
		default:
			break;
		}
	}

	/**
	 * Polls the player every 100 units of sleep while it reports playing. It sends each position
	 * in msg.what to mThreadHandler, because views may only be touched on the UI thread.
	 * Interrupting the sleep ends the loop.
	 */
	class SeekBarUpdater implements Runnable {

		public void run() {
			try {
				while (AudioUtils.isPlaying()) {
					int currentPosition = AudioUtils.getPosition();

					// set progress
					Message msg = new Message();
					msg.what = currentPosition;
					mThreadHandler.sendMessage(msg);

					Thread.sleep(100); // SEEKBAR UPDATE
				}

			} catch (InterruptedException e) {
				// exit
			}
		}
	}

	/**
	 * Created with the activity, so messages are handled on the UI thread. It moves the seek bar
	 * and writes the polled position into mTotalDuration, the label cancelCurrentPlay keeps
	 * visible.
	 */
	private Handler mThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mSeekBar != null) {
				mSeekBar.setProgress(msg.what);
				mTotalDuration.setText(AudioUtils.getPositionString(msg.what));
			}

		}
	};

}
