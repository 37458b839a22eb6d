package com.norrario.framework.audio.pcm;

/**
 * One frame of audio samples as doubles, the items FrameReader hands out.
 */
public class DoubleFrame {

	public final double[] samples;

	public DoubleFrame(double[] samples) {
		this.samples = samples;
	}
}
