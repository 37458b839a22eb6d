package com.norrario.framework.audio.pcm;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of PCM audio bytes, the input of FrameReader.
 */
public class PcmAudioInputStream extends FilterInputStream {

	public PcmAudioInputStream(InputStream in) {
		super(in);
	}
}
