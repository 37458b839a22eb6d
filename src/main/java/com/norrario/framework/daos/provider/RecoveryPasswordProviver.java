package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface RecoveryPasswordProviver {

	/**
	 * Recovery password with userName and email
	 */
	void doRecoveryPassword(String userName, String email, NotifiedHttpRequest delegate);

	/**
	 * Recovery password verify
	 */
	void doVerify(String email, String userId, String code, String password, NotifiedHttpRequest delegate);

	/**
	 * Recovery password restore
	 */
	void doRestore(String userId, String code, String newPass, String passConfirm, NotifiedHttpRequest delegate);

}
