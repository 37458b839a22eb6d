/*
 * Records audio into the device's preferred storage directory as soon as the screen opens. It
 * returns the recorded file path when the user taps the microphone image or presses Back. onCreate
 * prepares and starts an AudioRawRec, onClickMicrophone stops and releases it and sets the result,
 * and onDestroy stops it only if it is still recording. When update is called, it maps a power
 * reading to the microphone image's alpha.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norrario.common.Environ;
import com.norrario.framework.audio.AudioAnalizer;
import com.norrario.framework.utils.AudioRawRec;
import com.norrario.framework.utils.AudioRec;
import com.norrario.framework.widgets.TextViewPlus;
import com.norrario.mercury.R;

public class RecordActivity extends Activity implements AudioAnalizer.AudioAnalizerPowerListener, View.OnClickListener{

	private ImageView mMicImage;

	private AudioRec mRecorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recording);
		
		TextViewPlus speakNow = (TextViewPlus) findViewById(R.id.text_speak_now);
		ImageView recImage = (ImageView) findViewById(R.id.rec);
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_control);
		speakNow.setAnimation(animation);
		recImage.setAnimation(animation);
		animation.start();
		
		mMicImage = (ImageView) findViewById(R.id.relativeWave);
		mMicImage.setOnClickListener(this);
		
		String path = Environ.getBestStorageDirectory(this).getAbsolutePath();
		
		mRecorder = new AudioRawRec(path);
		
		// The recorder is prepared before start is called.
		mRecorder.prepare();
		mRecorder.start();
	}

	@Override
	public void update(double power) {
		System.out.println("POWERRRRRR: " + power);
		
		// a equals |power + 75| × 2.5. Example: -50 gives 62.5 and alpha 80, -40 gives 87.5 and
		// alpha 180, and -30 gives 112.5 and alpha 57. Because of the absolute value, -100 behaves
		// like -50, and any a of 170 or more gives alpha 0.
		double rest = (power + 75);
		
		rest = Math.abs(rest);
		double a = ((rest*0.5)/100); //valor parcial
		a = (a * 500);
		
		System.out.println("POWER" + power + " ;RES: " + rest + " ;ALPHAAAAA: " + a);
		
		if (a <= 80) {
			mMicImage.setAlpha(80);
		} else if (a >= 90) {
			mMicImage.setAlpha((int) Math.max(0, 90-a+80));
		} else {
			mMicImage.setAlpha(180);
		}
	}
	
	private void onClickMicrophone() {
		// A recorder that is no longer recording yields RESULT_CANCELED with no path; the screen
		// finishes in both cases.
		if(mRecorder.getState()==AudioRec.State.RECORDING) {
			stopRecording();
        	
        	Intent i = new Intent();
        	i.putExtra("filepath", mRecorder.getFileName());
        	setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}

	private void stopRecording() {
		// The recorder is stopped before it is released.
		mRecorder.stop();
		mRecorder.release();
	}

	@Override
	protected void onDestroy() {
		// The state check keeps a recorder that onClickMicrophone already stopped from being
		// stopped and released a second time.
		if (mRecorder != null && mRecorder.getState() == AudioRec.State.RECORDING) {
			stopRecording();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			 // onClickMicrophone sets the result and calls finish before Back also reaches the
			 // default handling.
			 onClickMicrophone();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativeWave:
			onClickMicrophone();
			break;

		default:
			break;
		}
	}
	
}
