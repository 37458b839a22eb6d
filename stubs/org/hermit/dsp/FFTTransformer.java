/*
 * Stand-in for Hermit's org.hermit.dsp.FFTTransformer (the library is served by no registry),
 * written from its one caller, AudioAnalizer, which makes one per block size and sets its window
 * function; it never asks for a spectrum, so this holds the block size and its window.
 */
package org.hermit.dsp;

public final class FFTTransformer {

	private final int blockSize;
	private Window window;

	/** blockSize: the samples in a block, a power of 2. */
	public FFTTransformer(int blockSize, Window.Function windowFunction) {
		if (blockSize < 2 || Integer.bitCount(blockSize) != 1) {
			throw new IllegalArgumentException("block size must be a power of 2: " + blockSize);
		}
		this.blockSize = blockSize;
		setWindowFunc(windowFunction);
	}

	public void setWindowFunc(Window.Function windowFunction) {
		window = new Window(blockSize, windowFunction);
	}
}
