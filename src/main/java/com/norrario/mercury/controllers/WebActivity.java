package com.norrario.mercury.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrario.mercury.R;

/**
 * Shows the page whose URL is the intent's data (the help pages) in a WebView, with a progress
 * bar while it loads. Without data nothing is loaded. The back button closes the screen.
 */
public class WebActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		findViewById(R.id.backButton).setOnClickListener(this);

		mProgress = (ProgressBar) findViewById(R.id.webview_progressBar);
		mProgress.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Refuse pages with invalid certificates
				handler.cancel();
			}
		});

		Uri data = getIntent().getData();
		if (data != null) {
			mWebView.loadUrl(data.toString());
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
