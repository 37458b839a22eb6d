package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface LoginProvider {

	/**
	 * Do Login with the provided user and pass and device ID
	 */
	void doLoginWithUserAndPass(String user, String password, String deviceID,
			NotifiedHttpRequest delegate);

	/**
	 * Activate the user
	 */
	void doActivate(NotifiedHttpRequest delegate);

	/**
	 * Deactivate the user
	 */
	void doDeativate(NotifiedHttpRequest delegate);

	/**
	 * Invalidate the user session
	 */
	void doLogout(NotifiedHttpRequest delegate);

	/**
	 * Invalidate the operator user session
	 */
	void doKpnLogout(NotifiedHttpRequest delegate);

}
