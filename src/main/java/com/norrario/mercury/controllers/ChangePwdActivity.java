/*
 * Lets the user change their password by reading three fields, validating them locally, then
 * calling the provider's updateUserPassword with this activity as callback. A progress dialog
 * covers the request, and the NotifiedHttpRequest callbacks either confirm and close the screen or
 * dismiss the dialog and show a modal error.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.RecoveryPwd;
import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;

public class ChangePwdActivity extends Activity implements View.OnClickListener,
		NotifiedHttpRequest {

	private EditText mCurrentPassword;
	private EditText mNewPassword;
	private EditText mRepeatNewPassword;
	private View mSendBtn;
	private UserProvider mUserProfider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);

		mCurrentPassword = (EditText) findViewById(R.id.currentPwdEdit);
		mNewPassword = (EditText) findViewById(R.id.newPwdEdit);
		mRepeatNewPassword = (EditText) findViewById(R.id.repeatNewPwdEdit);
		mSendBtn = findViewById(R.id.sendButton);
		mSendBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.headerText))
				.setText(R.string._passwordModificationButton);
		mUserProfider = UserFactory.getFactory();
	}

	/**
	 * Needs a digit, a character from the first bracket class and 8 to 32 allowed characters:
	 * "abcdefg1" matches, while "abcdefgh" fails for lack of a digit.
	 */
	public static final Pattern PWD_PATTERN = Pattern
			.compile("^(?=.*[aA-zZ_-])(?=.*\\d)[A-Za-z\\d$@$!-_]{8,32}$");

	/**
	 * Checks run in order (empty current password, pattern on the new one, equality with the
	 * repeat), and the first failure shows its message and returns false. The repeat is never
	 * matched against the pattern, since equality covers it.
	 */
	private boolean checkValues(String currentPwd, String pwd1, String pwd2) {
		boolean result = false;
		if (StringUtils.isNullOrEmpty(currentPwd))
			showError(-1, R.string._pwdAlertBadCredentials);
		else if (PWD_PATTERN.matcher(pwd1).matches()) {
			if (pwd1.equals(pwd2))
				result = true;
			else
				showError(-1, R.string._pwdAlertDontMatch);
		} else {
			showError(-1, R.string._pwdAlertNotValid);
		}
		return result;
	}

	/**
	 * Dismisses the progress dialog first so a failure does not leave the spinner over the error.
	 */
	private void showError(int title, int msg) {
		onSaving(false);
		MyApplication.showModalError(this, title, msg);
	}

	private Dialog mLoadingDialog;

	/**
	 * Opens a non-cancelable dialog only when none is visible; every other call dismisses the
	 * stored dialog if there is one.
	 */
	private void onSaving(boolean saving) {
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "",
					getString(R.string.saving), true, false);
		} else {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		}
	}

	private void onClickSave() {
		MyApplication.hideKeyBoard(this);
		String currentPwd = mCurrentPassword.getText().toString();
		String pwd1 = mNewPassword.getText().toString();
		String pwd2 = mRepeatNewPassword.getText().toString();
		// The dialog goes up before the request, so it exists before any callback tries to dismiss
		// it.
		if (checkValues(currentPwd, pwd1, pwd2)) {
			onSaving(true);
			mUserProfider.updateUserPassword(currentPwd, pwd1, this);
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
		// Only the send button reaches here, being the one other view given this listener.
		default:
			onClickSave();
		}

	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		try {
			RecoveryPwd response = new RecoveryPwd(data.getResponseBodyAsString());
			// "000" confirms and closes, "004" and "005" get their specific messages, and any
			// other status gets the generic error.
			if ("000".equals(response.getStatusError())) {
				onSaving(false);
				Toast.makeText(this, R.string._pwdModificationConfirmation,
						Toast.LENGTH_SHORT).show();
				finish();
			} else if ("004".equals(response.getStatusError())) {
				showError(-1, R.string._pwdAlertNotValid);
			} else if ("005".equals(response.getStatusError())) {
				showError(-1, R.string._pwdAlertBadCredentials);
			} else {
				showError(-1, R.string._pwdAlertError);
			}
		} catch (JSONException | IOException e) {
			showError(-1, R.string._pwdAlertError);
		}
	}

	/**
	 * Transport failures share the generic message and leave the screen open for a retry.
	 */
	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		showError(-1, R.string._pwdAlertError);
	}

	@Override
	public void notifyNoConnection(int tag) {
		showError(-1, R.string._pwdAlertError);

	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		showError(-1, R.string._pwdAlertError);
	}

}
