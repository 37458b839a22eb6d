/*
 * Shows a web page with a back button and a more-info link, using views that the injector fills
 * from annotations. A WebViewClient shows the progress bar while a page loads and hides it when
 * the page finishes. It also cancels any load that reports an SSL error. The back button closes
 * the screen, and the link opens an external page in a viewer activity.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.mercury.R;

public class MtvActivity extends Activity implements View.OnClickListener{

	@InjectView(R.id.mtv_text1)
	private WebView mWebView;

	@InjectView(R.id.backButton)
	private ImageButton mBackBtn;
	
	@InjectView(R.id.mtv_more_info_btn)
	private Button mLink;
	
	@InjectView(R.id.mtv_progressBar)
	private ProgressBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mtv);
		
		// Injection must follow setContentView so the annotated views can be found, and the
		// listeners below need those fields set.
		Injector.get(this).inject();
		
		mBackBtn.setOnClickListener(this);
		mLink.setOnClickListener(this);

		mWebView.setWebViewClient(new WebViewClient(){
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
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the load instead of going on past the certificate error.
				handler.cancel();
			}
		});
		mWebView.loadUrl("http://vvm-test.example/app/user.html");
				
		setTitle();
	}
	
	private void setTitle() {
		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(R.string.app_header);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.backButton:
			finish();
			break;
			
		case R.id.mtv_more_info_btn:
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.operator.example/mobile/calling-info.htm"));
			startActivity(myIntent);
			
			// Sets the slide animations for the switch to the opened viewer.
			overridePendingTransition(R.anim.sile_bottom_to_top, R.anim.slide_top_to_bottom);
			
			finish();
			
		}
		
		finish();
		
	}
	
}
