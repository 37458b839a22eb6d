/*
 * Shows a bundled HTML page asking the user whether to import contacts, then routes to the next
 * screen based on the answer. onCreate reads two intent flags and ties the progress bar to page
 * loading. It also records a tracking event and clears the force-import setting for the stored
 * user before either button is pressed. The ok button tracks the import and opens SyncActivity.
 * The cancel button either just closes or first opens ActivateControllerWeb, depending on the
 * "cancel" flag, and both paths pass the waiting-list flag on.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

public class NeedSyncActivity extends Activity implements View.OnClickListener{
	@InjectView(R.id.need_sync_progressBar)
	private ProgressBar mProgress;
	@InjectView(R.id.web_body)
	private WebView mWebView;
	@InjectView(R.id.need_sync_cancel)
	private View mCancelBtn;
	@InjectView(R.id.need_sync_ok)
	private View mOkBtn;
	@InjectView(R.id.backButton)
	private View mBackBtn;
	/**
	 * Taken from the "cancel" extra; when false, onClickCancel forwards to web activation instead
	 * of only closing. Also sent to SyncActivity as "from_main".
	 */
	private boolean mCancel = false;
	/**
	 * Taken from the "waiting_list" extra and forwarded unchanged to whichever activity is opened
	 * next.
	 */
	private boolean mWaitingList = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.need_sync);
		// The annotated view fields are assigned nowhere else in this class, so this call must
		// come after setContentView and before the listener and visibility calls below use them.
		Injector.get(this).inject();

		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		mBackBtn.setVisibility(View.GONE);
		
		mCancel = getIntent().getBooleanExtra("cancel", false);
		mWaitingList = getIntent().getBooleanExtra("waiting_list", false);
		//Cargamos la página
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on every page start and hidden on finish, which covers the single local
				// page load issued below.
				mProgress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels that load instead of proceeding with it.
				handler.cancel();
			}
		});
		//Tracking
		TrackingProvider tracker = TrackingFactory.getProvider();
		// Runs on every creation of the activity, so a recreated instance reports the event again.
		tracker.onNeedImport();
	
		mWebView.loadUrl("file:///android_asset/first_sync.html");
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		setTitle();
		
		//Dejamos la caracteristica desactivada
        UserInfoManager.setForceImportContacts(this, false, UserInfoManager.retrieveUsernameFromPrefs(this));
	}
	
	private void setTitle() {
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(R.string.wellcome_title);
	}
	
	/**
	 * Pulsa en el boton cancel
	 */
	private void onClickCancel() {
		//Dejamos la caracteristica desactivada
        UserInfoManager.setForceImportContacts(this, false, UserInfoManager.retrieveUsernameFromPrefs(this));
        //Si no se puede cancelar, pasamos a la activacion web
        if(!mCancel) {
			Intent intent = new Intent(this,ActivateControllerWeb.class);
			intent.putExtra("waiting_list", mWaitingList);
			startActivity(intent);
        }
        finish();
	}
	
	/**
	 * Pulsa en el boton ok
	 */
	private void onClickOk() {
		TrackingProvider tracker = TrackingFactory.getProvider();
		tracker.onImport();
		Intent intent = new Intent(this, SyncActivity.class);
		intent.putExtra("from_main", mCancel);
		intent.putExtra("waiting_list", mWaitingList);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key the superclass handler is skipped and false is returned, so leaving
		// this screen depends on the cancel and ok buttons; every other key gets the default
		// handling.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? false : super.onKeyDown(keyCode, event);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.need_sync_cancel:
			onClickCancel();
			break;
		case R.id.need_sync_ok:
			onClickOk();
			break;
		}
	}
	
}
