package com.norrario.mercury;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.norrario.mercury.harness.AppRunner;

import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.harness.Phone;

/**
 * The start: the app from its launcher, as Android runs it, printing each screen it shows. With
 * -Dstart.login=NUMBER:PASSWORD it then logs in on the login screen, against the stand-in backend
 * that runs on this machine (README).
 */
@RunWith(AppRunner.class)
public class StartTest {

	@Test
	public void startReachesTheLoginScreen() {
		Phone phone = new Phone().printing();
		phone.launch();
		LoginController login = phone.waitFor(LoginController.class, 8000);
		assertTrue(Phone.text(login), login.findViewById(R.id.loginSendButton).isShown());

		String credentials = System.getProperty("start.login", "");
		if (credentials.contains(":")) {
			phone.type(R.id.loginUserEdit, credentials.substring(0, credentials.indexOf(':')));
			phone.type(R.id.loginPassEdit, credentials.substring(credentials.indexOf(':') + 1));
			phone.tap(R.id.loginSendButton);
			phone.run(20000, () -> phone.top() instanceof MainTabActivity || phone.top() instanceof NeedSyncActivity);
			phone.settle(3000);
		}
	}
}
