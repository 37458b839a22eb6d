/*
 * Shows the registration screen: a WebView with a progress bar that is visible while a page loads,
 * a header title, and a back button that closes the screen. The view fields are filled by the
 * Injector from their @InjectView ids, so injection must follow setContentView and precede any use
 * of those fields. Opening the screen reports a register view to the tracking provider.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

public class RegisterActivity extends Activity implements View.OnClickListener {

	@InjectView(R.id.backButton)
	private View mBackBtn;
	@InjectView(R.id.get_account_text1)
	private WebView mWebView;
	@InjectView(R.id.get_account_progressBar)
	private ProgressBar mProgress;
	
	private TrackingProvider mTrackProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_account);
		// Injection needs the inflated layout; before setContentView the ids cannot be found.
		Injector.get(this).inject();
		
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewRegister();
		
		mBackBtn.setOnClickListener(this);
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgress.setVisibility(View.GONE);
			}
			// On a certificate error the load is cancelled rather than continued.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});

		// The bar stays hidden until onPageStarted shows it.
		mProgress.setVisibility(View.GONE);
		setTitle();
	}
	
    private void setTitle(){
		((TextView)findViewById(R.id.headerText)).setText(R.string.register_title);
	}

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so any click closes the screen.
		finish();
	}

}
