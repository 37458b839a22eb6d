/*
 * Drives the login screen. onCreate binds the views and fills in the username; when remember-login
 * is set it also fills in the stored password. onResume fetches a server config that may prompt an
 * app update. Pressing send detaches the send button's listener, checks the username pattern and
 * runs the LoginRequest. Its callbacks hide the progress bar, reattach that listener, and then
 * either store the user's data or route the server status to a dialog, a toast or a follow-up
 * activity. The send listener works as the in-flight guard, and each shown request callback
 * restores it.
 */
package com.norrario.mercury.controllers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.Constants;
import com.norrario.framework.controllers.CredentialsController;
import com.norrario.framework.daos.provider.DefaultHttpServerConfigProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpLoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.utils.CacheUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.wsl.model.UserInfo;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.AndroidAccountManager;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import org.json.JSONObject;

/**
 * Activity that shows the login when the user is not logged in
 */
public class LoginController extends CredentialsController implements
        View.OnClickListener, NotifiedHttpLoginRequest {

    /**
     * Intent action that makes onCreate show the invalid-credentials dialog at once instead of
     * prefilling the stored password.
     */
    public static final String ACTION_LOGIN_FAIL = "action_login_fail";

    private EditText mTxtUsername;
    private EditText mTxtPwd;
    private TextView mTxtError;
    private TextView mTxtCheck;
    private View mProgressBar;
    private Button mBtnEnter;
    private Button mBtnForgot;
    private Button mBtnRegisterHi;
    private Button mBtnHelp;
    private CheckBox mChkRemember;

    /**
     * Created at the end of onCreate with this activity as listener, so login results come back
     * through the NotifiedHttpLoginRequest callbacks below.
     */
    private LoginRequest mRequest;
    private ImageButton mUsernameHelpBtn;
    /**
     * True when the launching intent carries a "from" extra; onSaveSuccess then opens
     * MainTabActivity itself instead of deferring to the base class.
     */
    private boolean mFromConfig;

    private TrackingProvider mTrackProvider;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Runs before any view setup; on a first login it removes the native Android account if
        // one is found.
        removeAccount();

        mBtnHelp = (Button) findViewById(R.id.loginLink3);
        mBtnHelp.setOnClickListener(this);
        
        mBtnEnter = (Button) findViewById(R.id.loginSendButton);
        mBtnEnter.setOnClickListener(this);
        
        mBtnForgot = (Button) findViewById(R.id.loginForgotButton);
        mBtnForgot.setOnClickListener(this);
        
        mBtnRegisterHi=(Button) findViewById(R.id.loginRegisterButton);
        mBtnRegisterHi.setOnClickListener(this);

        mTxtUsername = (EditText) findViewById(R.id.loginUserEdit);
        mTxtPwd = (EditText) findViewById(R.id.loginPassEdit);
        mTxtError = (TextView) findViewById(R.id.login_txt_fail);
        mTxtCheck = (TextView) findViewById(R.id.login_text_check);
        mChkRemember = (CheckBox) findViewById(R.id.login_chk_Remember);
        // The checkbox starts from the stored remember-login flag, which savePreferences and the
        // provisioning branches of onLoginError write back.
        mChkRemember.setChecked(UserInfoManager.getRememberLogin(this));
        
        mProgressBar = findViewById(R.id.login_progressBar);

        findViewById(R.id.username_help_btn).setOnClickListener(this);
        
        mTxtUsername.setText(UserInfoManager.retrieveUsernameFromPrefs(this));
        mTrackProvider = TrackingFactory.getProvider();
        String action = getIntent().getAction();
        // The failed-login action skips the password prefill and the "from" check, so mFromConfig
        // stays false on that path.
        if (ACTION_LOGIN_FAIL.equals(action)) {
            onInvalidCredentials();

        } else {
            mFromConfig = getIntent().hasExtra("from");
            if (mChkRemember.isChecked()) {
                // get the data of the user
                mTxtUsername.setText(UserInfoManager.retrieveUsernameFromPrefs(this));
                // The password is prefilled only when remember-login is on, matching
                // savePreferences, which stores it under the same condition.
                mTxtPwd.setText(UserInfoManager.retrievePasswordFromPrefs(this));
            }
            mTxtError.setVisibility(View.INVISIBLE);

        }

        mRequest = new LoginRequest(this, getApplicationContext());


        setFonts();
    }
    
    /**
     * Acts only when the first-login flag is set and an account is found. The removal is requested
     * without a callback, so its outcome is not checked here.
     */
    private void removeAccount() {
        boolean isFirstLogin = UserInfoManager.getFirstLogin(this);
        if(isFirstLogin) {
            AccountManager ac = AccountManager.get(this);
            Account acc = AndroidAccountManager.getNativeAccount(this);
            if(acc != null) {
                ac.removeAccount(acc, null, null);
            }
        }
    }
    
    /**
     * Shows an update dialog only when suggest_update is one/true and appstore_version is above
     * the installed versionCode: "42" against installed 40 shows it, while 40 does not. Any parse,
     * missing-key or package lookup exception is caught and printed, so a bad config just skips
     * the prompt.
     */
    private void onReceiveConfig(final BetterHttpResponse response) {
        try {
            String stringResp = new String(response.getResponseBodyAsBytes());
    
            JSONObject jsonObj = new JSONObject(stringResp);

            if(StringUtils.isOneOrTrue
                    (jsonObj.getString("suggest_update"))) {
                int config_version = Integer.parseInt
                        (jsonObj.getString("appstore_version"));
                
                // get installed version
                ComponentName comp = new ComponentName
                        (this, MainTabActivity.class);
                PackageInfo pinfo = getPackageManager()
                        .getPackageInfo(comp.getPackageName(), 0);
                int installedVersionString = pinfo.versionCode;
                
                if(config_version > installedVersionString) {
                    final String url = jsonObj
                            .getString("url_appstore");
                    final boolean forceUpdate = StringUtils.isOneOrTrue(
                            jsonObj.getString("force_update"));
                    
                    int updateTitle;
                    int updateMsg;
                    int updateOk;
                    int updateCancel;
                    
                    // force_update picks the forced text set and also makes the cancel button
                    // close the screen.
                    if(forceUpdate) {
                        updateTitle = R.string.force_update_title;
                        updateMsg =  R.string.force_update_msg;
                        updateOk =  R.string.force_update_ok;
                        updateCancel = R.string.force_update_cancel;
                    } else {
                        updateTitle = R.string.suggest_update_title;
                        updateMsg =  R.string.suggest_update_msg;
                        updateOk =  R.string.suggest_update_ok;
                        updateCancel = R.string.suggest_update_cancel;
                    }

                    // Not cancelable, so the user has to press one of the two buttons.
                    new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(updateTitle)
                        .setMessage(updateMsg)
                        
                        .setPositiveButton(updateOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                               // Opens url_appstore and closes the login screen, in both forced
                               // and suggested mode.
                               startActivity(new Intent(Intent.ACTION_VIEW, 
                                       Uri.parse(url)));
                               dialog.dismiss();
                               finish();
                            }
                        })
                        .setNegativeButton(updateCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                               dialog.dismiss();
                               
                               // A declined forced update ends the activity with result code 11. A
                               // declined suggestion only closes the dialog and leaves login
                               // usable.
                               if(forceUpdate) {
                                   LoginController.this.setResult(11);
                                   finish();
                               }
                            }
                        })                  
                        .show();

                }
             }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The config is fetched again on every resume, so the update dialog can appear each time
        // the screen returns. Only the success callback acts; the other outcomes are ignored.
        DefaultHttpServerConfigProvider.getConfigFile
                                      (new NotifiedHttpRequest() {

            @Override
            public void notifySuccess(final BetterHttpResponse data, final int tag) {
               onReceiveConfig(data);
            }

            @Override
            public void notifyNoConnection(final int tag) {
            }

            @Override
            public void notifyErrorConnecting(final Exception e, final int tag) {
            }

            @Override
            public void notifyError(final BetterHttpResponse data, final int tag) {
            }
        });
        
        mTrackProvider.onViewLogin();

    }

    private void setFonts() {
    }

    /**
     * Clears field error markers before each validation.
     */
    private void clearErrors() {
        mTxtUsername.setError(null);
        mTxtPwd.setError(null);
    }

    @Override
    protected boolean checkCredentials() {
        clearErrors();
        
        String userName = this.mTxtUsername.getText().toString();
        this.mTxtPwd.getText().toString();
        boolean bOk = false;
        
        if(userName.matches(Constants.USERNAME_PATTERN)) {
            bOk = true;
        }
        
        return bOk;
    }
    
    private void onClickLogin() {
        onClickLogin(mTxtUsername.getText().toString(), mTxtPwd.getText().toString());
    }
    
    /**
     * Shared by the send button and the recovery result. The given credentials are sent, but
     * validation reads the username field, which the recovery path fills in first.
     */
    private void onClickLogin(final String username, final String pwd) {

        // Detaching the listener blocks a second tap while a request runs; the failed-validation
        // branch below and the request callbacks reattach it.
        mBtnEnter.setOnClickListener(null);
        
        //Ocultamos el teclado
        InputMethodManager inputManager = 
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 

        // Needs a focused view here, whose window token is used to hide the keyboard.
        inputManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        mTxtError.setVisibility(View.INVISIBLE);
        
        mProgressBar.setVisibility(View.VISIBLE);
        
        boolean bOk = checkCredentials();

        // When validation fails no request is sent: the listener is restored, the progress bar is
        // hidden and the generic error text is shown.
        if (bOk) {
            mRequest.run(username, pwd);
        } else {
            mBtnEnter.setOnClickListener(this);
            mProgressBar.setVisibility(View.INVISIBLE);
            mTxtError.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Opens recovery with request code 1, only when the network is reachable; onActivityResult
     * watches for that code.
     */
    private void onClickForgot() {
        if (Utils.isNetworkReachable(this)) {
            Uri.parse("http://password-recovery.example");
            Intent intent = new Intent(this, RecoveryForgotActivity.class);
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg,
                    Toast.LENGTH_SHORT).show();

        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       
       // A recovery result of 200 brings username and password extras; they are put into the
       // fields and a login starts at once. Other codes, including request code 0 from register
       // and help, are ignored.
       if (requestCode == 1
               && resultCode == 200) {
           String username = data.getStringExtra("EXTRA_USERNAME");
           String pwd = data.getStringExtra("EXTRA_PASSWORD");

           mTxtUsername.setText(username);
           mTxtPwd.setText(pwd);

           onClickLogin(username, pwd);
       }
       
    }
    
    /**
     * Register opens with request code 0 and a bottom-to-top transition. When offline it only
     * shows a toast.
     */
    private void onClickRegisterHi() {
        if (Utils.isNetworkReachable(this)) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.sile_bottom_to_top,
                    R.anim.slide_top_to_bottom);
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg,
                    Toast.LENGTH_SHORT).show();

        }
    }
    
    /**
     * Clears MyApplication.LoginIsActive first. With a "from" extra it finishes and starts
     * MainTabActivity; otherwise the base class decides what follows.
     */
    @Override
    protected void onSaveSuccess() {

        MyApplication.LoginIsActive = false;
        // when the results are ok
        if (mFromConfig) {
            finish();
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
        } else {
            super.onSaveSuccess();
        }
    }
    
    @Override
    protected void onSaveFail() {
    }

    /**
     * Opens the help screen with request code 0 when the network is reachable; otherwise it shows
     * a toast.
     */
    private void onClickHelp() {
        if (Utils.isNetworkReachable(this)) {
            Intent intent = new Intent(this, LoginHelpActivity.class);
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.sile_bottom_to_top,
                    R.anim.slide_top_to_bottom);
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg,
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Same flow as onClickRegisterHi, reached through the btnReg id.
     */
    private void onClickRegister() {
        if (Utils.isNetworkReachable(this)) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.sile_bottom_to_top,
                    R.anim.slide_top_to_bottom);
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg,
                    Toast.LENGTH_SHORT).show();

        }
    }
    private void onClickUsernameHelp() {
        Toast.makeText(this, R.string.login_username_help, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(final View view) {

        // Dispatches by view id; unknown ids fall through to default and are ignored.
        switch (view.getId()) {
        case R.id.username_help_btn:
            onClickUsernameHelp();
            break;
        case R.id.loginSendButton:
            onClickLogin();
            break;
        case R.id.loginForgotButton:
            onClickForgot();
            break;
        case R.id.loginRegisterButton:
            onClickRegisterHi();
            break;
        case R.id.loginLink3:
            onClickHelp();
            break;
        case R.id.btnReg:
            onClickRegister();
            break;
        default:
            break;
        }

    }
    
    /**
     * Restores the send button and hides progress, stores the login data, then calls the base
     * onSave(true) and asks AndroidAccountManager to add a local account.
     */
    @Override
    public void onLoginSuccess(final LoginJSON obj) {

        mBtnEnter.setOnClickListener(this);
        mProgressBar.setVisibility(View.INVISIBLE);
        
        savePreferences(obj);
        onSave(true);

        AndroidAccountManager.addNewLocalAccountIfNecesary(this, "Voicemail", this);
        
    }
    
    /**
     * Creates the per-user cache keyed by the returned user id. It then stores the id, the typed
     * username, the password (only when remember is checked), the remember flag, the logged-in
     * status, and the device and voicemail details from the response. Username and password come
     * from the fields, not from obj.
     */
    private void savePreferences(LoginJSON obj) {
        CacheUtils.createUserCache(this, obj.getIdUser());

        UserInfoManager.setIdInPrefs(this,obj.getIdUser());
        UserInfoManager.setUsernameInPrefs(this, mTxtUsername.getText().toString());
        if (mChkRemember.isChecked()) {
            UserInfoManager.setPasswordInPrefs(this, mTxtPwd.getText().toString());
        }
        UserInfoManager.setRememberLogin(this, mChkRemember.isChecked());
        UserInfo.getSharedInstance().setUserActiveStatus(UserInfo.UserLoginStatus.UserIsLogged);
        UserInfoManager.setDeviceId(this, obj.getDeviceId());
        UserInfoManager.setDeviceModel(this, obj.getDeviceModel());
        UserInfoManager.setVoicemailStatus(this, obj.getVoicemailStatus());    
    }
    /**
     * Routes on the server status string, and a status with no branch only restores the send
     * button. Statuses "002", "004", "006" and "007" first store the username, the password if
     * remembered, and the remember flag, so the next screens and the next launch can prefill them.
     */
    @Override
    public void onLoginError(final LoginJSON loginModel, final String status) {
        mBtnEnter.setOnClickListener(this);
        if ("010".equals(status)) {
            onSimProcess();
        } else if ("011".equals(status)) {
            onUnableActivate();
        } else if ("001".equals(status)) {
            onInvalidCredentials();
        } else if ("009".equals(status)) {
            onBlockedCredentials();
        } else if ("009".equals(status)) {
            onOutOfDateVersion();
        } else if ("005".equals(status)) {
            onPrepaid();
        } else if ("003".equals(status)) {
            onConnectionError();
        } else if ("002".equals(status)) {
            UserInfoManager.setUsernameInPrefs(this, mTxtUsername.getText().toString());
            if (mChkRemember.isChecked()) {
                UserInfoManager.setPasswordInPrefs(this, mTxtPwd.getText().toString());
            }
            UserInfoManager.setRememberLogin(this, mChkRemember.isChecked());
            onNotProvisionet();
        } else if ("004".equals(status)) {
            UserInfoManager.setUsernameInPrefs(this, mTxtUsername.getText().toString());
            if (mChkRemember.isChecked()) {
                UserInfoManager.setPasswordInPrefs(this, mTxtPwd.getText().toString());
            }
            UserInfoManager.setRememberLogin(this, mChkRemember.isChecked());
            // "004" passes waiting=true and "006" passes waiting=false to onPendingProvisioning.
            onPendingProvisioning(true, status);
        } else if ("006".equals(status)) {
            UserInfoManager.setUsernameInPrefs(this, mTxtUsername.getText().toString());
            if (mChkRemember.isChecked()) {
                UserInfoManager.setPasswordInPrefs(this, mTxtPwd.getText().toString());
            }
            UserInfoManager.setRememberLogin(this, mChkRemember.isChecked());
            onPendingProvisioning(false, status);
        } else if ("007".equals(status)) {
            UserInfoManager.setUsernameInPrefs(this, mTxtUsername.getText().toString());
            if (mChkRemember.isChecked()) {
                UserInfoManager.setPasswordInPrefs(this, mTxtPwd.getText().toString());
            }
            UserInfoManager.setRememberLogin(this, mChkRemember.isChecked());
            onReplicationNotDone();
        } else if ("008".equals(status)) {
            onOneMonthLastActivation();
        }
    }
    
    /**
     * Hides progress and shows a short toast; the screen stays open for another try.
     */
    private void onUnableActivate() {
        mProgressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.login_unable_activation, Toast.LENGTH_SHORT).show();
    }
    private void onSimProcess() {
        mProgressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.login_sim_process, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Records the dialog in tracking, then shows a modal with title, text and accept strings.
     */
    private void onOneMonthLastActivation(){
        mTrackProvider.onViewErrorDialog("onOneMonthLastActivation");
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_last_one_month_activation_title,
                R.string.login_last_one_month_activation_text,
                R.string.login_last_one_month_activation_accept);
    }
    
    /**
     * Records the dialog and shows a modal built from the replication strings and the exit button.
     */
    private void onReplicationNotDone(){
        mTrackProvider.onViewErrorDialog("onReplicationNotDone");
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_replication_not_done_title,
                R.string.login_replication_not_done_message,
                R.string.exit_ok,
                false);
    }

    /**
     * Shows the prepaid strings in a modal and sends no tracking event.
     */
    private void onOutOfDateVersion(){
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_prepaid_title,
                R.string.login_prepaid_message,
                R.string.login_prepaid_accept,
                false);
    }

    
    /**
     * Records the dialog in tracking, then shows the prepaid modal.
     */
    private void onPrepaid() {
        mTrackProvider.onViewErrorDialog("onPrepaid");
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_prepaid_title,
                R.string.login_prepaid_message,
                R.string.login_prepaid_accept,
                false);
    }

    /**
     * When online it opens TermsActivity with the typed username and closes login. When offline it
     * only shows a toast and the screen stays.
     */
    private void onNotProvisionet() {
        mTrackProvider.onViewErrorDialog("onNotProvisionet");
        mProgressBar.setVisibility(View.INVISIBLE);
        if (Utils.isNetworkReachable(this)) {
            
            Intent intent = new Intent(this, TermsActivity.class);
            intent.putExtra("username", mTxtUsername.getText().toString());
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg,
                    Toast.LENGTH_SHORT).show();
    
        }
    }
    
    /**
     * Tracks under a name chosen by waiting, then opens ActivateControllerWeb with the waiting
     * flag and the raw status and finishes login.
     */
    private void onPendingProvisioning(boolean waiting, final String status) {
        if (!waiting) {
            mTrackProvider.onViewErrorDialog("onPendingProvisioningWaiting");
        } else {
            mTrackProvider.onViewErrorDialog("onPendingProvisioning");
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, ActivateControllerWeb.class);
        intent.putExtra("waiting_list",waiting);
        intent.putExtra("status", status);
        startActivity(intent);
        finish();
    }
    
    /**
     * Also called from onCreate for ACTION_LOGIN_FAIL, before mRequest is created; it only touches
     * views and mTrackProvider, which are ready by then.
     */
    @Override
    public void onInvalidCredentials() {
        mBtnEnter.setOnClickListener(this);
        mProgressBar.setVisibility(View.INVISIBLE);

        MyApplication.showModalError(this,
                R.string.login_invalidcredentials_title,
                R.string.login_invalidcredentials_message,
                R.string.login_invalidcredentials_accept,
                false);  
        mTrackProvider.onViewErrorDialog("onInvalidCredentials");
    }
    private void onBlockedCredentials() {
        mBtnEnter.setOnClickListener(this);
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_bloked_title,
                R.string.login_blocked_message,
                R.string.login_blocked_accept,
                false); 
        mTrackProvider.onViewErrorDialog("onInvalidBlockedCredentials");
    }

    /**
     * Same recovery as onConnectionError but with the timeout message, and no tracking event is
     * sent.
     */
    @Override
    public void onTimeOut() {
        mBtnEnter.setOnClickListener(this);
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_fails_title,
                R.string.login_timeout);        
    }

    @Override
    public void onConnectionError() {
        mBtnEnter.setOnClickListener(this);
        mTrackProvider.onViewErrorDialog("onConnectionError");
        mProgressBar.setVisibility(View.INVISIBLE);
        MyApplication.showModalError(this,
                R.string.login_fails_title,
                R.string.login_error_connection);
    }

    
    /**
     * Back finishes with result code 100 and is consumed; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        boolean handled = false;

        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:
            setResult(100);
            finish();
            handled = true;
            break;

        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

}
