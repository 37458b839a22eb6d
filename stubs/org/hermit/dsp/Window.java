/*
 * Stand-in for Hermit's org.hermit.dsp.Window (the library is served by no registry), written from
 * its callers: AudioAnalizer names the window function, FFTTransformer makes the window.
 */
package org.hermit.dsp;

public final class Window {

	public enum Function {
		/** The four-term Blackman-Harris window. */
		BLACKMAN_HARRIS
	}

	private final float[] coefficients;

	public Window(int size, Function function) {
		coefficients = new float[size];
		double m = size - 1;
		for (int i = 0; i < size; i++) {
			double x = m == 0 ? 0 : 2 * Math.PI * i / m;
			switch (function) {
			case BLACKMAN_HARRIS:
				coefficients[i] = (float) (0.35875 - 0.48829 * Math.cos(x) + 0.14128 * Math.cos(2 * x) - 0.01168 * Math.cos(3 * x));
				break;
			}
		}
	}
}
