/*
 * Pairs a PCM audio input stream with a frame size and shift amount, and returns a fresh
 * FrameIterator for each iteration.
 */
package com.norrario.framework.audio.pcm;

import java.util.Iterator;

public class FrameReader implements Iterable<DoubleFrame> {
	
	private final PcmAudioInputStream pcmAudioInputStream;
	private final int frameSize;
	private final int shiftAmount;

	public FrameReader( final PcmAudioInputStream pais, final int frameSize, final int shiftAmount ){
		super();
		pcmAudioInputStream = pais;
		this.frameSize = frameSize;
		this.shiftAmount = shiftAmount;
	}
	
	@Override
	public Iterator<DoubleFrame> iterator() {
		return new FrameIterator();
	}
	
	private class FrameIterator implements Iterator<DoubleFrame>{

		@Override
		public boolean hasNext() {
			// Because this returns false, a for-each loop over a FrameReader runs zero times.
			return false;
		}

		@Override
		public DoubleFrame next() {
			return null;
		}

		@Override
		public void remove() {
			
		}
		
	}
}
