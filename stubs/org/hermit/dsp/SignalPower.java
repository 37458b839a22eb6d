/*
 * Stand-in for Hermit's org.hermit.dsp.SignalPower (the library is served by no registry), written
 * from its one caller, AudioAnalizer.
 */
package org.hermit.dsp;

public final class SignalPower {

	private static final double FULL_SCALE = 32768.0;

	private SignalPower() {
	}

	/**
	 * The power of a block of 16-bit samples in dB of full scale: 0 for a full-scale square wave,
	 * lower for quieter sound, and about -90 (one step of the samples) at the quietest. The DC
	 * offset of the block is left out.
	 */
	public static double calculatePowerDb(short[] sdata) {
		int n = sdata.length;
		double sum = 0;
		double sqsum = 0;
		for (short s : sdata) {
			sum += s;
			sqsum += (double) s * s;
		}
		double power = n == 0 ? 0 : (sqsum - sum * sum / n) / n;
		// Below one step of the samples it is noise of the conversion.
		return 10 * Math.log10(Math.max(power, 1.0) / (FULL_SCALE * FULL_SCALE));
	}
}
