package com.norrario.framework.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * FyMediaPlayer class helps NorraRio SDK playing sounds and managing it's audio life cycle
 * making sure the stream is specified as STREAM_MUSIC, and audio manager is set to MODE_NORMAL 
 * in order to use the speaker properly;
 */
public class FyMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/** Speaker volume enabled by default */
	public static final boolean SPEAKER_MODE_BY_DEFAULT	= true;
	
	/**
	 * Cache sweep threshold, same rule as AudioUtils: with more than 10 entries, every plain file
	 * is deleted.
	 */
	private static final int mFileLimit = 10;
	
	private MediaPlayer mMediaPlayer;
	
	private boolean mLastSpeakerStatus = SPEAKER_MODE_BY_DEFAULT;
	private File mTempMp3;
	/**
	 * Set by enableSpeaker while the player is rebuilt for the other output. While true, position
	 * and playing state come from mPausedPosition and mPausedBeforeChangeAudio instead of the
	 * player.
	 */
	private boolean mChangingAudioSource;
	private int mPausedPosition;
	private boolean mPausedBeforeChangeAudio;
	/**
	 * Weak, so this object does not keep a Context alive. prepare needs it still reachable to
	 * reach the AudioManager.
	 */
	private WeakReference<Context> mContext;
	private final FyMediaPlayerListener mListener;
	
	/**
	 * MediaPlayer notifies it's status using this interface
	 */
	public interface FyMediaPlayerListener {
		public void onPrepared(FyMediaPlayer mediaPlayer);
		public void onCompleted(FyMediaPlayer mediaPlayer);
	}
	
	/**
	 * Default constructor, a FyMediaPlayerListener is needed in order to notify
	 * media player prepared and media player completed status events
	 * @param listener
	 */
	public FyMediaPlayer(FyMediaPlayerListener listener) {
		mListener = listener;
	}
	
	/**
	 * Loads a mp3 to play from byte array. To clean & dispose resources call stop()
	 * @param mp3SoundByteArray byte[] containing mp3
	 * @param ctx Context needed to create temporal files in memory cache
	 * @return true if success, false otherwise.
	 */
	public boolean loadMp3FromBytes(byte[] mp3SoundByteArray, Context ctx) { 		
		boolean success = false;
		try {
			// Stored first, so a later prepare finds the context even if writing the file fails.
			mContext = new WeakReference<Context>(ctx);
			//Limpiar cache
			cleanCache(ctx.getCacheDir());			
			mTempMp3 = File.createTempFile("norraRioTmp", ".mp3", ctx.getCacheDir());
			mTempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(mTempMp3);
			try {
				fos.write(mp3SoundByteArray);
			} finally {
				fos.close();
			}
			success = true;
		} catch (IOException ex) {		
			ex.printStackTrace();
		}
		return success;
	}
	
	private static void cleanCache(File f){
		File[] contents = f.listFiles();
		if(contents.length > mFileLimit){
			for(int i=0; i<contents.length; i++) if(!contents[i].isDirectory()) contents[i].delete();
		}
	}
	
	/**
	 * Prepares media player using speaker mode by default or specified in last prepare
	 * @return true if success, false otherwise.
	 */
	public boolean prepare(){
		return prepare(mLastSpeakerStatus);
	}
	
	/**
	 * Prepares media player using speaker mode specified. MediaPlayer is prepared asynchonous
	 * mode, and onPrepared(FyMediaPlayer mp) will be called when is ready
	 * @param enableSpeaker when is true audio is managed by Speaker mode, otherwise
	 * audio is managed by earpiece.
	 * @return true if success, false otherwise
	 */
	@SuppressLint("InlinedApi")
	public boolean prepare(boolean enableSpeaker){
		boolean success = false;
		if(mTempMp3==null) {
			Log.e("FyMediaPlayer", "Temporal mp3 file not loaded, call loadMp3FromBytes before");
			success = false;
		} else {
			try {		
				if (mMediaPlayer != null) { 
					// Releases the previous player before a new one replaces it.
					stop();
				}
				mMediaPlayer = new MediaPlayer();
				FileInputStream fis = new FileInputStream(mTempMp3);
				try {
					mMediaPlayer.setDataSource(fis.getFD());
				} finally {
					// setDataSource keeps its own descriptor, so closing the stream here does not
					// affect playback.
					fis.close();
				}
				if(enableSpeaker){
					// The stream type must be set before preparing to take effect.
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					Log.d(getClass().getSimpleName(), "STREAM_MUSIC");
					AudioManager audiomgr = ((AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE));
					// Changes the device-wide audio mode and speakerphone state, not only this
					// player's.
					audiomgr.setMode(AudioManager.MODE_NORMAL);
					audiomgr.setSpeakerphoneOn(true);
				} else {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					Log.d(getClass().getSimpleName(), "STREAM_VOICE_CALL");
					AudioManager audiomgr = ((AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE));
					audiomgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
					audiomgr.setSpeakerphoneOn(false);
				}							
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				// Returns at once. onPrepared runs later, and start is only valid after that.
				mMediaPlayer.prepareAsync();
	
				// Saved only once preparing has begun, so a failed call keeps the previous mode
				// for prepare().
				mLastSpeakerStatus = enableSpeaker;
				success = true;
			}  catch (IOException ex) {
				Log.e("FyMediaPlayer", "Error MediaPlayer: " + ex.toString());
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Start playing already prepared audio, synchronized method. If none was prepared nothing is done but produces error log
	 */
	public synchronized void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		} else {
			Log.e("FyMediaPlayer", "Error, media player not prepared");
		}
	}
	
	/**
	 * Sets new audio source, speaker or earpiece from last set, only if another audio
	 * was loaded and prepared.
	 * @param speaker true for set speaker mode, false for earpiece
	 * @return true if success, false otherwise.
	 */
	public synchronized boolean enableSpeaker(boolean speaker){
		boolean success = false;
		if (mMediaPlayer != null) {			
			mChangingAudioSource = true;			
			// Read before pause, otherwise it would always be false.
			mPausedBeforeChangeAudio = !mMediaPlayer.isPlaying();
			// Paused before the position is read, so the saved value is where playback actually
			// stopped.
			mMediaPlayer.pause();
			mPausedPosition = mMediaPlayer.getCurrentPosition();
			success = prepare(speaker);			
		}
		return success;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("FyMediaPlayer", "onCompletion");
		// A completion during an output switch is not reported. stop runs after the listener, so
		// the listener can still query the player, and prepare is needed to play again.
		if(mChangingAudioSource==false && mListener!=null) 
			mListener.onCompleted(this);
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("FyMediaPlayer", "onPrepared");
		// An output switch stays hidden from the listener. The new player seeks to the saved
		// position and resumes only if it was playing before.
		if(mChangingAudioSource==false && mListener!=null) 
			mListener.onPrepared(this);
		else if(mChangingAudioSource==true) {
			mMediaPlayer.seekTo(mPausedPosition);
			if(mPausedBeforeChangeAudio==false) 
				mMediaPlayer.start();
			// Cleared last, so the getters keep reporting the saved position until the seek is
			// issued.
			mChangingAudioSource = false;
		}
	}
	
	/**
	 * Gets current position of played audio, if was change from speaker to 
	 * earpiece mode, keeps exact position in play.
	 * @return position in milliseconds
	 */
	public synchronized int getPosition(){
		if(mChangingAudioSource) return mPausedPosition;
		if(mMediaPlayer==null) return 0;
		return mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Gets mp3 duration
	 * @return int total duration of loaded audio in milliseconds
	 */
	public synchronized int getDuration(){
		if(mMediaPlayer==null) return 0;
		return mMediaPlayer.getDuration();
	}
	
	/**
	 * Gets position of currently playing audio
	 * @return String with format "mm:ss"
	 */
	public synchronized String getPositionString(){
		if(mChangingAudioSource) return getTimeString(mPausedPosition);
		if(mMediaPlayer==null) return "";		
		return getTimeString(mMediaPlayer.getCurrentPosition());
	}
	
	/**
	 * Gets position time string from specified position
	 * @param millis the position in milliseconds to specified
	 * @return String with format "mm:ss" containing position time from millis specified
	 */
	public static String getPositionString(int millis){
		return getTimeString(millis);
	}
	

	/**
	 * Gets duration of loaded audio in string format
	 * @return String with format "mm:ss" containing duration time of sound
	 */
	public synchronized String getDurationString(){
		if(mMediaPlayer==null) return "";
		return getTimeString(mMediaPlayer.getDuration());
	}
	
	/**
	 * Check if audio is playing
	 * @return true if is playing, false otherwise
	 */
	public synchronized boolean isPlaying(){
		// Reports true during a switch even when playback was paused before it.
		if(mChangingAudioSource) return true;
		if(mMediaPlayer==null) return false;
		return mMediaPlayer.isPlaying();
	}
	
	/**
	 * Pause for currently played sound, current position & state is keep intact
	 */
	public synchronized void pause() {
	    if(mMediaPlayer!=null) mMediaPlayer.pause();
	}
	
	/**
	 * Stops playing loaded sound and releases media player. You must call prepare in order 
	 * to play again
	 */
	public synchronized void stop() {
		// Afterwards every getter returns 0, "" or false, and start only logs an error.
		if(mMediaPlayer!=null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	} 
	
	/**
	 * Starts playing from specified point (seek) of loaded audio
	 * @param millis position to seek from the beginning of player.
	 */
	public synchronized void seekToAndPlay(int millis) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(millis);
			mMediaPlayer.start();
		}
	}
	
	/**
	 * Moves position of loaded audio at specified point (seek)
	 * @param millis position to seek from the beginning of player.
	 */
	public synchronized void seekTo(int millis) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(millis);
		}
	}
	
	/**
	 * Gets a time string from specified millis
	 * @param millis point to get the time string
	 * @return String containing time in format "mm:ss"
	 */
	public static String getTimeString(int millis) {
		StringBuffer buf = new StringBuffer();

		// Hours are dropped. For 3725000 ms: 3725000 % 3600000 = 125000, 125000 / 60000 = 2
		// minutes, 5000 / 1000 = 5 seconds, giving "02:05".
		int minutes = ( millis % (1000*60*60) ) / (1000*60);
		int seconds = ( ( millis % (1000*60*60) ) % (1000*60) ) / 1000;

		buf
		.append(String.format("%02d", minutes))
		.append(":")
		.append(String.format("%02d", seconds));

		return buf.toString();
	}
}
