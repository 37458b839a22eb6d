package com.norrario.framework.utils.logging;

/**
 * The app's log. It writes to Android's log until setLogger gives it another sink.
 */
public class Logger {

	private static final String TAG = "Norrario";

	private static Log mLog = new Log() {
		@Override
		public void println(String message) {
			android.util.Log.i(TAG, message);
		}
	};

	public static void setLogger(Log log) {
		mLog = log;
	}

	public static void println(String message) {
		mLog.println(message);
	}
}
