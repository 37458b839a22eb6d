/*
 * Shows a bundled HTML page that compares the device name stored for the user with the current
 * device, and asks whether to import contacts. onCreate reads the stored device model from the
 * cached user info and fills the two placeholders of the template with it and the current
 * manufacturer and model. The filled page is then shown in a WebView. OK opens SyncActivity marked
 * as coming from main. Cancel turns off forced contact import and resets the last contact sync
 * time for the stored user.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dispositivo nuevo
 */
public class NewDeviceActivity extends Activity implements View.OnClickListener{
	@InjectView(R.id.text1)
	private WebView mWebView;
	@InjectView(R.id.new_device_cancel)
	private View mCancelBtn;
	@InjectView(R.id.new_device_ok)
	private View mOkBtn;
	@InjectView(R.id.backButton)
	private View mBackBtn;
	
	private CachedUserProvider mCachedUserProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_device);
		Injector.get(this).inject();

		mBackBtn.setVisibility(View.GONE);
		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		
		mCachedUserProvider = (CachedUserProvider)UserFactory.getFactory(Provider.HTTP_CACHED);
		// The cache is loaded before user info is read. If the info is missing or reading
		// "device_model" throws, devicename stays empty and {0} is replaced with nothing.
		mCachedUserProvider.loadCache();
		String devicename = "";
		if(mCachedUserProvider.getUserInfo()!=null)
			try {
				devicename=mCachedUserProvider.getUserInfo().getString("device_model");
			} catch (Exception e1) {
				//nothing
			}
		// Any IOException while opening or reading the asset is swallowed, leaving the WebView
		// empty; the title is still set afterwards.
		try {
			InputStream file = getResources().getAssets().open("new_device.html");
			try {
				ByteArrayOutputStream entityBytes = new ByteArrayOutputStream();
				int bytesReadCount;
				byte[] buffer = new byte[1024];

				// Copies the whole asset into memory in 1024-byte chunks; read returns -1 at end
				// of stream, which stops the loop.
				while ((bytesReadCount = file.read(buffer)) > 0) {
					entityBytes.write(buffer, 0, bytesReadCount);
				}
				// Converts the bytes with the platform default charset before the placeholders are
				// replaced.
				String entityString = entityBytes.toString();
				entityString = entityString.replace("{0}", devicename);
				entityString = entityString.replace("{1}", Build.MANUFACTURER+" - "+Build.MODEL);
				mWebView.loadData(entityString, "text/html", "");
			} finally {
				file.close();
			}
		} catch (IOException ex) {
		}

		setTitle();
	}
	
	private void setTitle() {
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(R.string.new_device_header);
	}
	
	/**
	 * Pulsa en el boton cancel
	 */
	private void onClickCancel() {
		//Desactivamos la caracteristica, seguro que no quiere importar su agenda
        UserInfoManager.setForceImportContacts(this, false, UserInfoManager.retrieveUsernameFromPrefs(this));
        // The stored username is read separately for each setting, so both changes apply to the
        // same user only if preferences do not change in between.
        UserInfoManager.setLastSyncUserContacts(this,UserInfoManager.retrieveUsernameFromPrefs(this),0L);
        finish();
	}
	
	/**
	 * Pulsa en el boton ok
	 */
	private void onClickOk() {
		Intent intent = new Intent(this, SyncActivity.class);
		// Unlike NeedSyncActivity, "from_main" is always true here and no waiting-list flag is
		// passed on.
		intent.putExtra("from_main", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.new_device_cancel:
			onClickCancel();
			break;
		case R.id.new_device_ok:
			onClickOk();
			break;
		}
	}
	
}
