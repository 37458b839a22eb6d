/*
 * Lets the user enter a name and up to five phone numbers for a new contact, sends it through the
 * contacts provider, and opens ContactDetailsActivity with the contact the server returns. Saving
 * is asynchronous: onClickSave shows a modal progress dialog and passes this activity as the
 * NotifiedHttpRequest callback. Each failure callback clears mContact, dismisses the dialog and
 * shows a connection-error toast, leaving the form open for another try. Success replaces mContact
 * with the parsed reply before the result is set and the details screen is started.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.NorrarioApplication;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.PhoneData;
import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewContactActivity extends Activity implements View.OnClickListener, NotifiedHttpRequest {

	private static final String TAG = "NewContactActivity";

    @InjectView(R.id.backButton)
    private View mBackBtn;
	
	private EditText mPhone4View;
	private EditText mPhone5View;
	private EditText mNameView;
	private EditText mSurnameView;
	private EditText mLastnameView;
	private EditText mPhoneView;
	private EditText mOfficeView;
	private EditText mHomeView;
	private Button mCancelBtn;
	private Button mSaveBtn;

	/**
	 * Holds the contact built from the form while a save is pending, then the contact parsed from
	 * the server reply; reset to null by every failure callback.
	 */
	private ContactNorrario mContact;

	private ContactsProvider mContactProvider;
	private Dialog mLoadingDialog;
	/**
	 * True when the screen was opened with a prefilled mobile number; it only decides whether an
	 * extra tracking event is sent on save.
	 */
	private boolean mFromVoicemail = false;
	
	private TrackingProvider mTrackProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);
		Injector.get(this).inject();

		mContactProvider = ContactsFactory.getFactory();
		mBackBtn.setOnClickListener(this);
		
		mNameView = (EditText) findViewById(R.id.contact_edit_name_edit);
		mSurnameView = (EditText) findViewById(R.id.contact_edit_surname_edit);
		mLastnameView = (EditText) findViewById(R.id.contact_edit_lastname_edit);
		mPhoneView = (EditText) findViewById(R.id.contact_edit_phone_edit);
		mHomeView = (EditText) findViewById(R.id.contact_edit_home_edit);
		mOfficeView = (EditText) findViewById(R.id.contact_edit_office_edit);
		mPhone4View = (EditText) findViewById(R.id.contact_edit_phone4_edit);
		mPhone5View = (EditText) findViewById(R.id.contact_edit_phone5_edit);
		
		mSaveBtn = (Button) findViewById(R.id.contact_edit_save_button);
		mSaveBtn.setOnClickListener(this);
		// Save starts disabled, and the watcher below enables it only while the name field is
		// non-empty: typing one letter enables it, deleting that letter disables it again.
		mSaveBtn.setEnabled(false);
		mCancelBtn = (Button) findViewById(R.id.contact_edit_cancel_button);
		mCancelBtn.setOnClickListener(this);

		mNameView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mSaveBtn.setEnabled(!TextUtils.isEmpty(mNameView.getText().toString()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		//Quitamos el filtro Telefone/Correo
		View disableFilter = findViewById(R.id.contact_edit_disable_filter);
		disableFilter.setVisibility(View.GONE);
		
		
		// A caller can prefill the mobile field through this extra; its presence, not its value,
		// marks the save for the voicemail tracking event.
		if(getIntent().hasExtra("mobile_phone_number")) {
			mPhoneView.setText(getIntent().getStringExtra("mobile_phone_number"));
			mFromVoicemail = true;
		}
		
		setTitle();
		
		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewAddContact();
		
	}
	
	private void setTitle() {
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(R.string.add_contact);
	}

	/**
	 * All three failure callbacks ignore the response, exception and operation id and report the
	 * same connection error.
	 */
	public void notifyError(BetterHttpResponse response, int operationID) {
		mContact=null;
		onSavingError();
	}
	
	public void notifyErrorConnecting(Exception e, int operationID) {
		mContact=null;
		onSavingError();
	}
	
	public void notifyNoConnection(int operationID) {
		mContact=null;
		onSavingError();
	}

	
	public void notifySuccess(BetterHttpResponse response, int operationID) {
		try {
			mContact=null;
			// The reply may be an object wrapping the list under "array" or a bare array. Only its
			// first element is used, so an empty array throws JSONException and ends in the error
			// toast.
			JSONTokener tk = new JSONTokener(response.getResponseBodyAsString());
			Object obj = tk.nextValue();
			JSONArray contacts;
			if(obj instanceof JSONObject) {
				contacts = ((JSONObject)obj).getJSONArray("array");
			} else {
				contacts = (JSONArray)obj;
			}
			mContact=new ContactNorrario(contacts.getJSONObject(0));
			
		} catch (IOException e) {
			e.printStackTrace();
			onSavingError();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			onSavingError();
			return;
		}
		// Reached only when parsing succeeded, so ContactDetailsActivity receives the parsed
		// contact.
		finishOKWithResult();
		
	}
	
	/**
	 * Dismisses the dialog and hands the parsed contact back with result code 12, to the parent
	 * activity when this one is embedded in one. It also starts ContactDetailsActivity with the
	 * same intent before finishing.
	 */
	private void finishOKWithResult() {
		onSaving(false);
		
		final Intent retIntent = new Intent(this, ContactDetailsActivity.class);
		retIntent.putExtra("contact", mContact);
		
		if (this.getParent() == null) {
			this.setResult(12, retIntent);
		} else {
			this.getParent().setResult(12, retIntent);
		}
		this.startActivity(retIntent);
	     finish();
	}

	private void onSavingError() {
		onSaving(false);
		Toast alert = Toast.makeText(getApplicationContext(), R.string.conection_error, Toast.LENGTH_SHORT);
		alert.show();
	}


	/**
	 * Passing false dismisses whatever dialog was created earlier, if any. Passing true when no
	 * dialog is showing creates a new one that is indeterminate and cannot be cancelled by the
	 * user.
	 */
	private void onSaving(boolean visibility) {
		if (visibility && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
			mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
		} else if (mLoadingDialog != null){
			mLoadingDialog.dismiss();
		}
	}

	private void clearErrors() {
		mNameView.setError(null);
	}

	/**
	 * Only the name is required: an empty name puts an error on that field and returns false,
	 * otherwise any earlier error is cleared and true is returned.
	 */
	private boolean checkFields() {
		boolean bOk = false;
		if (StringUtils.isNullOrEmpty(mNameView.getText().toString())) {
			mNameView.setError(getString(R.string.empty_field));
		} else {
			bOk = true;
			clearErrors();
		}
		
		return bOk;
	}

	private void onClickSave() {
		NorrarioApplication.hideKeyBoard(this);
		if (checkFields()) {
			//Tracking
			if (mFromVoicemail) {
				mTrackProvider.onAddContactFromVoicemail();
			}
			// The dialog stays up until one of the notify callbacks dismisses it.
			onSaving(true);
			mContact = new ContactNorrario();
			mContact.setName(mNameView.getText().toString());
			mContact.setMiddleName(mSurnameView.getText().toString());
			mContact.setLastName(mLastnameView.getText().toString());
			// The contact's phone list is emptied and refilled with one entry per phone field, in
			// a fixed order and each with its own type code; empty fields still produce entries
			// with empty numbers. The provider call below receives the raw field texts itself, in
			// the order mobile, office, home, fourth, fifth, and the phone list is not passed to
			// it.
			List<PhoneData> phones = mContact.getPhones();
			phones.clear();
			PhoneData phone;
			
			phone=new PhoneData();
			phone.setType("3");
			phone.setNumber(mPhoneView.getText().toString());
			phones.add(phone);
			
			phone=new PhoneData();
			phone.setType("1");
			phone.setNumber(mHomeView.getText().toString());
			phones.add(phone);
			
			phone=new PhoneData();
			phone.setType("10");
			phone.setNumber(mOfficeView.getText().toString());
			phones.add(phone);
			
			phone=new PhoneData();
			phone.setType("30");
			phone.setNumber(mPhone4View.getText().toString());
			phones.add(phone);

			phone=new PhoneData();
			phone.setType("21");
			phone.setNumber(mPhone5View.getText().toString());
			phones.add(phone);
			//Guardamos el contacto
			mContactProvider.insertContactWithFields(mContact.getName(),
					mContact.getMiddleName(),
					mContact.getLastName(),
					mContact.getNickName(),
					mPhoneView.getText().toString(),
					mOfficeView.getText().toString(),
					mHomeView.getText().toString(),
					mPhone4View.getText().toString(),
					mPhone5View.getText().toString(),
					this);
		}
	}

	private void onClickCancel() {
		// Both the cancel button and the header back button end here with RESULT_CANCELED, and
		// nothing is saved.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contact_edit_save_button:
			onClickSave();
			break;
		case R.id.contact_edit_cancel_button:
			onClickCancel();
			break;
		case R.id.backButton:
			onClickCancel();
			break;
		}
	}
}
