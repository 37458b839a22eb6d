package com.norrario.mercury.harness;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.telephony.TelephonyManager;

/**
 * The phone's telephony: as on a device, the phone has its IMEI from the start of the app's process, and every
 * TelephonyManager the app gets reports it: {@link #DEFAULT_IMEI}, or the one that the JVM setting -Dphone.imei
 * names. Registered in src/test/resources/com/norrario/mercury/robolectric.properties.
 */
@Implements(TelephonyManager.class)
public class PhoneTelephony extends ShadowTelephonyManager {

	public static final String DEFAULT_IMEI = "356938035643809";

	public static String imei() {
		return System.getProperty("phone.imei", DEFAULT_IMEI);
	}

	@Implementation
	@Override
	protected String getDeviceId() {
		return imei();
	}
}
