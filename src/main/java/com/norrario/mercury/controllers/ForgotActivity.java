/*
 * Shows the forgot-password screen by reusing WebActivity's setup. It records a forgot-password
 * view event through the tracking provider, then replaces the header text with the forgot title.
 */
package com.norrario.mercury.controllers;

import android.os.Bundle;
import android.widget.TextView;

import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

public class ForgotActivity extends WebActivity {

	private TrackingProvider mTrackProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewForgotPassword();
		
		setTitle();
	}
	
	private void setTitle() {
		TextView title = (TextView) this.findViewById(R.id.headerText);
		title.setText(R.string.forgot_title);
	}
}
