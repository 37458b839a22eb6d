/*
 * Handles the code-entry step of password recovery for the MSISDN passed in the intent. Send
 * checks that the code has at least 4 characters and asks the provider to verify it. Resend asks
 * for a new code and, on a "000" reply, replaces mToken, so later verifies use the new token.
 * notifySuccess sends tag 71 replies to onReceiveRecovery and tag 72 replies to onReceiveVerify. A
 * successful verify opens RecoveryRestoreActivity with result forwarding and finishes this screen.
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

import com.norrario.device.DeviceHelper;
import com.norrario.framework.daos.RecoveryPasswordFactory;
import com.norrario.framework.daos.provider.RecoveryPasswordProviver;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.RecoveryPwd;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;

import org.json.JSONException;

public class RecoveryVerifyActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {

	public static final String EXTRA_MSISDN= "EXTRA_MSISDN";
	public static final String EXTRA_TOKEN= "EXTRA_TOKEN";
	
	private EditText mCodeEdit;
	private RecoveryPasswordProviver mProvider;
	private String mMsisdn;
	private String mToken;
	private View mSendBtn;
	
	private Dialog mLoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_verify);
		((TextView)findViewById (R.id.headerText)).setText(R.string._recoveryPasswordButton);
		
		findViewById(R.id.backButton).setOnClickListener(this);
		
		mCodeEdit = (EditText) findViewById(R.id.codeEdit);
		findViewById(R.id.reSendButton).setOnClickListener(this);
		mSendBtn = findViewById(R.id.sendButton); 
		mSendBtn.setOnClickListener(this);		
		
		mProvider = RecoveryPasswordFactory.getFactory(this);
		mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
		mToken = getIntent().getStringExtra(EXTRA_TOKEN);
		
		TextView tv = (TextView) findViewById(R.id.verify_description_text);
		// The description string is formatted with the MSISDN so the user sees which number the
		// code went to.
		String desc = getString(R.string._verifyPasswordDescription, mMsisdn);
		tv.setText(desc);
	}

	private void showError(int title, int msg){
		onSaving(false);
		MyApplication.showModalError(this, title, msg);
	}
	
	private void onSaving(boolean saving){
		onSaving(saving, "");
	}
	
	/**
	 * The message overload lets resend show the request text, while plain saving shows an empty
	 * dialog.
	 */
	private void onSaving(boolean saving, String message){
    	if(saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())){
			mLoadingDialog = ProgressDialog.show(this, "", message, true, false);	    		
    	}else if(mLoadingDialog != null){
    		mLoadingDialog.dismiss();
    	}
    }
	
	/**
	 * Resend skips code validation and needs only the MSISDN and device UUID.
	 */
	private void onClickResend(){
		onSaving(true, getString(R.string._verifyCodeRequest));
		mProvider.doRecoveryPassword(mMsisdn, new DeviceHelper(this).getUUID(), this);
	}
	
	private void onClickSave(){
		MyApplication.hideKeyBoard(this);
		String code = mCodeEdit.getText().toString();
		if(checkValues(code)){
			onSaving(true);
			// mToken is either the intent value or the latest token from a successful resend.
			mProvider.doVerify(mMsisdn, code, mToken, new DeviceHelper(this).getUUID(), this);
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
		case R.id.reSendButton:
				onClickResend();
			break;
		default:
				onClickSave();
			break;
		}
	}
	
	/**
	 * Empty and short codes get the same message. The only rule is length: "123" is rejected and
	 * "1234" passes, with no upper bound or character check.
	 */
	private boolean checkValues(String code){
		boolean result = false;
		if(code == null || code.length() == 0){
			showError(-1, R.string._verifyInvalidCode);
		}else if(code.length() < 4){
			showError(-1, R.string._verifyInvalidCode);
		}else{
			result = true;
		}
		return result;
	}

	private void onReceiveRecovery(BetterHttpResponse data){
		try {
			RecoveryPwd response = new RecoveryPwd(data.getResponseBodyAsString());
			// Here the status must equal "000" exactly, unlike the prefix test in
			// RecoveryRestoreActivity. "003" shows the limit message, and anything else shows the
			// generic recovery error.
			if("000".equals(response.getStatusError())){
				mToken = response.getForgotToken();
				onSaving(false);
			}else if("003".equals(response.getStatusError())){
				showError(-1, R.string._recoveryErrorLimitException);
			}else{
				showError(-1, R.string._recoveryError);
			}
		} catch (JSONException | IOException e) {					
			showError(-1, R.string._recoveryError);
		}	
	}
	
	private void onReceiveVerify(BetterHttpResponse data){
		try {
			RecoveryPwd response = new RecoveryPwd(data.getResponseBodyAsString());
			if("000".equals(response.getStatusError())){
				Intent intent = new Intent(this, RecoveryRestoreActivity.class);
				intent.putExtra(RecoveryRestoreActivity.EXTRA_MSISDN, mMsisdn);
				intent.putExtra(RecoveryRestoreActivity.EXTRA_USERNAME, response.getUsername());
				intent.putExtra(RecoveryRestoreActivity.EXTRA_TOKEN, response.getVerifyToken());
				// FORWARD_RESULT hands this activity's result target to the restore screen.
				// Combined with the finish below, the restore result goes straight to the original
				// caller.
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				onSaving(false);
				startActivity(intent);
				finish();
			}else if("002".equals(response.getStatusError())) {
				showError(-1, R.string._verifyInvalidCode);
			}else{
				showError(-1, R.string._verifyError);
			}
		} catch (JSONException | IOException e) {
			showError(-1, R.string._verifyError);
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		switch (tag) {
		case 71:
			onReceiveRecovery(data);	
			break;
		case 72:
			onReceiveVerify(data);	
			break;
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		// Every failure shows the verify error whatever the tag, including a failed resend
		// request.
		showError(-1, R.string._verifyError);
	}

	@Override
	public void notifyNoConnection(int tag) {
		showError(-1, R.string._verifyError);
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		showError(-1, R.string._verifyError);
	}

}
