package com.norrario.framework.widgets;

/**
 * Callbacks driven by SoundPlayerManager. onProgressPlayer receives the playback position about
 * every 60 ms while playing, and 0 when the update loop is interrupted.
 */
public interface SoundPlayer {
	/**
	 * This method will be invoked while player was prepared (the first time after maximum duration is known)
	 * @param maxDuration 
	 */
	public void onPreparePlayer(int maxDuration);
	/**
	 * This method will be invoked when player starts to play a sound
	 */
	public void onStartPlayer();
	/**
	 * This method will be invoked continously while player is playing a sound
	 * @param duration
	 */
	public void onProgressPlayer(int duration);
	/**
	 * This method reports the loading progress of the player
	 * @param progress
	 */
	public void onLoadingPlayer(int progress);
	/**
	 * This method will be invoked while player was called finish().i.e.: reach to max duration
	 */
	public void onFinishPlay();
	/**
	 * This method will be invoked while player was paused by "pause()" method
	 */
	public void onPausePlayer();
	/**
	 * This method will be invoked while player was stopped by "stop()" method
	 */
	public void onStopPlayer();
}
