/*
 * Plays an audio stream through AudioUtils and reports each stage to the SoundPlayer given at
 * construction. A prepared playback starts a background SeekBarUpdater that reads the position
 * every 60 ms and posts it through threadHandler, which forwards it to onProgressPlayer.
 * mWillPlaySound and seekIsPaused together decide isPlaying. cancelCurrentPlay clears both flags
 * and interrupts the updater, and stop, finish and prepare each run it first.
 */
package com.norrario.framework.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.norrario.framework.utils.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * The Class for play sound
 * @see SoundPlayer
 *
 */
public class SoundPlayerManager {

	private boolean mWillPlaySound;
	private SoundPlayer mPlayerController;
	private boolean mIsSpeakerEnabled = false;
	private AudioManager mAudioManager;
	/**
	 * Held weakly, so get() yields null once the Context has been collected, and that null is then
	 * passed to AudioUtils.loadMp3FromBytes.
	 */
	private WeakReference<Context> mContextRef;
	private Thread updateThread;
	private boolean seekIsPaused = false;
	private InputStream mData;
	public SoundPlayerManager(SoundPlayer payerController,Context context) {
		mPlayerController = payerController;
		mContextRef = new WeakReference<Context>(context);
	}
	public void load(InputStream data) {
		
		stop();
		mData = data;
	}
	public void start(InputStream data) {
		// A paused player resumes through AudioUtils without reloading, so the data argument is
		// ignored on this path.
		if (seekIsPaused) {
			seekIsPaused = false;
			AudioUtils.startPlaying();
			
		} else {
			// initializing the player
			seekIsPaused = false;
			try {
				// Only a different stream is closed, so calling start with the stream already
				// loaded, as start() does, keeps it open.
				if (mData != null && mData != data) {
					try {
						mData.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mData = data;
				AudioUtils.loadMp3FromBytes(data,mContextRef.get());
				AudioUtils.playMp3(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								onPrepare();
								// Every prepared playback replaces the updater thread.
								if (updateThread != null) {
									updateThread.interrupt();
								}
								updateThread = new Thread(new SeekBarUpdater());
								updateThread.start();
								mp.start();
								// On completion this runs finish, which stops the updater and
								// reports onFinishPlay.
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(
													MediaPlayer mp) {
												finish();
												
											}
											});
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// This is reached on both paths, and also when loading threw, because that exception is
		// caught above.
		mPlayerController.onStartPlayer();
	}
	public void start() {
		if (mData != null) {
			start(mData);
		}
	}
	public boolean isPlaying() {
		return mWillPlaySound && !seekIsPaused;
	}
	public void pause() {
		seekIsPaused = true;
		AudioUtils.pausePlaying();
		mPlayerController.onPausePlayer();
	}
	public void stop() {
		cancelCurrentPlay();
		try {
			if (mData != null) {
				mData.close();
				mData = null;
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		AudioUtils.release();
		mPlayerController.onStopPlayer();
	}
	/**
	 * This will force player to finish
	 */
	public void finish() {
		cancelCurrentPlay();
		
		mPlayerController.onFinishPlay();
		
	}
	private void onPrepare() {
		mWillPlaySound = true;
		mPlayerController.onPreparePlayer(AudioUtils.getDuration());
		
	}
	public void prepare() {
		cancelCurrentPlay();
		
		onPrepare();
		
	}
	private void onProgress(int progress) {
		mPlayerController.onProgressPlayer(progress);
	}
	private void onLoading(int progress) {
		mPlayerController.onLoadingPlayer(progress);
	}
	
	private void cancelCurrentPlay() {
		seekIsPaused = false;
		AudioUtils.stopPlaying();
		mWillPlaySound = false;
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
	}
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * manager. msg.what carries the position read from AudioUtils.getPosition.
	 */
	private Handler threadHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			onProgress(msg.what);
			
		}
	};

	private class SeekBarUpdater implements Runnable {
		public void run() {
			try {
				while (true) {

					if (isPlaying()) {
						int currentPosition = AudioUtils.getPosition();
						Message msg = threadHandler.obtainMessage();
						msg.what = currentPosition;
						threadHandler.sendMessage(msg);
					}

					// An interrupt that arrives outside the sleep still sets the thread's flag, so
					// this sleep then throws at once and the loop ends.
					Thread.sleep(60);

				}

			} catch (InterruptedException e) {
				// Posting 0 on interrupt resets the reported progress after a cancel. An
				// IllegalStateException instead ends the thread without a final update.
				Message msg = threadHandler.obtainMessage();
				msg.what = 0;
				threadHandler.sendMessage(msg);

			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			}
		}

	}
}
