package com.norrario.framework.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (16-bit mono PCM) on its own thread and hands each block of samples to a
 * listener, until stopReader.
 */
public class AudioReader {

	private Thread mThread;
	private volatile boolean mRunning;

	public AudioReader() {
	}

	/**
	 * @param sampleRate samples per second
	 * @param blockSize samples per block handed to the listener
	 */
	public synchronized void startReader(final int sampleRate, final int blockSize, final AudioReaderListener listener) {
		stopReader();
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(sampleRate, blockSize, listener);
			}
		}, "AudioReader");
		mThread.start();
	}

	public synchronized void stopReader() {
		mRunning = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	private void readLoop(int sampleRate, int blockSize, AudioReaderListener listener) {
		int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, blockSize * 2));
		try {
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				listener.onReadError(AudioRecord.ERROR_INVALID_OPERATION);
				return;
			}
			record.startRecording();
			while (mRunning) {
				short[] buffer = new short[blockSize];
				int done = 0;
				while (mRunning && done < blockSize) {
					int n = record.read(buffer, done, blockSize - done);
					if (n < 0) {
						listener.onReadError(n);
						return;
					}
					done += n;
				}
				if (done == blockSize) {
					listener.onReadComplete(buffer);
				}
			}
		} finally {
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				record.stop();
			}
			record.release();
		}
	}
}
