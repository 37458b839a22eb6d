/*
 * Shows the result of activating or deactivating the app. onCreate reads the "deactivated",
 * "waiting_list" and "status" extras, starts one background task and sets the header title.
 * Activate fetches an HTML page chosen by the waiting-list flag. Deactive first clears the stored
 * user preferences and that user's contacts rows, then fetches an unsubscribe page. Both tasks
 * show the progress bar while running, then render the returned HTML into the text view and reveal
 * the close button. The close button broadcasts an exit request and finishes the activity, and the
 * back key is swallowed so that this button is the way out.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.providers.HiContactsProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;

/**
 * logic for activation of application
 * 
 */
public class ActivateController extends Activity implements OnClickListener{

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
	
	boolean inWaitingList,isDeactivated;
    String mActivateStatus;
    public static final String EXIT_ACTION= "EXIT_ACTION";
    public static final int EXIT_APP = 1000;
    
	long initialTime = new Date().getTime();
	long finalTime = new Date().getTime(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate2);
		// Fills the @InjectView fields from the layout just set, so it has to come after
		// setContentView and before mFinishBtn is used below.
		Injector.get(this).inject();
		findViewById(R.id.backButton).setVisibility(View.GONE);
		findViewById(R.id.backDivider).setVisibility(View.GONE);
		
		mFinishBtn.setOnClickListener(this);
		// Missing extras default to false, so a plain launch takes the activation path with the
		// normal, non-waiting-list page.
		isDeactivated = getIntent().getBooleanExtra("deactivated", false);
		
		inWaitingList = getIntent().getBooleanExtra("waiting_list", false);
		mActivateStatus = getIntent().getStringExtra("status");
		bindView(isDeactivated, inWaitingList);
		
		setTitle();
	}
	
	/**
	 * Deactivation takes precedence: with deactivated set to true, the waiting-list flag is
	 * ignored. Each call starts a new task from the UI thread.
	 */
	private void bindView(boolean isDeactivated,boolean isInWaitingList){
		if(isDeactivated)
		 new Deactive().execute();
		else {
		new Activate().execute(isInWaitingList);
			if(StringUtils.isNullOrEmpty(mActivateStatus))
			{
			}
		}
	}

	/**
	 * Uses the same precedence as bindView: the deactivated title first, then the waiting-list
	 * title, otherwise the normal activation title.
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
	 * Any click ends the flow. An EXIT_ACTION broadcast carrying EXIT_APP under "value" is sent
	 * for any registered receiver, and then this activity finishes.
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
		// Returning false without calling super keeps the default back handling from closing this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Takes the waiting-list flag as its single parameter, and doInBackground reads params[0], so
	 * execute must be given at least one value.
	 */
	class Activate extends AsyncTask<Boolean, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
			String sUrl = "https://vvm.operator.example/app/Activ_OK_Text.html";
			// true selects the waiting-list page; false keeps the default activation page.
			if(params[0]){
			   sUrl = "https://vvm.operator.example/app/Activ_No_Ok_Text_Android.html";
			}
			
			String response = "";
	       	try {
				// Runs off the UI thread, and the response body is handed to onPostExecute
				// unchanged.
				BetterHttpResponse res = HttpFactory.generateGETRequest(sUrl, null);
				response = res.getResponseBodyAsString();
			} catch (ConnectException e) {
				e.printStackTrace();
				response = getString(R.string.conection_error);
			} catch (IOException e) {
				e.printStackTrace();
				response = getString(R.string.conection_error);
			}
			// On any I/O failure the connection error text is shown instead of the body.
			return response;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// Runs on the UI thread, so it can touch views. The result is parsed as HTML, and the
			// plain connection error string passes through as ordinary text.
			mProgress.setVisibility(View.GONE);
			mFinishBtn.setVisibility(View.VISIBLE);			
			mText.setText(Html.fromHtml(result));
		}
	}
	
	/**
	 * The username is read before the preferences are deleted, because that deletion removes the
	 * value used to select the user's contacts rows.
	 */
	class Deactive extends AsyncTask<Void,Void,String>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = "";
			try {
				String userName = UserInfoManager.retrieveUsernameFromPrefs(getApplicationContext());
				UserInfoManager.deletePreferences(getApplicationContext());
				getContentResolver().delete(HiContactsProvider.CONTENT_URI, "username=?", new String[]{userName});
				
				// The unsubscribe request comes after the local clean-up, so a connection failure
				// here still leaves the preferences and contacts removed.
				BetterHttpResponse res = HttpFactory.generateGETRequest("https://vvm.operator.example/app/Unsubscribe.html", null);
				response = res.getResponseBodyAsString();
			} catch (ConnectException e) {
				e.printStackTrace();
				response = getString(R.string.conection_error);
			} catch (IOException e) {
				e.printStackTrace();
				response = getString(R.string.conection_error);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// The close button appears whether the unsubscribe page or the error text came back.
			mFinishBtn.setVisibility(View.VISIBLE);			
			mProgress.setVisibility(View.GONE);
			mText.setText(Html.fromHtml(result));
		}
	}
}
