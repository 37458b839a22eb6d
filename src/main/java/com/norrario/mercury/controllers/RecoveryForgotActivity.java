/*
 * Asks for a phone number, checks it locally, and sends a password-recovery request together with
 * the device UUID. A progress dialog covers the request, and every error path goes through
 * showError, which dismisses that dialog before showing a modal error. When the reply's status is
 * "000", the screen opens RecoveryVerifyActivity with the number and the returned token, then
 * finishes.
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

public class RecoveryForgotActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {

	private View mSendBtn;
	private View mProgress;
	private Dialog mLoadingDialog;
	private EditText mMsisdn;
	private RecoveryPasswordProviver mProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_forgot);
		TextView title = (TextView) findViewById(R.id.headerText);
		title.setText(R.string._recoveryPasswordButton);
		findViewById(R.id.backButton).setOnClickListener(this);
		mMsisdn = (EditText) findViewById(R.id.loginUserEdit);
		mSendBtn = findViewById(R.id.loginSendButton);
		mSendBtn.setOnClickListener(this);
		mProvider = RecoveryPasswordFactory.getFactory(this);
	}
	
	private void showError( int title, int msg ) {
		onSaving(false);
		MyApplication.showModalError(this, title, msg);
	}

	/**
	 * A title id of 0 or less means no title, so the callers passing -1 get an empty title. The
	 * dialog uses the exit_ok label as its button.
	 */
	private void showError( int title, String msg ) {
		onSaving(false);
		String sTitle = "";
		if (title > 0) {
			sTitle = getString(title);
		}
		MyApplication.showModalError(this, sTitle, msg, getString(R.string.exit_ok), false);
	}


	private void onSaving(boolean saving) {
		onSaving(saving, "");
	}

	/**
	 * 
	 * @param saving si empieza o termina.
	 * @param message el mensaje del dialogo.
	 */
	private void onSaving(boolean saving, String message) {
		// Shows a dialog only if none is showing. Every other call made while a dialog exists
		// dismisses it.
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "", message, true, false);
		} else if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * An empty number gets the empty-username error. A number shorter than 10 characters or not
	 * starting with "06" gets the check error with the number filled in. For example, "0612345678"
	 * passes, while "061234567" fails on length.
	 */
	private boolean checkValues(String msisdn) {
		boolean result  = false;
		if( msisdn == null || msisdn.length() == 0 ) {
			showError( -1, R.string._recoveryEmptyUsernameError);			
		} else if (msisdn.length() < 10 || !msisdn.startsWith("06")) {
			showError(-1,  getString( R.string._recoveryCheckUsernameError, msisdn ) );
		} else {
			result = true;
		}
		return result;
	}
	
	private void onClickSave() {
		MyApplication.hideKeyBoard(this);
		String msisdn = mMsisdn.getText().toString();			
		if (checkValues(msisdn)) {
			onSaving(true, getString(R.string._verifyCodeRequest));
			mProvider.doRecoveryPassword(msisdn, new DeviceHelper(this).getUUID(), this);
		}
	}
	
	private void onClickBackBtn() {
		finish();
	}
	
	/**
	 * Any view other than the back or cancel ids is treated as send. In onCreate only the back and
	 * send views get this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
		case R.id.backButton:
			onClickBackBtn();
			break;
		default:
			onClickSave();
			break;
		}
	}
	
	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		try {
			RecoveryPwd response = new RecoveryPwd( data.getResponseBodyAsString() );
			// "000" moves to verification, "002" repeats the number-check error, "003" shows the
			// limit error, and any other status gets the generic error.
			if( "000".equals(response.getStatusError())) {
				Intent recoveryVerifySmsIntent = new Intent(this, RecoveryVerifyActivity.class);
				recoveryVerifySmsIntent.putExtra("EXTRA_MSISDN", mMsisdn.getText().toString());
				recoveryVerifySmsIntent.putExtra("EXTRA_TOKEN", response.getForgotToken());
				// FLAG_ACTIVITY_FORWARD_RESULT hands this screen's result target to the verify
				// screen, since this screen finishes right after.
				recoveryVerifySmsIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				onSaving(false);
				startActivity(recoveryVerifySmsIntent);
				finish();
			} else if( "002".equals(response.getStatusError())) {
				showError(-1,  getString(R.string._recoveryCheckUsernameError,  mMsisdn.getText().toString() ));
			} else if( "003".equals(response.getStatusError())) {
				showError(-1,  R.string._recoveryErrorLimitException);
			} else {
				showError( -1, R.string._recoveryError );				
			}
		} catch (JSONException e) {
			showError( -1, R.string._recoveryError );
		} catch (IOException e) {
			showError( -1, R.string._recoveryError );
		}				
	}

	/**
	 * Every failure callback shows the same generic recovery error.
	 */
	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		showError( -1, R.string._recoveryError );
	}

	@Override
	public void notifyNoConnection(int tag) {
		showError( -1, R.string._recoveryError );
	}	

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		showError( -1, R.string._recoveryError );
	}

}
