package com.norrario.mercury.harness;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone under Robolectric: hands AudioRecord the samples a test gives, at the pace a
 * microphone delivers them (8000 samples a second, the rate the app records at), as a read blocks on a device.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

	private static final int RATE = 8000;

	public interface Signal {
		short sample(int index);
	}

	private final Signal signal;

	private Microphone(Signal signal) {
		this.signal = signal;
	}

	/** From now on the microphone hears the signal. */
	public static void hear(Signal signal) {
		ShadowAudioRecord.setSource(new Microphone(signal));
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
		for (int i = 0; i < size; i++) {
			data[offset + i] = signal.sample(i);
		}
		try {
			Thread.sleep(size * 1000L / RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
