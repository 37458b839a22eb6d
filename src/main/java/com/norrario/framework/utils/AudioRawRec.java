package com.norrario.framework.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The uncompressed AudioRec: 16-bit mono PCM from the microphone (AudioRecord), written as a WAV
 * file in the given directory, so that it can be played back and uploaded as it is. Each start
 * makes a new file (unless setOutputFile named one), also after stop or release, which is how the
 * record screens record again.
 */
public class AudioRawRec implements AudioRec {

	private static final String TAG = "AudioRawRec";
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;
	private static final int HEADER_SIZE = 44;
	/** Samples read at a time: 50 ms. */
	private static final int CHUNK = SAMPLE_RATE / 20;

	private final String mDirectory;
	private State mState = State.INITIALIZING;
	private AudioRecord mRecord;
	private String mNextFile;
	private String mFileName;
	private RandomAccessFile mOut;
	private Thread mThread;
	private volatile boolean mRecording;
	private volatile int mMaxAmplitude;
	private long mDataBytes;

	public AudioRawRec(String directory) {
		mDirectory = directory;
	}

	@Override
	public State getState() {
		return mState;
	}

	/**
	 * The largest amplitude since the last call, while recording; else 0.
	 */
	@Override
	public int getMaxAmplitude() {
		int max;
		synchronized (this) {
			max = mMaxAmplitude;
			mMaxAmplitude = 0;
		}
		return mState == State.RECORDING ? max : 0;
	}

	@Override
	public void prepare() {
		if (mState == State.INITIALIZING || mState == State.STOPPED) {
			mState = createRecord() ? State.READY : State.ERROR;
		}
	}

	private boolean createRecord() {
		if (mRecord != null) return true;
		try {
			int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4 * CHUNK * 2));
			if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				mRecord.release();
				mRecord = null;
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot open the microphone", e);
			mRecord = null;
		}
		return mRecord != null;
	}

	@Override
	public void start() {
		if (mState == State.RECORDING || mState == State.ERROR) return;
		if (!createRecord()) {
			mState = State.ERROR;
			return;
		}
		String file = mNextFile != null ? mNextFile
				: new File(mDirectory, "rec_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
		mNextFile = null;
		try {
			mOut = new RandomAccessFile(file, "rw");
			mOut.setLength(0);
			mOut.write(new byte[HEADER_SIZE]);
			mRecord.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "Cannot start recording to " + file, e);
			closeOut();
			mState = State.ERROR;
			return;
		}
		mFileName = file;
		mDataBytes = 0;
		mRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeLoop();
			}
		}, TAG);
		mThread.start();
		mState = State.RECORDING;
	}

	/**
	 * Writes what the microphone gives until stop() ends the recording.
	 */
	private void writeLoop() {
		short[] buffer = new short[CHUNK];
		byte[] bytes = new byte[buffer.length * 2];
		try {
			while (mRecording) {
				int n = mRecord.read(buffer, 0, buffer.length);
				if (n < 0) {
					Log.e(TAG, "Read error " + n);
					break;
				}
				int max = 0;
				for (int i = 0; i < n; i++) {
					short s = buffer[i];
					bytes[2 * i] = (byte) s;
					bytes[2 * i + 1] = (byte) (s >> 8);
					max = Math.max(max, Math.abs((int) s));
				}
				synchronized (this) {
					mMaxAmplitude = Math.max(mMaxAmplitude, max);
				}
				mOut.write(bytes, 0, 2 * n);
				mDataBytes += 2 * n;
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + mFileName, e);
		}
	}

	@Override
	public void stop() {
		if (mState != State.RECORDING) return;
		mRecording = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
		mRecord.stop();
		try {
			writeHeader();
		} catch (IOException e) {
			Log.e(TAG, "Cannot finish " + mFileName, e);
		}
		closeOut();
		mState = State.STOPPED;
	}

	private void writeHeader() throws IOException {
		int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		mOut.seek(0);
		mOut.writeBytes("RIFF");
		mOut.writeInt(Integer.reverseBytes((int) (36 + mDataBytes)));
		mOut.writeBytes("WAVEfmt ");
		mOut.writeInt(Integer.reverseBytes(16));
		mOut.writeShort(Short.reverseBytes((short) 1));
		mOut.writeShort(Short.reverseBytes((short) CHANNELS));
		mOut.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		mOut.writeInt(Integer.reverseBytes(byteRate));
		mOut.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
		mOut.writeShort(Short.reverseBytes((short) BITS));
		mOut.writeBytes("data");
		mOut.writeInt(Integer.reverseBytes((int) mDataBytes));
	}

	private void closeOut() {
		if (mOut != null) {
			try {
				mOut.close();
			} catch (IOException e) {
				Log.e(TAG, "Cannot close " + mFileName, e);
			}
			mOut = null;
		}
	}

	/**
	 * Stops a recording and frees the microphone. The file name stays; start records again.
	 */
	@Override
	public void release() {
		stop();
		if (mRecord != null) {
			mRecord.release();
			mRecord = null;
		}
		if (mState != State.ERROR) {
			mState = State.STOPPED;
		}
	}

	/**
	 * Back to the state after the constructor: no file, microphone freed.
	 */
	@Override
	public void reset() {
		release();
		mFileName = null;
		mNextFile = null;
		mState = State.INITIALIZING;
	}

	/**
	 * The file the next start records to (instead of a new one in the directory).
	 */
	@Override
	public void setOutputFile(String file) {
		mNextFile = file;
	}

	/**
	 * The current or last recording's full path; null before the first start.
	 */
	@Override
	public String getFileName() {
		return mFileName;
	}
}
