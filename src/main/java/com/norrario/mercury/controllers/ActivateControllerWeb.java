/*
 * Shows the activation or deactivation outcome, loading the activation page into a WebView instead
 * of downloading it in a task. onCreate reads the "deactivated", "waiting_list" and "status"
 * extras and installs a WebViewClient. That client shows the progress bar while a page loads,
 * reveals the close button when loading ends and cancels on SSL errors. onCreate then reports
 * activation to the tracking provider, loads the page chosen by the waiting-list flag or starts
 * Deactive, and sets the title. Deactive swaps the web view for an unsubscribe image, deletes the
 * user's contacts rows in the background and removes the stored preferences afterwards on the UI
 * thread. The close button broadcasts an exit request and finishes, and back is swallowed.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.tracking.TrackingFactory;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;

/**
 * logic for activation of application
 * 
 */
public class ActivateControllerWeb extends Activity implements OnClickListener{

	@InjectView(R.id.activate_progressBar)
	ProgressBar mProgress;
	@InjectView(R.id.import_progressBar)
	ProgressBar mImportProgress;
	@InjectView(R.id.copyprogress)
	ProgressBar mCopyprogress;
	@InjectView(R.id.activate_close_btn)
	Button mFinishBtn;
	@InjectView(R.id.activate_text)
	TextView mText;
	@InjectView(R.id.activate_web)
	WebView mWebView;
	
	boolean inWaitingList,isDeactivated;
    String mActivateStatus;
    public static final String EXIT_ACTION= "EXIT_ACTION";
    public static final int EXIT_APP = 1000;
    
	long initialTime = new Date().getTime();
	long finalTime = new Date().getTime(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_web);
		// Has to follow setContentView, since mWebView and the other injected views are looked up
		// in that layout and are used right below.
		Injector.get(this).inject();
		findViewById(R.id.backButton).setVisibility(View.GONE);
		findViewById(R.id.backDivider).setVisibility(View.GONE);
		
		mFinishBtn.setOnClickListener(this);
		// Absent extras read as false, which selects the activation path with the normal page.
		isDeactivated = getIntent().getBooleanExtra("deactivated", false);
		
		inWaitingList = getIntent().getBooleanExtra("waiting_list", false);
		mActivateStatus = getIntent().getStringExtra("status");
		// The client must be installed before bindView calls loadUrl, or the page-start and
		// page-finish callbacks that drive the progress bar and close button would not fire for
		// that load.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view,String url,Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				mProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgress.setVisibility(View.GONE);
				mFinishBtn.setVisibility(View.VISIBLE);
			}
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding with the page.
				handler.cancel();
			}
		});
		// Reported only on a fresh creation of the activation path, not on the deactivated path or
		// any recreation of the activity.
		if (!isDeactivated && savedInstanceState == null) {
			TrackingFactory.getProvider().onActivated();
		}
		// Draws the scrollbars over the content inside the padding, so they take no extra layout
		// width.
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		bindView(isDeactivated, inWaitingList);
		
		setTitle();
	}
	
	/**
	 * With deactivated set to true, the waiting-list flag is ignored and no page is loaded into
	 * the web view.
	 */
	private void bindView(boolean isDeactivated,boolean isInWaitingList){
		if(isDeactivated)
		 new Deactive().execute();
		else
		{
			String sUrl = "https://vvm.operator.example/app/Activ_OK_Text.html";
			if(isInWaitingList){
			   sUrl = "https://vvm.operator.example/app/Activ_No_Ok_Text_Android.html";
			}
			
			// From here on, progress and the close button are driven by the WebViewClient
			// callbacks rather than by a task.
			mWebView.loadUrl(sUrl);
		}
	}

	/**
	 * Follows the same precedence as bindView: deactivated, then waiting list, then the normal
	 * title.
	 */
	private void setTitle() {
		if(isDeactivated){
        	((TextView)findViewById(R.id.headerText)).setText(R.string.deactivated_title);
		}else{	
		if(inWaitingList)
		((TextView)findViewById(R.id.headerText)).setText(R.string.activate_waiting_title);
		else
		((TextView)findViewById(R.id.headerText)).setText(R.string.activate_title);
		}
	}
	
	/**
	 * Any click sends EXIT_ACTION with EXIT_APP under "value" for any registered receiver, then
	 * finishes this activity.
	 */
	@Override
	public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction(EXIT_ACTION);
        intent.putExtra("value", EXIT_APP);
        sendBroadcast(intent);
        finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super stops the default back handling from closing the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Reads params[0] as the waiting-list flag. On an I/O failure the result stays empty, and
	 * onPostExecute only hides the progress bar and shows the close button.
	 */
	private class Activate extends AsyncTask<Boolean, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
			String sUrl = "https://vvm.operator.example/app/Activ_OK_Text.html";
			if(params[0]){
			   sUrl = "https://vvm.operator.example/app/Activ_No_Ok_Text_Android.html";
			}
			
			String response = "";
	       	try {
				BetterHttpResponse res = HttpFactory.generateGETRequest(sUrl, null);
				response = res.getResponseBodyAsString();
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			mProgress.setVisibility(View.GONE);
			mFinishBtn.setVisibility(View.VISIBLE);			
		}
	}
	
	class Deactive extends AsyncTask<Void,Void,String>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Switches the screen to the unsubscribe image straight away, so no page is loaded on
			// this path.
			mProgress.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			findViewById(R.id.image_unsubscribe).setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = "";
			try {
				// Any exception, not only I/O, is caught and logged, and the empty response is
				// returned either way; onPostExecute does not use it.
				String userName = UserInfoManager.retrieveUsernameFromPrefs(getApplicationContext());
				getContentResolver().delete(HiContactsProvider.CONTENT_URI, "username=?", new String[]{userName});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// Runs on the UI thread only after the background delete has finished, so the username
			// was still in preferences when it was read.
			UserInfoManager.deletePreferences(getApplicationContext());
			mFinishBtn.setVisibility(View.VISIBLE);
		}
	}
}
