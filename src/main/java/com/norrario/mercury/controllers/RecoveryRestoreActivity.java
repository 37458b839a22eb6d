/*
 * Lets the user set a new password during account recovery, checking it against PWD_PATTERN and
 * the repeat field before calling the recovery provider's restore with the MSISDN and token from
 * the launching intent plus the device UUID. The activity is its own callback for that request. On
 * success it returns the username, the new token and the typed password with result code 200. Any
 * other status, any parse failure and any network failure show the generic restore error. A
 * progress dialog covers the request, and showError always dismisses it before the error appears.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.device.DeviceHelper;
import com.norrario.framework.daos.RecoveryPasswordFactory;
import com.norrario.framework.daos.provider.RecoveryPasswordProviver;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.RecoveryPwd;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RecoveryRestoreActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {

	public static final String EXTRA_MSISDN= "EXTRA_MSISDN";
	public static final String EXTRA_USERNAME= "EXTRA_USERNAME";
	public static final String EXTRA_TOKEN= "EXTRA_TOKEN";
	public static final String EXTRA_PASSWORD= "EXTRA_PASSWORD";
	
	/**
	 * Two lookaheads require at least one character from the first class and at least one digit,
	 * and the body allows 8 to 32 characters. For example "abcdefg1" matches, "abcdefgh" fails for
	 * lack of a digit, and "ab1" fails on length.
	 */
	public static final Pattern PWD_PATTERN = 
		    Pattern.compile("^(?=.*[aA-zZ_-])(?=.*\\d)[A-Za-z\\d$@$!-_]{8,32}$");//.8-32
	
	private EditText mPasswordEdit;
	private EditText mRepeatPasswordEdit;
	private RecoveryPasswordProviver mProvider;
	private String mMsisdn;
	private String mUsername;
	private String mToken;
	private View mSendBtn;
	
	private Dialog mLoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_restore);
		((TextView)findViewById (R.id.headerText)).setText(R.string._recoveryPasswordButton);
		
		findViewById(R.id.backButton).setOnClickListener(this);
		
		mPasswordEdit = (EditText) findViewById(R.id.passwordEdit);
		mRepeatPasswordEdit = (EditText) findViewById(R.id.repeatPasswordEdit);
		mSendBtn = findViewById(R.id.sendButton); 
		mSendBtn.setOnClickListener(this);		
		
		mProvider = RecoveryPasswordFactory.getFactory(this);
		mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
		mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
		mToken = getIntent().getStringExtra(EXTRA_TOKEN);
	}

	/**
	 * Dismisses the progress dialog first so the error is not shown on top of a pending spinner.
	 */
	private void showError(int title, int msg){
		onSaving(false);
		MyApplication.showModalError(this, title, msg);
	}
	
	/**
	 * A title id of zero or below gives an empty title instead of a resource lookup.
	 */
	private void showError(int title, String msg){
		onSaving(false);
		String sTitle = "";
		if(title > 0){
			sTitle = getString(title);
		}
		MyApplication.showModalError(this, sTitle, msg, getString(R.string.exit_ok), false);
	}
	
	/**
	 * Passing false dismisses any existing dialog. The dismissed dialog stays in the field, but
	 * because isShowing is then false, the next true creates a fresh one.
	 */
	private void onSaving(boolean saving){
    	if(saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())){
			mLoadingDialog = ProgressDialog.show(this, "", "", true, false);	    		
    	}else if(mLoadingDialog != null){
    		mLoadingDialog.dismiss();
    	}
    }
	
	/**
	 * The pattern is checked before equality, so a malformed password reports "not valid" even
	 * when the two fields differ. Each failing call shows exactly one error.
	 */
	private boolean checkValues(String pwd1, String pwd2){
		boolean result = false;
		if(PWD_PATTERN.matcher(pwd1).matches()){
			if(pwd1.equals(pwd2)){
				result = true;
			}else{
				showError(-1, R.string._restoreAlertDontMatch);
			}
		}else{
			showError(-1, R.string._restoreAlertNotValid);
		}
		return result;
	}
	
	/**
	 * The keyboard is hidden before validation so it does not cover the error dialog.
	 */
	private void onClickSave(){
		MyApplication.hideKeyBoard(this);
		String pwd = mPasswordEdit.getText().toString();
		String repeatPwd = mRepeatPasswordEdit.getText().toString();
		if(checkValues(pwd, repeatPwd)){
			onSaving(true);
			// Passing this as the NotifiedHttpRequest routes the outcome to one of the notify
			// methods below, which dismiss the dialog.
			mProvider.doRestore(mMsisdn, pwd, mToken, new DeviceHelper(this).getUUID(), this);
		}
	}
	
	private void onClickBackBtn() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
		case R.id.backButton:
				onClickBackBtn();
			break;		
		default:
				// Any clicked view other than cancel or back saves; the send button is the only
				// other view given this listener.
				onClickSave();
			break;
		}
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		try {
			RecoveryPwd response = new RecoveryPwd(data.getResponseBodyAsString());
			// A null status counts as failure. Any status beginning with "0" (such as "000")
			// counts as success.
			if(response.getStatusError() != null && response.getStatusError().startsWith("0")){
				Toast.makeText(this, R.string._restoreConfirmation, Toast.LENGTH_SHORT).show();
				onSaving(false);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_USERNAME, mUsername);
				intent.putExtra(EXTRA_TOKEN, response.getNewToken());
				intent.putExtra(EXTRA_PASSWORD, mPasswordEdit.getText().toString());
				// RecoveryVerifyActivity starts this screen with FLAG_ACTIVITY_FORWARD_RESULT, so
				// code 200 and these extras reach the activity that launched the verify screen.
				setResult(200, intent);
				finish();
			}else{
				showError(-1, R.string._restoreError);
			}
		} catch (JSONException | IOException e) {					
			showError(-1, R.string._restoreError);
		}	
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		showError(-1, R.string._restoreError);
	}

	@Override
	public void notifyNoConnection(int tag) {
		showError(-1, R.string._restoreError);
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		showError(-1, R.string._restoreError);
	}

}
