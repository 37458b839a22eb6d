/*
 * Deprecated LoginProvider in which each operation has an empty body, so no login, activation or
 * logout request is sent. The delegate passed in is never called back.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

@Deprecated
public class URLConnectionLoginProvider implements LoginProvider {


	@Override
	public void doLoginWithUserAndPass(String usrKPN, String passKPN,
			String bioToken, NotifiedHttpRequest delegate) {

	}

	@Override
	public void doActivate(NotifiedHttpRequest delegate) {

	}

	@Override
	public void doDeativate(NotifiedHttpRequest delegate) {

	}

	@Override
	public void doLogout(NotifiedHttpRequest delegate) {

	}

	@Override
	public void doKpnLogout(NotifiedHttpRequest delegate) {

	}

}
