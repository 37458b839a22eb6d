package com.norrario.mercury;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.harness.Phone;

/** The start: the app from its launcher, as Android runs it, printing each screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReachesTheLoginScreen() {
		Phone phone = new Phone().printing();
		phone.launch();
		LoginController login = phone.waitFor(LoginController.class, 8000);
		assertTrue(Phone.text(login), login.findViewById(R.id.loginSendButton) != null);
	}
}
