package com.norrario.framework.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norrario.framework.utils.AudioUtils;

import java.lang.ref.WeakReference;

/**
 * The byte-array twin of SoundPlayerManager: plays audio held in memory through AudioUtils' player
 * (a temp file in the cache dir), with the same SoundPlayer callbacks (prepare with the duration,
 * start, progress about every 60 ms, pause, stop, finish), a seek, and a switch between the
 * loudspeaker and the earpiece.
 */
public class BytePlayerManager {

	private final SoundPlayer mPlayerController;
	private final WeakReference<Context> mContextRef;
	private final AudioManager mAudioManager;
	private byte[] mData;
	private volatile boolean mWillPlaySound;
	private volatile boolean seekIsPaused;
	private Thread updateThread;

	public BytePlayerManager(SoundPlayer playerController, Context context) {
		mPlayerController = playerController;
		mContextRef = new WeakReference<Context>(context);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Stops what plays and keeps the data for the next start().
	 */
	public void load(byte[] data) {
		stop();
		mData = data;
	}

	/**
	 * Plays the data through the loudspeaker or the earpiece; resumes instead while paused.
	 */
	public void start(byte[] data, boolean speakerOn) {
		enableSpeakerPhone(speakerOn);
		start(data);
	}

	/**
	 * Resumes while paused, else plays the loaded data again; nothing without data.
	 */
	public void start() {
		if (seekIsPaused || mData != null) {
			start(mData);
		}
	}

	private void start(byte[] data) {
		if (seekIsPaused) {
			seekIsPaused = false;
			AudioUtils.startPlaying();
		} else {
			cancelCurrentPlay();
			mData = data;
			AudioUtils.loadMp3FromBytes(data, mContextRef.get());
			AudioUtils.playMp3(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mWillPlaySound = true;
					mPlayerController.onPreparePlayer(AudioUtils.getDuration());
					updateThread = new Thread(new SeekBarUpdater());
					updateThread.start();
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							finish();
						}
					});
					mp.start();
				}
			});
		}
		mPlayerController.onStartPlayer();
	}

	public boolean isPlaying() {
		return mWillPlaySound && !seekIsPaused;
	}

	public void pause() {
		seekIsPaused = true;
		AudioUtils.pausePlaying();
		mPlayerController.onPausePlayer();
	}

	/**
	 * Stops, frees the player and drops the data.
	 */
	public void stop() {
		cancelCurrentPlay();
		mData = null;
		AudioUtils.release();
		mPlayerController.onStopPlayer();
	}

	/**
	 * Ends the playback as if it had reached its end; the data stays for start().
	 */
	public void finish() {
		cancelCurrentPlay();
		mPlayerController.onFinishPlay();
	}

	/**
	 * Moves the playback to this position (ms).
	 */
	public void putProgress(int millis) {
		AudioUtils.putProgress(millis);
	}

	/**
	 * Routes the sound to the loudspeaker (true) or the earpiece (false), also while playing.
	 */
	public void enableSpeakerPhone(boolean enable) {
		if (enable) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setSpeakerphoneOn(true);
		} else {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mAudioManager.setSpeakerphoneOn(false);
		}
	}

	private void cancelCurrentPlay() {
		seekIsPaused = false;
		mWillPlaySound = false;
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
		AudioUtils.stopPlaying();
	}

	/**
	 * Delivers progress on the main thread; msg.what carries the position.
	 */
	private final Handler threadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mPlayerController.onProgressPlayer(msg.what);
		}
	};

	private class SeekBarUpdater implements Runnable {
		public void run() {
			try {
				while (true) {
					if (isPlaying()) {
						threadHandler.obtainMessage(AudioUtils.getPosition()).sendToTarget();
					}
					Thread.sleep(60);
				}
			} catch (InterruptedException e) {
				threadHandler.obtainMessage(0).sendToTarget();
			} catch (IllegalStateException e) {
				// The player was released under the updater.
			}
		}
	}
}
