package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.content.Intent;

import com.norrario.mercury.R;
import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.MainTabFragment;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;
import standin.backend.State;

@RunWith(AppRunner.class)
public class OrphanContactsTest {

	static final String SEED = "{'system_greetings':[{'id':'1','name':'Standaard','description':'s','audio':'greeting-system.wav'}],"
			+ "'accounts':[{'number':'0612345678','password':'welkom123','status':'active',"
			+ "'greetings':[{'id':'10','name':'Kantoor','description':'k','audio':'greeting-personal.wav'}],"
			+ "'contacts':[{'first_name':'Anna','last_name':'Bos','contact_items':[{'type':'3','value':'0611111111'}]},"
			+ "{'first_name':'Bert','contact_items':[{'type':'1','value':'0201234567'}],'personal_greeting':'10'}]}]}";

	Backend backend;
	State.Account account;
	final Phone phone = new Phone().printing();

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(SEED.replace('\'', '"'), Paths.get("stubs/standin/audio"));
		account = backend.state().account("0612345678");
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void explore() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		android.content.Context c = Phone.app();
		com.norrario.framework.wsl.model.UserInfoManager.setUsernameInPrefs(c, account.number);
		com.norrario.framework.wsl.model.UserInfoManager.setPasswordInPrefs(c, account.password);
		com.norrario.framework.wsl.model.UserInfoManager.setIdInPrefs(c, account.idUser);
		com.norrario.framework.wsl.model.UserInfoManager.setRememberLogin(c, true);
		com.norrario.framework.wsl.model.UserInfoManager.setForceImportContacts(c, false, account.number);
		phone.start(new Intent(Phone.app(), MainTabFragment.class).setAction("com.norrario.framerowk.actions.silent_login"), -1);
		phone.settle(3000);
		Activity contacts = phone.tab(2);
		phone.settle(3000);
		System.out.println("CONTACTS: " + Phone.text(contacts));
		// search
		phone.tap(R.id.contacts_searchbar);
		System.out.println("TOP: " + Phone.text(phone.top()));
		phone.type(R.id.editTextSearch, "ber");
		phone.settle(500);
		android.widget.ListView f = phone.top().findViewById(R.id.listViewFiltered);
		System.out.println("FILTERED: " + Phone.text(f) + " count " + f.getCount());
		f.performItemClick(f.getChildAt(0), 0, 0);
		phone.settle(500);
		System.out.println("TOP: " + Phone.text(phone.top()));
		// edit
		org.robolectric.Shadows.shadowOf(phone.top()).clickMenuItem(1);
		phone.settle(500);
		System.out.println("EDIT: " + Phone.text(phone.top()));
		phone.type(R.id.contact_edit_lastname_edit, "Vos");
		((android.widget.CheckBox) phone.top().findViewById(R.id.contact_edit_inbox_check)).setChecked(true);
		phone.tap(R.id.contact_edit_save_button);
		phone.settle(2000);
		System.out.println("AFTER EDIT: " + phone.top() + Phone.text(phone.top()) + " fwd=" + account.contacts.get(1).personalForwardingCalls + " last=" + account.contacts.get(1).lastName);
		// contact greeting
		phone.tap(R.id.greeting_cell_config);
		phone.settle(500);
		android.widget.ListView g = phone.top().findViewById(R.id.greeting_list);
		g.performItemClick(g.getChildAt(0), 0, 0);
		phone.settle(1500);
		System.out.println("PLAYER: " + Phone.text(phone.top()));
		phone.tap(R.id.greeting_player_select);
		phone.settle(2000);
		System.out.println("TOP: " + phone.top() + Phone.text(phone.top()) + " grt=" + account.contacts.get(1).personalGreeting);
		phone.back();
		phone.settle(500);
		System.out.println("TOP: " + phone.top() + Phone.text(phone.top()));
		// new contact
		org.robolectric.Shadows.shadowOf(contacts).clickMenuItem(android.view.Menu.FIRST);
		phone.settle(500);
		System.out.println("NEW: " + phone.top() + Phone.text(phone.top()));
		phone.type(R.id.contact_edit_name_edit, "Carla");
		phone.type(R.id.contact_edit_phone_edit, "0633333333");
		phone.tap(R.id.contact_edit_save_button);
		phone.settle(2000);
		System.out.println("AFTER NEW: " + phone.top() + Phone.text(phone.top()) + " n=" + account.contacts.size());
		phone.back();
		phone.settle(1000);
		System.out.println("TOP: " + phone.top() + Phone.text(phone.top()));
		org.robolectric.Shadows.shadowOf(contacts).clickMenuItem(android.view.Menu.FIRST + 3);
		phone.settle(2000);
		System.out.println("AFTER DELALL: " + phone.top() + Phone.text(phone.top()));
		for (State.Contact x : account.contacts) System.out.println(x.firstName + " " + x.deleted);
	}
}
