package com.norrario.framework.utils;

/**
 * Recorder contract. After ERROR the object must be rebuilt, and after STOPPED it must be reset
 * before reuse.
 */
public interface AudioRec {


	/**
     * INITIALIZING : recorder is initializing;
     * READY : recorder has been initialized, recorder not yet started
     * RECORDING : recording
     * ERROR : reconstruction needed
     * STOPPED: reset needed
     */
	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
	
	/**
	 * Recording mode flags: true selects uncompressed output and false selects compressed.
	 */
	public static final boolean RECORDING_COMPRESSED = false;
    public static final boolean RECORDING_UNCOMPRESSED = true;
    
    public int getMaxAmplitude();
    public State getState();
    
    public void prepare();
    public void start();
    public void stop();
    public void reset();
    /**
     * Releases resources associated with this AudioRecorder object.
     * You should call this as soon as you're done with the AudioRecorder object. 
     */
    public void release();
    
    
    public void setOutputFile(String file);
    public String getFileName();
}
