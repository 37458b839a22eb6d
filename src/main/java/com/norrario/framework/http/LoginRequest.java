/*
 * Drives a login through the HTTP-server LoginProvider and turns the provider's replies into
 * NotifiedHttpLoginRequest or ProvisioningRequest callbacks. run and activate start the provider
 * with this object as its NotifiedHttpRequest. The callbacks then branch on the request id: id 5
 * goes to the provisioning listener, id 1 parses the login reply, and id 60 reports the model
 * saved by an earlier id-1 reply. On a valid login, the token from DefaultHttpServerLoginProvider
 * is copied into both clients' default headers, so later requests built from those defaults carry
 * it.
 */
package com.norrario.framework.http;

import android.content.Context;
import android.util.Log;

import com.norrario.device.DeviceHelper;
import com.norrario.framework.daos.LoginFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.daos.provider.LoginProvider;
import com.norrario.framework.model.LoginJSON;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequestBase;
import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class LoginRequest implements NotifiedHttpRequest {
	private static final String TAG = "LoginRequest";
	private NotifiedHttpLoginRequest mListener;
	/**
	 * Set from an id-1 reply and reused when an id-60 reply succeeds; null until then.
	 */
	private LoginJSON mLoginModelSaved = null;

	private Context mContext;
	private LoginProvider mLoginProvider;

	/**
	 * Set by activate; id-5 callbacks use it without a null check, so activate must come first.
	 */
	private ProvisioningRequest mProvisioningListener; 

	public LoginRequest(NotifiedHttpLoginRequest listener, Context ctx) {
		mListener = listener;
		mContext = ctx;
		mLoginProvider = LoginFactory.getFactory(Provider.HTTPSERVER_CON, ctx);
	}

	public void AddressBookRequest() {
		BetterHttp.setDefaultHeader("token",DefaultHttpServerLoginProvider.getToken());
		NorrarioBetterHttp.setDefaultHeader("token",DefaultHttpServerLoginProvider.getToken());
	}

	public void run(String username, String pwd) {
		mLoginProvider.doLoginWithUserAndPass(username, pwd, new DeviceHelper(mContext).getUUID(), this);
	}

	public void activate(ProvisioningRequest provisioningListener) {
		mProvisioningListener = provisioningListener;
		mLoginProvider.doActivate(this);
	}

	private void doLoginSuccess(LoginJSON obj) {
		if (mListener != null) {
			mListener.onLoginSuccess(obj);
		}
	}

	private void doInvalidCredentials() {
		if (mListener != null) {
			mListener.onInvalidCredentials();
		}
	}

	private void doBlockedTemporally() {
		if (mListener != null) {
			// No model exists for this case, so null is passed together with STATUS_BLOCKED.
			mListener.onLoginError(null, LoginJSON.STATUS_BLOCKED);
		}
	}

	private void doLoginError(LoginJSON obj, String statusError) {
		if (mListener != null) {
			mListener.onLoginError(obj, statusError);
		}
	}

	private void doTimeOut() {
		if (mListener != null) {
			mListener.onTimeOut();
		}
	}

	private void doConnectionError() {
		if (mListener != null) {
			mListener.onConnectionError();
		}
	}

	public void notifySuccess(BetterHttpResponse data, int tag) {
		if (tag == 1) {
			if (data != null) {
				switch (data.getStatusCode()) {
				case HttpStatus.SC_OK:
					try {
						LoginJSON loginModel = null;
						try {
							System.out.println(data.getResponseBodyAsString());
							loginModel = new LoginJSON(data.getResponseBodyAsString());
						} catch (IOException e) {
							doInvalidCredentials();
							break;
						}

						try {
							System.out.println(data.getResponseBodyAsString());
							mLoginModelSaved = loginModel;
						} catch (IOException e) {
						}

						// An invalid model ends in onLoginError with its own status; an exception
						// anywhere in this block, for example while parsing the body, ends in
						// onInvalidCredentials instead.
						if (loginModel != null && loginModel.isValidLogin()) {
							AddressBookRequest();
							doLoginSuccess(mLoginModelSaved);
						} else {
							doLoginError(loginModel, loginModel.getStatusError());
						}
					} catch (Exception e) {
						doInvalidCredentials();
					}
					break;
				// A 302 is only logged, and the listener gets no callback.
				case HttpStatus.SC_MOVED_TEMPORARILY:
					Log.e(TAG, "302!!!!!!!!!!!");
					try {
						System.out.println(data.getResponseBodyAsString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			} else {
				doInvalidCredentials();
			}
		} else if (tag == 60) {
			if (data != null && data.getStatusCode() == HttpStatus.SC_OK) {
				doLoginSuccess(mLoginModelSaved);
			} else {
				doInvalidCredentials();
			}
		} else if (tag == 5) {
			try {
				String json = data.getResponseBodyAsString();
				JSONObject parser = new JSONObject(json);
				String status = parser.getString("status");
				// Status "000" passes the whole body to onSuccess, and any other status string is
				// passed on as the error code; a parse failure or a missing status gives "003".
				if ("000".equals(status)) {
					mProvisioningListener.onSuccess(json);
				} else {
					mProvisioningListener.onError(status);
				}
			} catch (Exception e) {
				mProvisioningListener.onError("003");
			}
		}
	}

	public void notifyError(BetterHttpResponse data, int tag) {
		if (tag != 5) {
			// A 401 means invalid credentials for every id other than 5.
			if (data.getStatusCode() == 401) {
				doInvalidCredentials();
			} else if (tag == 1) {
				try {
					System.out.println(data.getResponseBodyAsString());
					BetterHttpRequestBase.MyRedirect handler = null;
					URI redirectUrl = null;
					// Id-1 errors are classified from the last redirect the client followed. A
					// query containing "failed" means invalid credentials, and any other query
					// means a temporary block. Any failure in this lookup, including no recorded
					// redirect, falls back to invalid credentials.
					if (NorrarioBetterHttp.getHttpClient().getRedirectHandler() != null) {
						handler = (BetterHttpRequestBase.MyRedirect) NorrarioBetterHttp.getHttpClient().getRedirectHandler();
						redirectUrl = handler.lastRedirectedUri;
					}
					if (redirectUrl.getRawQuery().contains("failed")) {
						doInvalidCredentials();
					} else {
						doBlockedTemporally();
					}
				} catch (Exception e) {
					doInvalidCredentials();
				}
			} else {
				doConnectionError();
			}
		} else {
			mProvisioningListener.onProvisioningConnectionError();
		}
	}

	public void notifyNoConnection(int tag) {
		if (tag != 5) {
			doConnectionError();
		} else {
			mProvisioningListener.onProvisioningConnectionError();
		}
	}

	public void notifyErrorConnecting(Exception e, int tag) {
		if (tag != 5) {
			// Only a SocketTimeoutException cause counts as a timeout; any other connect failure
			// is reported as a connection error.
			if (e.getCause() instanceof SocketTimeoutException) {
				doTimeOut();
			} else {
				doConnectionError();
			}
		} else {
			mProvisioningListener.onProvisioningConnectionError();
		}
	}
}
