/*
 * Plays one MP3 at a time through a single shared MediaPlayer. loadMp3FromBytes writes the audio
 * to a temp file in the app cache directory, and playMp3 builds a player from that file and
 * prepares it synchronously. The other static methods control or query that player until release
 * drops both. All state is static, so every caller shares one file and one player, and each load
 * replaces the file that the next playMp3 reads.
 */
package com.norrario.framework.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioUtils {

	private static final String TAG = "AudioUtils";
	/**
	 * Number of cache directory entries, files and folders alike, above which cleanCache deletes
	 * the directory's plain files.
	 */
	private static final int fileLimit = 10;
	private static File tempMp3;
	private static MediaPlayer mediaPlayer;
	
	public static void loadMp3FromBytes(byte[] mp3SoundByteArray, Context ctx){ 		
		try {
			//Limpiar cach
			cleanCache(ctx.getCacheDir());			
			tempMp3 = File.createTempFile("norraRioTmp", ".mp3", ctx.getCacheDir());
			tempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mp3SoundByteArray);
			fos.close();			
		} catch (IOException ex) {		}
	}

	public static void loadMp3FromBytes(InputStream in, Context ctx){
		int read;
		byte[] buff = new byte[1024];
		FileOutputStream out;
		try {
			//Limpiar cach
			cleanCache(ctx.getCacheDir());	
			tempMp3 = File.createTempFile("norraRioTmp", ".mp3", ctx.getCacheDir());
			tempMp3.deleteOnExit();
			out = new FileOutputStream(tempMp3);
			try {
				// Rewinds to a mark when the stream supports it. Otherwise the exception is
				// ignored and copying starts at the stream's current position.
				in.reset();
			} catch (Exception e) {
				//No es necesario un reset
			}
			while(true) {
				if((read = in.read(buff)) == -1) {
					break;
				}
				out.write(buff, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * With 11 entries every plain file is deleted, including earlier temp MP3s. With 10 or fewer,
	 * nothing is touched.
	 */
	private static void cleanCache(File f){
		File[] contents = f.listFiles();
		if(contents.length > fileLimit){
			for(int i=0; i<contents.length; i++){
				if(!contents[i].isDirectory()){
					contents[i].delete();
				}
			}
		}
	}
	
	public static void playMp3(MediaPlayer.OnPreparedListener listener){
		if(tempMp3==null){
			Log.e("NorraRio", "Error playing. Did you call loadMp3FromBytes before?");
			return;
		}
		try {		
			// Stops and releases any earlier player before replacing it, so only one native player
			// is held at a time.
			if (mediaPlayer != null) { 
			    if (mediaPlayer.isPlaying()) { 
			        mediaPlayer.stop(); 									    
			    } 
			    mediaPlayer.reset(); 				
			}
			if (mediaPlayer != null) {
			    mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			FileInputStream fis = new FileInputStream(tempMp3);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mediaPlayer.setOnPreparedListener(listener);
			// Blocks until the player is prepared, and the listener then fires, but nothing here
			// starts playback. On IOException the player is set to null, so the getters return 0
			// or an empty string.
			mediaPlayer.prepare();
		} catch (IOException ex) {
			mediaPlayer = null;
			String s = ex.getMessage();
			Log.e("NorraRio", "Error MediaPlayer: " + s);
		}						
	}
	
	public static int getPosition(){
		if(mediaPlayer==null) return 0;
		return mediaPlayer.getCurrentPosition();
	}
	
	public static int getDuration(){
		if(mediaPlayer==null) return 0;
		return mediaPlayer.getDuration();
	}
	
	public static String getPositionString(){
		if(mediaPlayer==null) return "";		
		return getTimeString(mediaPlayer.getCurrentPosition());
	}
	
	public static String getPositionString(int millis){
		return getTimeString(millis);
	}
	
	public static String getDurationString(){
		if(mediaPlayer==null) return "";
		return getTimeString(mediaPlayer.getDuration());
	}
	
	public static boolean isPlaying(){
		if(mediaPlayer==null) return false;
		return mediaPlayer.isPlaying();
	}
	
	public static void pausePlaying(){
		if(mediaPlayer!=null){
			mediaPlayer.pause();
		}
	}
	
	public static void stopPlaying(){
		try {
			if(mediaPlayer!=null && mediaPlayer.isPlaying()) mediaPlayer.stop();
		}catch(Exception e){
			e.printStackTrace();
		}
	} 
	
	public static void startPlaying(){
		boolean wasPlaying = isPlaying();
		stopPlaying();
		if(mediaPlayer!=null) {
			try {
				// stopPlaying leaves a playing player in the stopped state, and a stopped
				// MediaPlayer must be prepared again before start works.
				if(wasPlaying) mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				Log.e(TAG, "Error MediaPlayer: " + e.getMessage());
			}
		}
	}
	
	public static void positionPlayingIn(int millis){
		if(mediaPlayer!=null){
			// Starts playback after seeking even if the player was paused. putProgress seeks
			// without starting.
			mediaPlayer.seekTo(millis);
			mediaPlayer.start();
		}
	}
	
	private static String getTimeString(int millis) {
		// Minutes within the hour and seconds, so 125000 ms gives "02:05".
		return FyMediaPlayer.getTimeString(millis);
	}
	
	public static void putProgress(int millis){
		if(mediaPlayer!=null){
			mediaPlayer.seekTo(millis);
		}
	}
	
	public static void release(){
		stopPlaying();
		
		if(mediaPlayer!=null) {
			mediaPlayer.release(); 
			mediaPlayer = null;
		}
		
		// Clearing the reference makes playMp3 refuse to run until the next load.
		if(tempMp3!=null) {			
			tempMp3 = null;
		}
	}	
}
