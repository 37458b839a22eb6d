/*
 * Shows the terms page in a WebView with two buttons: one opens a help screen and the other
 * activates the account. Activation checks the network, shows a blocking progress dialog and sends
 * LoginRequest.activate. On success it saves the returned credentials to preferences and opens
 * NeedSyncActivity with the JSON. Status codes 001, 006 and 007 open NeedSyncActivity on the
 * waiting list, and other failures show a toast or a modal error. Each callback path dismisses the
 * progress dialog through onActivating(false).
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.ProvisioningRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

import org.json.JSONException;

public class TermsActivity extends Activity implements View.OnClickListener {

    private WebView mWebView;
    private Button mInfoBtn;
    private Button mActivateBtn;
    private ProgressBar mProgress;
    /**
     * Replaced in onCreate by the "username" extra, which is null if the extra is absent. It is
     * saved to preferences on successful activation.
     */
    private String mUsername = "";
    private TrackingProvider mTrackProvider;
    /**
     * The one progress dialog shown during activation; onActivating creates or dismisses it.
     */
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        findViewById(R.id.backButton).setVisibility(View.GONE);
        findViewById(R.id.backDivider).setVisibility(View.GONE);
        
        mUsername = getIntent().getStringExtra("username");
        mProgress = (ProgressBar) findViewById(R.id.terms_progressBar);
        mWebView = (WebView) findViewById(R.id.terms_body);
        // Shows the progress bar while a page loads and hides it when loading finishes; a
        // certificate error cancels the load.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages with invalid certificates
                handler.cancel();
            }
        });
        mWebView.loadUrl("https://terms.example/app/Terms_&_Conditions_Text.html");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mInfoBtn = (Button) findViewById(R.id.terms_info_btn);
        mInfoBtn.setOnClickListener(this);

        mActivateBtn = (Button) findViewById(R.id.terms_activate_btn);
        mActivateBtn.setOnClickListener(this);

        // Records that the terms were viewed.
        mTrackProvider = TrackingFactory.getProvider();
        mTrackProvider.onViewTerms();
        setTitle();
    }

    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.headerText);
        title.setText(R.string.terms_title);
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog when activating is true and none is
     * showing. In every other case it dismisses any existing dialog.
     */
    private void onActivating(boolean activating) {
        if (activating && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
            mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.saving), true, false);
        } else if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void onClickMoreInfo() {

        // Without a network it only shows a toast and stays here.
        if (Utils.isNetworkReachable(TermsActivity.this)) {
            final Intent intent = new Intent(this, LoginHelpActivity.class);
            startActivityForResult(intent, 0);
            // Replaces the default transition with the given slide animations.
            overridePendingTransition(R.anim.sile_bottom_to_top, R.anim.slide_top_to_bottom);
        } else {
            Toast.makeText(TermsActivity.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
        }

    }

    private void onClickActivate() {
        if (Utils.isNetworkReachable(TermsActivity.this)) {

            // The non-cancelable dialog stays up until one of the callbacks below dismisses it.
            onActivating(true);

            LoginRequest mRequest = new LoginRequest(null, getApplicationContext());
            mRequest.activate(new ProvisioningRequest() {

                @Override
                public void onProvisioningTimeOut() {
                    TermsActivity.this.onTimeOut();
                }

                @Override
                public void onSuccess(String json) {

                    onActivating(false);

                    // The intent is built before parsing but started only after every preference
                    // is written.
                    final Intent intent = new Intent(TermsActivity.this, NeedSyncActivity.class);
                    intent.putExtra("waiting_list", false);
                    intent.putExtra("json", json);
                    // On a JSONException an error is shown and the activity stays on the terms
                    // without navigating; prefs after the failing setter stay unwritten.
                    try {
                        final LoginJSON loginJ = new LoginJSON(json);
                        UserInfoManager.setIdInPrefs(TermsActivity.this, loginJ.getIdUser());
                        UserInfoManager.setToken(loginJ.getAuthToken(), TermsActivity.this);
                        UserInfoManager.setNorraRioNumber(loginJ.getNorraRioNumber(), TermsActivity.this);
                        // The username comes from the launching intent, not from the JSON
                        // response.
                        UserInfoManager.setUsernameInPrefs(TermsActivity.this, mUsername);
						UserInfoManager.setIdNorrarioNumber(loginJ.getIdNorraRioNumber(), TermsActivity.this);
						UserInfoManager.setIdAccount(loginJ.getIdAccount(), TermsActivity.this);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TermsActivity.this.onConnectionError();
                        return;
                    }
                    startActivity(intent);
                    finish();

                }

                @Override
                public void onError(String status) {
                    onActivating(false);
                    // Codes 005, 002 and 003 all show the same toast and leave the user on the
                    // terms.
                    if ("005".equals(status)) {
                        Toast.makeText(TermsActivity.this, R.string.conection_error, Toast.LENGTH_SHORT).show();
                    } else if ("002".equals(status)) {
                        Toast.makeText(TermsActivity.this, R.string.conection_error, Toast.LENGTH_SHORT).show();
                    } else if ("003".equals(status)) {
                        Toast.makeText(TermsActivity.this, R.string.conection_error, Toast.LENGTH_SHORT).show();
                    } else if ("001".equals(status) || "006".equals(status) || "007".equals(status)) {
                        onActivating(false);
                        final Intent intent = new Intent(TermsActivity.this, NeedSyncActivity.class);
                        intent.putExtra("waiting_list", true);
                        startActivity(intent);
                        finish();

                    }

                }

                @Override
                public void onProvisioningConnectionError() {
                    TermsActivity.this.onConnectionError();

                }
            });

        } else {
            Toast.makeText(TermsActivity.this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onInvalidCredentials() {
        onActivating(false);
        MyApplication.showModalError(this, R.string.login_invalidcredentials_title, R.string.login_invalidcredentials_message);
    }

    /**
     * Dismisses the progress dialog first, then shows a modal timeout error.
     */
    public void onTimeOut() {
        onActivating(false);
        MyApplication.showModalError(this, R.string.login_fails_title, R.string.login_timeout);
    }

    /**
     * Reached from a connection-error callback or a JSON parse failure; dismisses the dialog, then
     * shows a modal error.
     */
    public void onConnectionError() {
        onActivating(false);
        MyApplication.showModalError(this, R.string.login_fails_title, R.string.login_error_connection);
    }

    /**
     * Routes the two buttons to their handlers; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms_info_btn:
                onClickMoreInfo();
                break;

            case R.id.terms_activate_btn:
                onClickActivate();
                break;
        }
    }

}
