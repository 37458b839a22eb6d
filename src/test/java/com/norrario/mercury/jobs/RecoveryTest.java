/*
 * Drives password recovery end to end against a Backend seeded with one active account, from the
 * login screen through the forgot, verify and restore screens and back to a login with the new
 * password. Each screen's validation errors are provoked first through refused, which waits for
 * the error dialog, checks its text and dismisses it; only then is valid input sent. The recovery
 * codes are taken from the Backend's state instead of being typed by hand. The last assertion
 * checks the password the account holds there.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.DialogInterface;

import com.norrario.mercury.R;
import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.RecoveryForgotActivity;
import com.norrario.mercury.controllers.RecoveryRestoreActivity;
import com.norrario.mercury.controllers.RecoveryVerifyActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;

/** Password recovery: from the login screen, with the code the stand-in "texts". */
@RunWith(AppRunner.class)
public class RecoveryTest {

	/**
	 * Started anew in setUp and stopped in tearDown, so the codes and the password change of one
	 * test never reach another.
	 */
	Backend backend;
	final Phone phone = new Phone().printing();

	@Before
	public void setUp() throws Exception {
		// Single quotes keep the JSON readable inside a Java literal; the replace on the next line
		// turns them into the double quotes JSON needs.
		String seed = "{'accounts':[{'number':'0612345678','password':'vergeten1','status':'active'}]}";
		backend = Backend.start(seed.replace('\'', '"'), Paths.get("stubs/standin/audio"));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Taps the send button and returns the message that shows. */
	String refused(int button, int message, Object... args) {
		// The dialog can appear only after the app has heard back, so this waits up to 5 s for any
		// dialog text before it reads it.
		phone.tap(button);
		phone.run(5000, () -> !Phone.dialogText().isEmpty());
		String shown = Phone.dialogText();
		// The shown text is the failure message, so a failing run prints what the app really said;
		// args fill the string's placeholders, as the rejected number does for the check-username
		// error.
		assertTrue(shown, shown.contains(Phone.app().getString(message, args)));
		// Dismissing the dialog leaves the form open for the next, valid input.
		phone.press(DialogInterface.BUTTON_POSITIVE);
		return shown;
	}

	@Test
	public void forgotVerifyRestoreThenLoggedInWithTheNewPassword() {
		phone.launch();
		phone.waitFor(LoginController.class, 8000);
		phone.tap(R.id.loginForgotButton);
		phone.waitFor(RecoveryForgotActivity.class, 3000);
		refused(R.id.loginSendButton, R.string._recoveryEmptyUsernameError);
		phone.type(R.id.loginUserEdit, "0712345678");
		refused(R.id.loginSendButton, R.string._recoveryCheckUsernameError, "0712345678");
		phone.type(R.id.loginUserEdit, "0612345678");
		phone.tap(R.id.loginSendButton);

		phone.waitFor(RecoveryVerifyActivity.class, 5000);
		String first = backend.state().lastRecoveryCode();
		// Resend makes the Backend issue a new code; the wait ends once lastRecoveryCode differs
		// from the first one, and that older code must then be refused.
		phone.tap(R.id.reSendButton);
		phone.run(5000, () -> !first.equals(backend.state().lastRecoveryCode()));
		assertNotEquals(first, backend.state().lastRecoveryCode());
		phone.type(R.id.codeEdit, first);
		refused(R.id.sendButton, R.string._verifyInvalidCode);
		phone.type(R.id.codeEdit, backend.state().lastRecoveryCode());
		phone.tap(R.id.sendButton);

		phone.waitFor(RecoveryRestoreActivity.class, 5000);
		// A short password and then two different repeats trip the restore screen's two checks
		// before the valid pair is sent.
		phone.type(R.id.passwordEdit, "kort1");
		phone.type(R.id.repeatPasswordEdit, "kort1");
		refused(R.id.sendButton, R.string._restoreAlertNotValid);
		phone.type(R.id.passwordEdit, "nieuwwachtwoord2");
		phone.type(R.id.repeatPasswordEdit, "nieuwwachtwoord3");
		refused(R.id.sendButton, R.string._restoreAlertDontMatch);
		phone.type(R.id.repeatPasswordEdit, "nieuwwachtwoord2");
		phone.tap(R.id.sendButton);

		// back on the login screen, which logs in with the new password
		phone.waitFor(NeedSyncActivity.class, 15000);
		phone.tap(R.id.need_sync_cancel);
		phone.waitFor(MainTabActivity.class, 5000);
		// The check is made at the Backend rather than on screen: after the restore, the account
		// must hold the new password.
		assertEquals("nieuwwachtwoord2", backend.state().account("0612345678").password);
	}
}
