/*
 * Shows a checkable list of contact sources (the SIM card when one is ready, the phone itself, and
 * the device's system accounts) and passes the chosen ones to WellcomeActivity. onCreate fills
 * mAccounts once through populateAccountDesc, which greys out sources already named in the stored
 * sync-accounts string. AccountAdapter renders that list and reads each row's check mark back from
 * mListView. Accept turns the checked rows into a "name:type;name:type" string and forwards it
 * with the incoming "sync" flag. Cancel may first open TutoActivity when a forced import was
 * pending, and the Back key is kept from the default handling.
 */
package com.norrario.mercury.controllers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrario.framework.model.AccountData;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.AndroidAccountManager;
import com.norrario.mercury.beta.TutoActivity;
import com.norrario.mercury.beta.WellcomeActivity;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportAccount extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Button mAcceptBtn, mCancelBtn;
	private AccountAdapter mAdapter;
	/**
	 * Rows in display order: SIM if ready, then phone, then system accounts; positions in this
	 * list are the ids read back in onClickAccept.
	 */
	private List<AccountData> mAccounts;
	/**
	 * Copied from the launching intent's "sync" extra and handed on unchanged to WellcomeActivity.
	 */
	boolean mOnlySync;
	private ListView mListView;
	private TextView mHeaderText;
	private TrackingProvider mTrackProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_account);

		mOnlySync = getIntent().getBooleanExtra("sync", false);
		mListView = (ListView) findViewById(R.id.listView1);

		mAcceptBtn = (Button) findViewById(R.id.import_account_accept);
		mAcceptBtn.setOnClickListener(this);

		mCancelBtn = (Button) findViewById(R.id.import_account_cancel);
		mCancelBtn.setOnClickListener(this);

		mAccounts = new ArrayList<AccountData>();
		// Must run before the adapter is built, since mAccounts is filled in place and
		// ArrayAdapter keeps a reference to that same list.
		populateAccountDesc(this, AndroidAccountManager.getAccounts(this));
		mAdapter = new AccountAdapter(this, mAccounts);

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		// ocultar el botón de volver del header
		findViewById(R.id.backButton).setVisibility(View.GONE);
		mHeaderText = (TextView) findViewById(R.id.headerText);
		mHeaderText.setText(getTitle());

		mTrackProvider = TrackingFactory.getProvider();
		mTrackProvider.onViewAccounts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only cancel is re-enabled here; accept stays disabled once onClickAccept has run, and
		// that method finishes the activity anyway.
		mCancelBtn.setEnabled(true);
	}

	/**
	 * Binds AccountData rows to account_entry views, reusing recycled row views through ViewHolder
	 * so lookups are done once per view.
	 */
	private class AccountAdapter extends ArrayAdapter<AccountData> {

		private LayoutInflater mInflater;

		public AccountAdapter(Context context, List<AccountData> accountData) {
			super(context, R.layout.account_entry, accountData);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows already recorded as synced are reported not enabled, so the list does not let
			// them be selected.
			return getItem(position).isEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent, so the view is not attached here; the ListView
				// attaches the returned view itself.
				convertView = newView(null);
			}
			bindView(position, convertView);

			return convertView;
		}

		private View newView(ViewGroup parent) {
			View v = mInflater.inflate(R.layout.account_entry, parent);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
			return v;
		}

		public void bindView(int position, View convertView) {
			AccountData data = getItem(position);

			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			// A disabled row is reported disabled to the list, so taps do not check it, and it is
			// unchecked on every bind.
			if (!data.isEnabled()) {
				mListView.setItemChecked(position, false);

				holder.accounType.setTextColor(getResources().getColor(
						R.color.hi_gray));
				holder.firstAccountLine.setTextColor(getResources().getColor(
						R.color.hi_gray));
			} else {
				holder.accounType.setTextColor(getResources().getColor(
						R.color.black_norrario));
				holder.firstAccountLine.setTextColor(getResources().getColor(
						R.color.black_norrario));
			}
			holder.secondAccountLine.setEnabled(data.isEnabled());

			// The check mark mirrors the ListView's own checked state, because onItemClick keeps
			// no separate selection.
			holder.secondAccountLine.setChecked(mListView
					.isItemChecked(position));
			// Without a type label the account name moves up to the top line and the second line
			// is left blank.
			if (StringUtils.isNullOrEmpty(data.getTypeLabel())) {
				holder.accounType.setText(data.getName());
				holder.firstAccountLine.setText("");
			} else {
				holder.accounType.setText(data.getTypeLabel());
				holder.firstAccountLine.setText(data.getName());
			}

			Drawable icon = data.getIcon();
			// Falls back to a stock system icon when the account supplies none.
			if (icon == null) {
				icon = getResources().getDrawable(
						android.R.drawable.ic_menu_search);
			}
			holder.accountIcon.setImageDrawable(icon);
		}

		class ViewHolder {
			TextView accounType;
			TextView firstAccountLine;
			CheckedTextView secondAccountLine;
			ImageView accountIcon;

			public ViewHolder(View v) {
				accounType = (TextView) v.findViewById(R.id.text1);
				firstAccountLine = (TextView) v
						.findViewById(R.id.firstAccountLine);
				secondAccountLine = (CheckedTextView) v
						.findViewById(R.id.secondAccountLine);
				accountIcon = (ImageView) v.findViewById(R.id.accountIcon);
			}
		}
	}

	/**
	 * Fills mAccounts in display order and disables any source already recorded in the stored sync
	 * string. That string is split on ";" and then ":" into a map from type to name, so a later
	 * entry of the same type replaces an earlier one, and an entry without ":" makes itAcc[1]
	 * throw. Example: "Sim:vnd.sec.contact.sim;Phone:vnd.sec.contact.phone" disables both built-in
	 * rows.
	 */
	public void populateAccountDesc(Context context, Account[] accounts) {
		StringBuilder sAccounts = new StringBuilder();
		  final int accountsCount = accounts.length;
		  for (int i = 0; i < accountsCount; i++) {
		        sAccounts.append(accounts[i]);
		        if (i != accountsCount - 1) {
		        	sAccounts.append(",");
		        }
		  }
		String sSyncAcc = UserInfoManager.getSyncAccounts(this);
		String[] sSyncAccounts = null;
		if (!StringUtils.isNullOrEmpty(sSyncAcc)) {
			sSyncAccounts = sSyncAcc.split(";");
		}
		HashMap<String, String> syncedAccountsByType = new HashMap<String, String>();
		int i = 0;
		if (sSyncAccounts != null) {
			final int countAcc = sSyncAccounts.length;
			for (i = 0; i < countAcc; i++) {
				String sAcc = sSyncAccounts[i];
				String[] itAcc = sAcc.split(":");
				// Keyed by type; the stored name is kept only for matching system accounts further
				// down.
				syncedAccountsByType.put(itAcc[1], itAcc[0]);
			}
		}

		AuthenticatorDescription[] accountTypes = AccountManager.get(context)
				.getAuthenticatorTypes();
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		int simState = telMgr.getSimState();

		// The SIM row appears only when the SIM is ready; it and the phone row are disabled by
		// type alone, whatever name was stored with it.
		if (simState == TelephonyManager.SIM_STATE_READY) {
			AccountData data = new AccountData(getString(R.string.sim_card),
					null, getPackageManager(), getResources().getDrawable(
							android.R.drawable.sym_def_app_icon));
			data.setType("vnd.sec.contact.sim");
			if (syncedAccountsByType.containsKey("vnd.sec.contact.sim")) {
				data.setEnabled(false);
			}
			mAccounts.add(data);
		}

		AccountData data = new AccountData(getString(R.string.phone_card),
				null, getPackageManager(), getResources().getDrawable(
						android.R.drawable.sym_def_app_icon));
		data.setType("vnd.sec.contact.phone");
		if (syncedAccountsByType.containsKey("vnd.sec.contact.phone")) {
			data.setEnabled(false);
		}
		mAccounts.add(data);
		
		
		if (null != accounts) {
			for (i = 0; i < accounts.length; i++) {
				String systemAccountType = accounts[i].type;
				// The authenticator is looked up before the mercury/facebook filter, so any
				// account whose type has no registered authenticator throws here, including those
				// skipped just below.
				AuthenticatorDescription ad = getAuthenticatorDescription(
						systemAccountType, accountTypes);
				AccountData accountData = new AccountData(accounts[i].name, ad,
						getPackageManager(), getResources().getDrawable(
								android.R.drawable.sym_def_app_icon));

				// Ignoramos las cuentas de Norrario y de Facebook
				if (accounts[i].type.contains("mercury")
						|| (accounts[i].type.contains("facebook"))) {
					continue;
				}
				if (syncedAccountsByType.containsKey(accounts[i].type)) {
					String sValue = syncedAccountsByType.get(accounts[i].type);
					// A system account is disabled only when its name equals the single name kept
					// for its type; other accounts of that type stay selectable.
					if (sValue.equals(accountData.getName())) {
						accountData.setEnabled(false);
					}

				}
				mAccounts.add(accountData);
			}
		}
		
	}

	/**
	 * Linear search of the authenticator list by exact type string, returning the first match.
	 */
	private static AuthenticatorDescription getAuthenticatorDescription(
			String type, AuthenticatorDescription[] dictionary) {
		for (int i = 0; i < dictionary.length; i++) {
			if (dictionary[i].type.equals(type)) {
				return dictionary[i];
			}
		}
		// No match found
		throw new RuntimeException("Unable to find matching authenticator");
	}

	private void onClickAccept() {
		// ArrayAdapter uses the row position as the item id, so each checked id indexes mAdapter
		// directly.
		long[] ids = mListView.getCheckItemIds();
		

		// Both buttons are disabled so a second tap cannot start WellcomeActivity twice.
		mAcceptBtn.setEnabled(false);
		mCancelBtn.setEnabled(false);
		StringBuilder str = new StringBuilder();
		for (long id : ids) {
			AccountData it = (AccountData) mAdapter.getItem((int) id);
			// The built-in rows are recognised by their localized label and written as the fixed
			// names "Sim" and "Phone", so the stored string does not depend on the device
			// language.
			if (getString(R.string.sim_card).equals(it.getName())) {
				str.append("Sim");
			} else if (getString(R.string.phone_card).equals(it.getName())) {
				str.append("Phone");
			} else {
				str.append(it.getName());
			}
			str.append(":");
			str.append(it.getType());
			// Ids are distinct, so only the last entry gets no ";". Example: SIM and phone checked
			// gives "Sim:vnd.sec.contact.sim;Phone:vnd.sec.contact.phone"; nothing checked gives
			// an empty string.
			if (id != ids[ids.length - 1]) {
				str.append(";");
			}
		}

		Intent intent = new Intent(ImportAccount.this, WellcomeActivity.class);
		intent.putExtra("accounts", str.toString());
		intent.putExtra("sync", mOnlySync);
		
		startActivity(intent);
		finish();
	}

	private void onClickCancel() {
		// obtener el valor de forced. si es true, ir a tuto
		if (UserInfoManager.getForceImportContacts(this,
				UserInfoManager.retrieveUsernameFromPrefs(this))) {
			startActivity(new Intent(this, TutoActivity.class));
		}
		// The forced-import flag is cleared on every cancel, so the tutorial redirect fires only
		// once after the flag is set.
		UserInfoManager.setForceImportContacts(this, false,
				UserInfoManager.retrieveUsernameFromPrefs(this));
		// devolvemos un resultado distinto a ok para identificar que no se ha
		// ejecutado
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.import_account_cancel:
			onClickCancel();
			break;
		case R.id.import_account_accept:
			onClickAccept();
			break;
		}
	}

	/**
	 * Left empty: checking is handled by the ListView, and bindView reads the state back from it.
	 */
	@Override
	public void onItemClick(AdapterView<?> v, View row, int position, long id) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is reported unhandled without calling the superclass, so the default Back handling
		// is skipped and the user leaves through accept or cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);

	}

}
