package com.norrario.framework.audio;

/**
 * Receives the blocks an AudioReader reads, on the reader's thread.
 */
public interface AudioReaderListener {

	/**
	 * A new block of 16-bit samples. The array is the listener's: the reader does not reuse it.
	 */
	public void onReadComplete(short[] buffer);

	/**
	 * The read failed with this code (AudioRecord's ERROR_* codes); the reader stops.
	 */
	public void onReadError(int error);
}
