/*
 * Lets the user change the account email. The current address is shown from the cached user info,
 * the two entered addresses are validated, and on save the user provider sends the update. The
 * reply comes back through the NotifiedHttpRequest callbacks: a success status closes the screen
 * with a toast, and every failure shows the same modal error, which also hides the progress
 * dialog.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.RecoveryPwd;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;

import org.json.JSONException;

public class ChangeEmailActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {
	private View mSendBtn;
	private TextView mCurrentEmail;
	private EditText mNewEmail, mRepeatNewEmail;
	private UserProvider mUserProfider;
	private View mProgress;
	private Dialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_email);

		mCurrentEmail = (TextView) findViewById(R.id.currentEmailTxt);
		mNewEmail = (EditText) findViewById(R.id.emailEdit);
		mRepeatNewEmail = (EditText) findViewById(R.id.repeatEmailEdit);
		mSendBtn = findViewById(R.id.sendButton);
		mSendBtn.setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		mProgress = findViewById(R.id.progressBar);

		((TextView) findViewById(R.id.headerText)).setText(R.string._emailModificationButton);

		mUserProfider = UserFactory.getFactory();

		// 2 selects the caching user provider
		CachedUserProvider mCached = (CachedUserProvider) UserFactory.getFactory(Provider.HTTP_CACHED);
		mCached.loadCache();
		if (mCached.getUserInfo() != null)
			try {
				mCurrentEmail.setText(mCached.getUserInfo().getString("email"));
			} catch (JSONException e) {}
	}

	private boolean checkValues(String email1, String email2) {
		boolean result = false;
		if (Patterns.EMAIL_ADDRESS.matcher(email1).matches()) {
			if (email1.equals(email2))
				result = true;
			else
				showError(-1, R.string._alertEmailsDontMatch);
		} else
			showError(-1, R.string._alertEmailNotValid);

		return result;
	}

	/**
	 * Every error path goes through here, so the progress dialog is hidden before the modal error
	 * appears.
	 */
	private void showError(int title, int msg) {
		onSaving(false);
		MyApplication.showModalError(this, title, msg);
	}

	private void onSaving(boolean saving) {
		if (saving && (mLoadingDialog == null || !mLoadingDialog.isShowing()))
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		else if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}

	private void onClickSave() {
		MyApplication.hideKeyBoard(this);
		String email1 = mNewEmail.getText().toString();
		String email2 = mRepeatNewEmail.getText().toString();

		if (checkValues(email1, email2)) {
			onSaving(true);
			// The progress dialog stays up until one of the callbacks below ends it.
			mUserProfider.updateUserEmail(email1, this);
		}
	}

	private void onClickBackBtn() {
		this.finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancel_button:
		case R.id.backButton:
			onClickBackBtn();
			break;

		// Only the send, back and cancel views have this listener, so the default branch is
		// reached by the send button alone.
		default:
			onClickSave();
			break;
		}
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		try {
			RecoveryPwd recoveryPwdObj = new RecoveryPwd(data.getResponseBodyAsString());
			// Status "000" marks success; the toast is shown before finish so it stays visible
			// after the screen closes.
			if ("000".equals(recoveryPwdObj.getStatusError())) {
				Toast.makeText(this, R.string._emailModificationConfirmation, Toast.LENGTH_SHORT).show();
				onSaving(false);
				this.finish();
			} else
				showError(-1, R.string._emailModificationError);
		} catch (JSONException | IOException e) {
			showError(-1, R.string._emailModificationError);
		}
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		showError(-1, R.string._emailModificationError);
	}

	@Override
	public void notifyNoConnection(int tag) {
		showError(-1, R.string._emailModificationError);
	}

	@Override
	public void notifyErrorConnecting(Exception exception, int tag) {
		showError(-1, R.string._emailModificationError);
	}
}
