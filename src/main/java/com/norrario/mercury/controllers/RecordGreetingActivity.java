/*
 * Records a voice greeting of up to 60 seconds, plays it back, and uploads it with a title and
 * description. The record button toggles between startRecording and stopRecording. While a take
 * runs, AsyncTimer moves the seek bar once a second and ends the take itself at the cap. A
 * finished take's path is kept in mFilePath, and both playback and save read that file again. The
 * upload answer comes back through the NotifiedHttpRequest callbacks, which are split by tag: one
 * tag parses the new greeting and asks whether to apply it, and the other ends the screen with
 * RESULT_OK.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.common.Environ;
import com.norrario.framework.NorrarioApplication;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.AudioRawRec;
import com.norrario.framework.utils.AudioRec;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordGreetingActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest, SoundPlayer {

	private static final String TAG = "RecordGreetingActivity";
	/**
	 * Recording cap in milliseconds: 60 * 1000 = 60000. While recording it is the seek bar's max,
	 * and the timer adds 1000 per tick, so it reaches the cap after 60 ticks.
	 */
	private static final int REC_MAX_TIME = 60 * 1000;
	
	@InjectView(R.id.backButton)
	private View mBackBtn;
	@InjectView(R.id.inboxSpeakerButton)
	private ImageButton mSpeakerBtn;	
	@InjectView(R.id.greeting_player_play)
	private ImageView mPlayerPlayBtn;
	@InjectView(R.id.inboxDurationText)
	private TextView mTotalDurationTxt;
	@InjectView(R.id.timeTextView)
	private TextView mCurrentPositionTxt;
	@InjectView(R.id.inboxPlayerSeekBar)
	private SeekBar mSeekBar;
	@InjectView(R.id.record_greetings_save_button)
	private Button mSaveBtn;
	@InjectView(R.id.record_greetings_cancel_button)
	private Button mCancelBtn;
	@InjectView(R.id.record_greeting_rec)
	private View mRecBtn;
	@InjectView(R.id.record_text)
	private TextView mRecText;
	@InjectView(R.id.record_btn_img)
	private ImageView mRecImg;
	@InjectView(R.id.record_greeting_playerview)
	private View mPlayerView;
	@InjectView(R.id.record_greeting_desc)
	private EditText mDescText;
	@InjectView(R.id.record_greeting_name)
	private EditText mTitleText;
	
	/**
	 * Set only while a take is running: created in startRecording and set to null when the take
	 * stops or is cancelled.
	 */
	private AsyncTimer mTimer;
	/**
	 * Replaced by a freshly prepared recorder after each stopped take, so the next press of record
	 * starts on a new instance.
	 */
	private AudioRec mRecorder;
	private TrackingProvider mTrackProvider;
	private Dialog mLoadingDialog;
	private BytePlayerManager mSoundManager;
	private UserProvider mUserProvider;
	private GreetingProvider mGProvider;
	/**
	 * Path of the last finished take, read again on every play and on save. An activity result
	 * sets it too, and a cancelled result sets it to an empty string.
	 */
	private String mFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_greeting);
		// The annotated view fields are used right below, so injection has to run before any
		// listener is set.
		Injector.get(this).inject();
		
		mSoundManager = new BytePlayerManager(this, this);
		mBackBtn.setOnClickListener(this);
		mSpeakerBtn.setOnClickListener(this);
		mPlayerPlayBtn.setOnClickListener(this);
		mRecBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);		
		mUserProvider = UserFactory.getFactory();
		mGProvider = GreetingsFactory.getFactory();
		mRecorder = new AudioRawRec(Environ.getBestStorageDirectory(this).getAbsolutePath());
		mRecorder.prepare();
		setTitle();
		// The player controls stay hidden and the seek bar stays detached until a take exists.
		enablePlayer(false);
		
		mTitleText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Save needs two things to be non-empty: the current recorder's file name and the
				// typed title.
				mSaveBtn.setEnabled(!TextUtils.isEmpty(mRecorder.getFileName()) && !TextUtils.isEmpty(mTitleText.getText().toString()) );
			}
		});
		bindSpeakerButton();
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewNewGreeting();
	}

	private void setTitle() {
		TextView title = (TextView) findViewById(R.id.headerText);
		title.setText(R.string.record_greeting_title);
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Only drags by the user are passed to AudioUtils as a seek position. Progress set by the
		// timer or by the player callbacks is ignored here.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (fromUser) {
				AudioUtils.putProgress(seekBar.getProgress());
			}
		}
	};
	
	/**
	 * Flips the stored speaker preference, the icon and the output route together. A tracking
	 * event is sent only when the speaker is turned off.
	 */
	private void onClickSpeaker(View v) {		
		if (UserInfoManager.getSpeakerStatus(this)) {
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
			mSoundManager.enableSpeakerPhone(false);			
			TrackingProvider trackProvider = TrackingFactory.getProvider();
			trackProvider.onEnableLoudSpeaker(false);
			UserInfoManager.setSpeakerStatus(this, false);
		} else {
			((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
			mSoundManager.enableSpeakerPhone(true);
			UserInfoManager.setSpeakerStatus(this, true);
		}
	}

	private void bindSpeakerButton() {
		if (UserInfoManager.getSpeakerStatus(this)) {
			mSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
		} else {
			mSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
		}
	}
	
	/**
	 * The seek listener is attached only while the player is enabled, so dragging during a
	 * recording seeks nothing.
	 */
	private void enablePlayer(boolean enable) {
		bindSpeakerButton();
		if (enable) {
			mPlayerPlayBtn.setVisibility(View.VISIBLE);
			mSpeakerBtn.setVisibility(View.VISIBLE);
			mSeekBar.setOnSeekBarChangeListener(this.mSeekListener);
		} else {
			mPlayerPlayBtn.setVisibility(4);
			mSpeakerBtn.setVisibility(4);
			mSeekBar.setOnSeekBarChangeListener(null);
		}
	}
	
	
	private void onClickRec() {
		NorrarioApplication.hideKeyBoard(this);
		if (mRecorder.getState() == AudioRec.State.RECORDING) {
			stopRecording();
		} else {
			startRecording();
		}
	}

	/**
	 * Save stays disabled for the whole take. The timer is started before the recorder, so the bar
	 * and the clock begin from zero.
	 */
	private void startRecording() {
		mSaveBtn.setEnabled(false);
		mRecText.setText(R.string.record_greeting_record_stop);
		enablePlayer(false);
		mTimer = new AsyncTimer(mSeekBar);
		mTimer.execute();
		mRecorder.start();
		mRecImg.setImageResource(R.drawable.ic_stop_record);
	}

	/**
	 * Reached from the record button or from the timer when it hits the cap. The file name is read
	 * before mRecorder is replaced, so it names this take's file. Then a new recorder is prepared
	 * for the next take.
	 */
	private void stopRecording() {
		mRecText.setText(R.string.record_greeting_record_rerecord);
		enablePlayer(true);
		mTimer.cancel(true);
		mTimer = null;
		mRecorder.stop();
		mRecorder.release();
		onRecorded(mRecorder.getFileName());
		mRecorder = new AudioRawRec(Environ.getBestStorageDirectory(this).getAbsolutePath());
		mRecorder.prepare();
		mRecImg.setImageResource(R.drawable.ic_record_big);
	}

	/**
	 * Save is re-enabled only if a title is already typed. If the file cannot be read, the player
	 * is hidden again and save is disabled, as for a cancelled take.
	 */
	private void onRecorded(String filename) {
		mSaveBtn.setEnabled(!TextUtils.isEmpty(mTitleText.getText().toString()));
		mPlayerView.setVisibility(View.VISIBLE);
		byte[] audio;
		try {
			mFilePath = filename;
			audio = readFile(filename);
			mSoundManager.load(audio);
		} catch (IOException e) {
			e.printStackTrace();
			onCancelledRecording();
		}
	}

	private void onCancelledRecording() {
		mPlayerView.setVisibility(View.INVISIBLE);
		mSaveBtn.setEnabled(false);	
	}
	
	private void clearErrors() {		
		mTitleText.setError(null);
	}
	
	/**
	 * Returns true only for a non-empty title. Otherwise it puts an error on the title field and
	 * returns false.
	 */
	private boolean checkFields() {
		boolean bOk = false;
		if( StringUtils.isNullOrEmpty( mTitleText.getText().toString() ) ) {
			mTitleText.setError(getString(R.string.empty_field));
		} else {
			bOk = true;
			clearErrors();
		}
		
		return bOk;
	}

	/**
	 * After validation it shows the progress dialog and uploads the whole file with the title and
	 * description. The outcome arrives later through the notify callbacks. If the file cannot be
	 * read, the dialog is dismissed and nothing is sent.
	 */
	private void onClickSave() {
		NorrarioApplication.hideKeyBoard(this);
		if (checkFields()) {		
			onSaving(true);
			byte audiodata[];
			try {
				audiodata = readFile();
				mGProvider.uploadGreetingWithTitle(mTitleText.getText().toString(),
				mDescText.getText().toString(), audiodata, this);
			} catch (IOException e) {
				onSaving(false);
				e.printStackTrace();
			}		
		}		
	}
	
	/**
	 * Shared by the back button, the cancel button and the hardware back key. If a take is
	 * running, the timer and recorder are stopped before the screen finishes with RESULT_CANCELED.
	 */
	private void onClickCancel() {
		setResult(RESULT_CANCELED);
		AudioUtils.release();
		if (mRecorder.getState() == AudioRec.State.RECORDING) {
			mTimer.cancel(true);
			mTimer = null;
			mRecorder.stop();
			mRecorder.release();
		}	
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.greeting_player_play:
			onClickPlayerPlayPause();
			break;
		case R.id.backButton:
			onClickCancel();
			break;
		case R.id.record_greeting_rec:
			onClickRec();
			break;
		case R.id.inboxSpeakerButton:
			onClickSpeaker(v);
			break;
		case R.id.record_greetings_save_button:
			onClickSave();
			break;
		case R.id.record_greetings_cancel_button:
			onClickCancel();
			break;
		default:
			break;
		}
	}	

	/**
	 * Each play reads the file at mFilePath again and passes the stored speaker preference. Read
	 * failures are only logged.
	 */
	private void onClickPlayerPlayPause() {
		if (mSoundManager.isPlaying()) {
			mSoundManager.pause();
		} else {			
			try {
				mSoundManager.start(readFile(mFilePath),UserInfoManager.getSpeakerStatus(this));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	private byte[] readFile() throws IOException {
		return readFile(mFilePath);
	}

	/**
	 * Loads the whole file in one read, into a buffer sized to the file's length.
	 */
	private byte[] readFile(String filepath) throws IOException {
		Log.d(TAG, "Reading sound: " + filepath);
		File file = new File(filepath);
		long fileSize = file.length();
		FileInputStream stream;
		stream = new FileInputStream(file);
		byte[] buffer = new byte[(int) fileSize];
		stream.read(buffer);
		stream.close();
		return buffer;
	}

	/**
	 * Drives the seek bar while recording. When the loop ends at the cap, onPostExecute stops the
	 * recording on the UI thread. A task cancelled by stopRecording or onClickCancel does not
	 * reach onPostExecute.
	 */
	class AsyncTimer extends AsyncTask<Void, Integer, Void> {

		SeekBar mSeekBar;

		public AsyncTimer(SeekBar seekBar) {
			super();
			this.mSeekBar = seekBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSeekBar.setMax(REC_MAX_TIME);
			mSeekBar.setProgress(0);
			// The total shown is fixed to match the 60000 ms cap.
			mTotalDurationTxt.setText("01:00");
			mCurrentPositionTxt.setText(AudioUtils.getPositionString(0));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int a = 0;
				int delay = 1000;
				// a goes 1000, 2000, ... 60000, and each value is published. The interrupt from
				// cancel(true) ends the loop early through the catch.
				while (a < REC_MAX_TIME) {
					Thread.sleep(delay);
					a += delay;
					publishProgress(a);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mSeekBar.setProgress(values[0]);
			mCurrentPositionTxt.setText(AudioUtils.getPositionString(values[0]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopRecording();
		}
	}
	
	private void onSavingError() {
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}
	
	/**
	 * Shows the progress dialog only when none is showing. Every other call made while a dialog
	 * exists dismisses it.
	 */
	private void onSaving(boolean saving) {
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * Reached after the upload answer is parsed. Yes shows the progress dialog and sends the
	 * greeting id with "0" to the user provider, whose answer returns through the notify
	 * callbacks. No ends the screen with RESULT_OK.
	 */
	private void showApplyAllDialog(final Greeting it) {
		TrackingProvider trackProvider = TrackingFactory.getProvider();
		trackProvider.onCreateGreeting();
		onSaving(false);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(true);
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.setTitle(R.string.greeting_apply_greeting_title);
		alertbox.setMessage(R.string.greeting_apply_greeting_message);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				onApplying(true);
				mUserProvider.updateUserGreetingWithID(it.getmId(), "0",RecordGreetingActivity.this);				
			}
		});
		alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				onFinishSave();
				
			}
		});
		alertbox.show();
	}

	private void onApplying(boolean applying) {
		onSaving(applying);
	}
	
	private void onFinishSave() {
		onSaving(false);
		AudioUtils.release();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		switch (tag) {
		case 43:
			final JSONArray array;
			try {
				JSONTokener tokener = new JSONTokener(data.getResponseBodyAsString());
				Object value = tokener.nextValue();
				if (value instanceof JSONObject) {
					array = ((JSONObject) value).getJSONArray("array");
				} else {
					array = (JSONArray) value;
				}
				// An empty array makes get(0) throw JSONException, which lands in the error toast
				// below.
				final Greeting it = Greeting.parse((JSONObject) array.get(0));
				showApplyAllDialog(it);
			} catch (IOException e) {
				onSavingError();
				return;
			} catch (JSONException e1) {
				onSavingError();
				return;
			}				
			break;
		case 38:
			onFinishSave();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// A 401 or 403 on any tag dismisses the dialog and opens login. Other statuses are handled
		// per tag, as in the no-connection case.
		if (data.getStatusCode() == 401 || data.getStatusCode() == 403) {
			onSaving(false);
			MyApplication.showLogin(this);
		} else {
			switch (tag) {
			case 43:
				onSavingError();
				break;
			case 38:
				onSavingError();
				// Under tag 38 the screen still finishes with RESULT_OK after the error toast.
				onFinishSave();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void notifyNoConnection(int tag) {
		switch (tag) {
		case 43:
			onSavingError();
			break;
		case 38:
			onSavingError();
			onFinishSave();
			break;
		default:
			break;
		}
	}	

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		switch (tag) {
		case 43:
			onSavingError();
			break;
		case 38:
			onSavingError();
			onFinishSave();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Frees the microphone held by the recorder prepared for a next take.
		mRecorder.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onClickCancel, so a running take is stopped before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("RecordGreetingActivity.onActivityResult: " + resultCode);
		switch (resultCode) {
		case RESULT_OK:
			mFilePath = data.getStringExtra("filepath");
			onRecorded(mFilePath);
			break;
		case RESULT_CANCELED:
			mFilePath = "";
			onCancelledRecording();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartPlayer() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_pauze);
	}

	@Override
	public void onPausePlayer() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
	}

	@Override
	public void onFinishPlay() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onStopPlayer() {
		mPlayerPlayBtn.setImageResource(R.drawable.player_ico_play);
		mCurrentPositionTxt.setText("00:00");
		mSeekBar.setProgress(0);
	}

	@Override
	public void onLoadingPlayer(int duration) {
	}

	@Override
	public void onPreparePlayer(int duration) {
		// Playback replaces the 60000 recording range with the clip's own duration.
		mSeekBar.setMax(duration);
		mTotalDurationTxt.setText(AudioUtils.getDurationString());
	}

	@Override
	public void onProgressPlayer(int msecs) {
		mSeekBar.setProgress(msecs);
		mCurrentPositionTxt.setText(AudioUtils.getPositionString(msecs));
	}

	@Override
	public void finish() {
		mSoundManager.finish();
		super.finish();
	}

}
