/*
 * Records a spoken greeting of up to one minute for a contact, plays it back, uploads it with a
 * title and description, and then attaches it to that contact. One button toggles recording, while
 * a background timer moves the seek bar each second and stops recording when it reaches the limit.
 * The finished file is then read into memory for the player. Saving is a chain of asynchronous
 * requests whose responses return through notifySuccess by tag: the parsed greeting is linked to
 * the contact directly, or, when the contact has no id yet, a contact is inserted first and its
 * returned id is used. The fields mRecorder, mRecorderReleased, mFilePath, mGreeting and mContact
 * carry state between these steps, and the updated contact is returned in the result intent.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.ContactNorrario;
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
import com.norrario.mercury.model.HiRawContact;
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

/**
 * Listens to clicks on all of its buttons, receives request callbacks through NotifiedHttpRequest,
 * and is passed to BytePlayerManager in onCreate so the player can report its state changes
 * through the SoundPlayer methods below.
 */
public class RecordContactGreetingActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest, SoundPlayer {

    private static final String TAG = "RecordContactGreetingActivity";
    @InjectView(R.id.greeting_player_play)
    private ImageView mPlayerPlayBtn;
    @InjectView(R.id.inboxDurationText)
    private TextView mTotalDurationTxt;
    @InjectView(R.id.timeTextView)
    private TextView mCurrentPositionTxt;
    private HiRawContact mContact;
    @InjectView(R.id.inboxSpeakerButton)
    private ImageButton mSpeakerBtn;
    @InjectView(R.id.inboxPlayerSeekBar)
    private SeekBar mSeekBar;
    @InjectView(R.id.record_greeting_name)
    private EditText mTitleText;
    @InjectView(R.id.record_greeting_desc)
    private EditText mDescText;
    @InjectView(R.id.record_greetings_save_button)
    private Button mSaveBtn;
    @InjectView(R.id.record_greetings_cancel_button)
    private Button mCancelBtn;
    @InjectView(R.id.backButton)
    private View mBackBtn;
    @InjectView(R.id.record_greeting_rec)
    private View mRecBtn;
    @InjectView(R.id.record_greeting_playerview)
    private View mPlayerView;
    @InjectView(R.id.record_btn_img)
    private ImageView mRecImg;
    @InjectView(R.id.record_text)
    private TextView mRecText;
    private GreetingProvider mGProvider;
    private ContactsProvider mContactProvider;
    /**
     * Path of the latest recording, or of a file handed back in onActivityResult; both playback
     * and upload read the audio again from this path.
     */
    private String mFilePath;
    /**
     * Greeting returned by the upload; insertContact and insertContactGreeting send its id, and it
     * is set back to null when the upload step fails.
     */
    private Greeting mGreeting;
    private BytePlayerManager mSoundManager;
    /**
     * Recording limit in milliseconds: the timer adds 1000 per second until it reaches this value,
     * and it is also the seek bar maximum while recording, so 60000 matches the "01:00" label.
     */
    private static final int REC_MAX_TIME = 60000;
    private AsyncTimer mTimer;
    private AudioRec mRecorder;
    /**
     * Set by stopRecording after release; startRecording then builds and prepares a fresh
     * recorder, and onDestroy releases only while it is false, so each recorder is released once.
     */
    private boolean mRecorderReleased;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_greeting);
        Injector.get(this).inject();

        mSoundManager = new BytePlayerManager(this, this);
        // The phone's contact id comes as "contact_id" (AndroidGreetingActivity); ContactGreetingActivity
        // hands its server contact over whole, as "contact", and gets it back under that name.
        String _id = getIntent().getStringExtra("contact_id");
        ContactNorrario given = getIntent().getParcelableExtra("contact");
        // If both extras are present, contact_id wins; if neither is present, Long.valueOf is
        // given null, so one of the two must be supplied.
        if (_id == null && given != null) {
            mContact = new HiRawContact();
            mContact.setId(given.getId());
            mContact.setName(given.getName());
            mContact.setMiddleName(given.getMiddleName());
            mContact.setLastName(given.getLastName());
        } else {
            mContact = HiRawContact.loadHiContact(getContentResolver(), Long.valueOf(_id));
        }

        mBackBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mPlayerPlayBtn.setOnClickListener(this);
        mRecBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        // The title is prefilled with the contact's full name, so Save can be enabled as soon as a
        // recording exists.
        mTitleText.setText(mContact.getFullName());
        mContactProvider = ContactsFactory.getFactory();
        mGProvider = GreetingsFactory.getFactory();

        // create the recorder object
        mRecorder = new AudioRawRec(Environ.getBestStorageDirectory(this).getAbsolutePath());
        // The recorder is prepared here. startRecording creates and prepares a new one after a release.
        mRecorder.prepare();

        setTitle();
        // The player stays hidden until a recording exists.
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
                // Save is enabled only when the recorder reports a file name and the title is not
                // empty, so clearing the title disables it again.
                mSaveBtn.setEnabled(!TextUtils.isEmpty(mRecorder.getFileName()) && !TextUtils.isEmpty(mTitleText
                        .getText().toString()));
            }
        });
    }

    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.headerText);
        title.setText(R.string.record_greeting_title);
    }

    /**
     * Toggles the speaker flag stored by UserInfoManager, then updates the icon and the live
     * player to match; only switching off is reported to tracking.
     */
    private void onClickSpeaker(View v) {
        if (UserInfoManager.getSpeakerStatus(this)) { // if is speakerphone encendido, apagarlo
            ((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_off_selec);
            mSoundManager.enableSpeakerPhone(false);
            TrackingProvider trackProvider = TrackingFactory.getProvider();
            trackProvider.onEnableLoudSpeaker(false);

            UserInfoManager.setSpeakerStatus(this, false);
        } else { // is speakerphone apagado, encenderlo.
            ((ImageButton) v).setImageResource(R.drawable.ic_buzon_sonido_on_selec);
            mSoundManager.enableSpeakerPhone(true);
            UserInfoManager.setSpeakerStatus(this, true);
        }
    }

    private void bindSpeakerButton() {
        if (UserInfoManager.getSpeakerStatus(this)) { // encendido
            mSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_on_selec);
        } else { // apagado
            mSpeakerBtn.setImageResource(R.drawable.ic_buzon_sonido_off_selec);
        }
    }

    /**
     * The seek bar also shows recording time, so the seek listener is detached while the player is
     * disabled; otherwise a drag during recording would be passed to AudioUtils.putProgress.
     */
    private void enablePlayer(boolean enable) {
        bindSpeakerButton();

        if (enable) {
            mPlayerPlayBtn.setVisibility(View.VISIBLE);
            mSpeakerBtn.setVisibility(View.VISIBLE);
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        } else {
            mPlayerPlayBtn.setVisibility(View.INVISIBLE);
            mSpeakerBtn.setVisibility(View.INVISIBLE);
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
     * Each recording disables Save until stopRecording has loaded the new file, and switches the
     * record button to its stop look.
     */
    private void startRecording() {
        mSaveBtn.setEnabled(false);
        mRecText.setText(R.string.record_greeting_record_stop);
        enablePlayer(false);
        // A new AsyncTimer is created every time because an AsyncTask instance can be executed
        // only once.
        mTimer = new AsyncTimer(mSeekBar);
        mTimer.execute();
        // The previous recorder was released by stopRecording, so it is replaced by a newly
        // prepared one before start.
        if (mRecorderReleased) {
            mRecorder = new AudioRawRec(Environ.getBestStorageDirectory(this).getAbsolutePath());
            mRecorder.prepare();
            mRecorderReleased = false;
        }
        mRecorder.start();
        // barrocas para cambiar el boton
        mRecImg.setImageResource(R.drawable.ic_stop_record);
    }

    /**
     * Reached either from the record button or from AsyncTimer.onPostExecute once the limit is
     * hit. cancel(true) interrupts the timer's sleep, and because the task is cancelled its
     * onPostExecute does not run, so stopRecording is not called a second time. The recorder is
     * stopped and released before its file name is read for onRecorded.
     */
    private void stopRecording() {
        mRecText.setText(R.string.record_greeting_record_rerecord);
        enablePlayer(true);
        mTimer.cancel(true);
        mTimer = null;
        mRecorder.stop();
        mRecorder.release();
        mRecorderReleased = true;
        onRecorded(mRecorder.getFileName());
        mRecImg.setImageResource(R.drawable.ic_record_big);
    }

    /**
     * Shows the player and loads the whole file into it. Save depends only on the title here,
     * because a file now exists. If reading fails, the player is hidden again and Save is
     * disabled.
     */
    private void onRecorded(String filename) {
        mSaveBtn.setEnabled(!TextUtils.isEmpty(mTitleText.getText().toString()));
        mPlayerView.setVisibility(View.VISIBLE);

        try {
            mFilePath = filename;
            mSoundManager.load(readFile(mFilePath));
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
     * Only the title is required; the description may be empty. An empty title shows an inline
     * error on that field.
     */
    private boolean checkFields() {
        boolean bOk = false;

        if (StringUtils.isNullOrEmpty(mTitleText.getText().toString())) {
            mTitleText.setError(getString(R.string.empty_field));
        }
        else {
            bOk = true;
            clearErrors();
        }

        return bOk;
    }


    /**
     * Shows the saving dialog before the upload. The request continues in notifySuccess, or in one
     * of the error callbacks, which dismiss the dialog. A read failure dismisses it at once.
     */
    private void onClickSave() {
        NorrarioApplication.hideKeyBoard(this);
        if (checkFields()) {
            onSaving(true);
            try {
                byte[] audioData = readFile();

                mGProvider.uploadGreetingWithTitle(mTitleText.getText().toString(),
                        mDescText.getText().toString(), audioData, this);
            } catch (IOException e) {
                onSaving(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases AudioUtils before finishing with RESULT_CANCELED; the finish override then releases
     * the player.
     */
    private void onClickCancel() {
        setResult(RESULT_CANCELED);
        AudioUtils.release();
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
        }
    }

    /**
     * Pauses while playing; otherwise reads the file from disk again on every start and passes the
     * stored speaker setting.
     */
    private void onClickPlayerPlayPause() {
        if (mSoundManager.isPlaying()) {
            mSoundManager.pause();
        } else {
            try {
                mSoundManager.start(readFile(mFilePath), UserInfoManager.getSpeakerStatus(this));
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
     * Allocates a buffer of the file's current length and fills it with one read call before
     * closing the stream. A missing file makes FileInputStream throw FileNotFoundException, which
     * callers handle as an IOException.
     */
    private byte[] readFile(String filepath) throws IOException {
        Log.d(TAG, "Reading sound: " + filepath);
        File createdFile = new File(filepath);
        long length = createdFile.length();
        FileInputStream file = new FileInputStream(createdFile);

        byte[] buffer = new byte[(int) length];
        file.read(buffer);

        file.close();

        return buffer;
    }

    private void onSavingError() {
        onSaving(false);
        // show error
        Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
        alert.show();
    }

    /**
     * Shows a non-cancelable, indeterminate dialog only when none is showing, so the repeated call
     * from onApplying during the request chain reuses the same dialog. Passing false dismisses it
     * if one exists.
     */
    private void onSaving(boolean saving) {
        if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
            mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
        } else if (mLoadingDialog != null && !saving) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Used when the contact has no server id. It sends the local InternalId, the name, three empty
     * strings, the five phone fields and the uploaded greeting's id.
     */
    private void insertContact() {
        mContactProvider.insertContactWithFields(
                mContact.InternalId,
                mContact.getName(),
                "",
                "",
                "",
                mContact.PhoneCell,
                mContact.PhoneWork,
                mContact.PhoneHome,
                mContact.Phone4,
                mContact.Phone5,
                mGreeting.getmId(),
                this);
    }

    /**
     * Links the uploaded greeting to the contact by its server id; the response is handled under
     * tag 23.
     */
    private void insertContactGreeting() {
        mContactProvider.insertContactGreetingWithIdContact(
                mContact.getId(), mGreeting.getmId(), this);
    }

    /**
     * Keeps the greeting for the later requests and keeps the saving dialog up. An empty server id
     * means the contact must be created first (tag 16), and that response then calls
     * insertContactGreeting.
     */
    private void doApplyToContact(Greeting it) {
        mGreeting = it;
        // call tracker
        TrackingProvider trackProvider = TrackingFactory.getProvider();
        trackProvider.onCreateGreeting();

        onApplying(true);

        if (StringUtils.isNullOrEmpty(mContact.getId())) {
            insertContact();
        } else {
            insertContactGreeting();
        }
    }

    private void onApplying(boolean applying) {
        onSaving(applying);
    }

    /**
     * The result reuses the launching intent, so its original extras come back with the updated
     * contact.
     */
    private void onFinishSave() {
        onSaving(false);
        AudioUtils.release();
        setResult(RESULT_OK, getIntent().putExtra("contact", mContact));
        finish();
    }

    // Callbacks

    @Override
    public void notifySuccess(BetterHttpResponse data, int tag) {
        // Each case accepts a body that is either an object holding an "array" field or a bare
        // array, and uses its first element. For example, {"array":[{...}]} and [{...}] give the
        // same first object.
        switch (tag) {
            case 43:
                try {
                    JSONTokener tokener = new JSONTokener(data.getResponseBodyAsString());
                    Object value = tokener.nextValue();

                    JSONArray array;
                    if (value instanceof JSONObject) {
                        JSONObject root = (JSONObject) value;
                        array = root.getJSONArray("array");
                    } else {
                        array = (JSONArray) value;
                    }

                    // An empty array makes get(0) throw JSONException, which is handled below as a
                    // saving error.
                    Greeting it = Greeting.parse((JSONObject) array.get(0));
                    doApplyToContact(it);
                } catch (IOException | JSONException e) {
                    mGreeting = null;
                    onSavingError();
                }
                break;
            case 23:
                try {
                    JSONTokener tokener = new JSONTokener(data.getResponseBodyAsString());
                    Object value = tokener.nextValue();

                    JSONArray array;
                    if (value instanceof JSONObject) {
                        JSONObject root = (JSONObject) value;
                        array = root.getJSONArray("array");
                    } else {
                        array = (JSONArray) value;
                    }

                    ContactNorrario ic = new ContactNorrario((JSONObject) array.get(0));
                    mContact.setPersonalGreeting(ic.getPersonalGreeting());
                    mContact.setGreetId(ic.getGreetId());
                    mContact.setGreetName(ic.getGreetName());
                    // The greeting fields returned by the server are written into the local
                    // contact record before the activity finishes with RESULT_OK.
                    HiRawContact.updateHiContact(getContentResolver(), mContact);
                    onFinishSave();
                } catch (IOException | JSONException e) {
                    onSavingError();
                }
                break;
            case 16:
                try {
                    JSONTokener tokener = new JSONTokener(data.getResponseBodyAsString());
                    Object value = tokener.nextValue();

                    JSONArray array;
                    if (value instanceof JSONObject) {
                        JSONObject root = (JSONObject) value;
                        array = root.getJSONArray("array");
                    } else {
                        array = (JSONArray) value;
                    }

                    // The new server id is stored on mContact and written locally before linking,
                    // because insertContactGreeting sends mContact.getId().
                    ContactNorrario ic = new ContactNorrario(array.getJSONObject(0));
                    mContact.setId(ic.getId());
                    HiRawContact.updateHiContact(getContentResolver(), mContact);
                    insertContactGreeting();
                } catch (Exception e) {
                    onSavingError();
                }
                break;
        }
    }

    @Override
    public void notifyError(BetterHttpResponse response, int tag) {

        // A 401 or 403 response dismisses the dialog and opens the login screen for any tag. Other
        // statuses are handled per tag, and a failure under tag 23 also closes the activity.
        if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
            onSaving(false);
            MyApplication.showLogin(this);
        }
        else {
            switch (tag) {
                case 43:
                    mGreeting = null;
                    onSavingError();
                    break;
                case 16:
                    onSavingError();
                    break;
                case 23:
                    onSavingError();
                    finish();
                    break;
            }
        }
    }

    @Override
    public void notifyNoConnection(int tag) {
        // Same per-tag handling as notifyError, used when there is no connection.
        switch (tag) {
            case 43:
                mGreeting = null;
                onSavingError();
                break;
            case 16:
                onSavingError();
                break;
            case 23:
                onSavingError();
                finish();
                break;
        }
    }

    @Override
    public void notifyErrorConnecting(Exception e, int tag) {
        // Same per-tag handling as notifyError, used when the request throws while connecting.
        switch (tag) {
            case 43:
                mGreeting = null;
                onSavingError();
                break;
            case 16:
                onSavingError();
                break;
            case 23:
                onSavingError();
                finish();
                break;
        }
    }

    /**
     * Drives the recording display. It publishes 1000, 2000, … up to 60000, which is sixty
     * updates, and after the last one onPostExecute stops the recording. An interrupt from
     * cancel(true) ends the loop early.
     */
    class AsyncTimer extends AsyncTask<Void, Integer, Void> {
        SeekBar mSeekBar;

        public AsyncTimer(SeekBar seekBar) {
            mSeekBar = seekBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The seek bar works in milliseconds while recording; onPreparePlayer later replaces
            // this maximum with the playback duration.
            mSeekBar.setMax(REC_MAX_TIME);
            mSeekBar.setProgress(0);
            mTotalDurationTxt.setText("01:00");
            mCurrentPositionTxt.setText(AudioUtils.getPositionString(0));
        }

        @Override
        protected Void doInBackground(Void... params) {
            int seconds = 0;

            while (seconds < REC_MAX_TIME) {
                try {
                    Thread.sleep(1000);
                    seconds += 1000;
                    publishProgress(seconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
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


    /**
     * Forwards only user drags to AudioUtils.putProgress, so updates made by the code during
     * playback are not sent back. It is attached only while the player is enabled.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AudioUtils.putProgress(seekBar.getProgress());
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back releases AudioUtils before the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AudioUtils.release();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A RESULT_OK result carrying a "filepath" extra is treated like a finished recording. A
     * cancelled result clears the path and hides the player.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:
                // init file on accept
                mFilePath = data.getStringExtra("filepath");
                onRecorded(mFilePath);
                break;

            case RESULT_CANCELED:
                mFilePath = "";
                onCancelledRecording();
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
    public void onLoadingPlayer(int progress) {

    }

    /**
     * Rescales the seek bar to the playback duration, replacing the recording scale that
     * AsyncTimer set.
     */
    @Override
    public void onPreparePlayer(int duration) {
        mSeekBar.setMax(duration);
        mTotalDurationTxt.setText(AudioUtils.getDurationString());
    }

    @Override
    public void onProgressPlayer(int progress) {
        mSeekBar.setProgress(progress);
        mCurrentPositionTxt.setText(AudioUtils.getPositionString(progress));
    }

    /**
     * Cancels a running timer, and stops the recorder if it is still recording. The recorder is
     * released only if stopRecording has not already released it.
     */
    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel(true);
            mTimer = null;
        }
        if (!mRecorderReleased) {
            if (mRecorder.getState() == AudioRec.State.RECORDING) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorderReleased = true;
        }
        super.onDestroy();
    }

    /**
     * Every path that closes the activity (cancel, successful save, or a failure under tag 23)
     * passes through here, so the player is always shut down first.
     */
    @Override
    public void finish() {
        mSoundManager.finish();
        super.finish();
    }
}
