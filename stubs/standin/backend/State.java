/*
 * Stand-in for the app's backend (a server that can't be had): the data it keeps. Written from
 * the app's callers (the DefaultHttpServer*Provider classes, NetworkUtilities and the screens that
 * read the answers). It starts from a seed file and lives in memory; writes change it, nothing is
 * written back to the seed.
 */
package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts with their greetings, voicemails and contacts, the system greetings, the sessions
 * (tokens) and the password recoveries in progress. Seed file (JSON, audio paths relative to it):
 *
 * <pre>
 * {"config": {...app/config_android.json...}, "pages": {"Activ_OK_Text.html": "<p>...</p>", ...},
 *  "system_greetings": [{"id","name","description","audio","catalog":false}],
 *  "accounts": [{"number":"06...","password","email","status":"active|not_provisioned|pending|<3-digit code>",
 *      "norrario_number","device_id","device_model",
 *      "settings":{"voicemail_status","voice_to_email","extended_absence_greeting","greetid"},
 *      "greetings":[{"id","name","description","audio","date"}],
 *      "voicemails":[{"id","caller","date":"yyyyMMddHHmmss","new":true,"urgent":false,"audio"}],
 *      "contacts":[{"id","device_id","first_name","middle_name","last_name","nickname",
 *                   "contact_items":[{"type":"3","value":"06..."}],"personal_greeting":"-1"}]}]}
 * </pre>
 *
 * Ids left out are given by the server.
 */
public class State {

	public static final String OK = "000";
	public static final String NOT_PROVISIONED = "002";
	public static final String PENDING = "004";

	static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	private static final SecureRandom RANDOM = new SecureRandom();

	JsonObject config;
	/** the operator's pages under /app/, by file name */
	Map<String, String> pages = new HashMap<String, String>();
	List<Greeting> systemGreetings = new ArrayList<Greeting>();
	List<Account> accounts = new ArrayList<Account>();

	/** token -> session */
	transient Map<String, Session> sessions = new HashMap<String, Session>();
	/** Device-Id of a login that got "not provisioned" -> its session, for activation */
	transient Map<String, Session> pendingByDevice = new HashMap<String, Session>();
	/** msisdn -> recovery in progress */
	transient Map<String, Recovery> recoveries = new HashMap<String, Recovery>();
	transient String lastRecoveryCode;
	transient long nextId = 100;

	public static class Account {
		public String number;
		public String password;
		public String email;
		public String status;
		public String norrarioNumber;
		public String deviceId;
		public String deviceModel;
		public Map<String, String> settings = new HashMap<String, String>();
		public List<Greeting> greetings = new ArrayList<Greeting>();
		public List<VoiceMail> voicemails = new ArrayList<VoiceMail>();
		public List<Contact> contacts = new ArrayList<Contact>();
		/** the user's own phones: id_active, phone_number, phone_label, phone_pin */
		public List<Map<String, String>> phones = new ArrayList<Map<String, String>>();
		/** the destinations of the web calls made */
		public transient List<String> calls = new ArrayList<String>();
		public transient String idAccount, idUser, idNumber, idAddressBook;

		/** the login error code of this account's status */
		public String statusCode() {
			if (status == null || "active".equals(status))
				return OK;
			if ("not_provisioned".equals(status))
				return NOT_PROVISIONED;
			if ("pending".equals(status))
				return PENDING;
			return status;
		}

		public String setting(String key, String def) {
			String value = settings.get(key);
			return value == null ? def : value;
		}
	}

	public static class Greeting {
		public String id;
		public String name;
		public String description;
		public String audio;
		public String date;
		public boolean catalog;
		public transient boolean system;
		public transient byte[] bytes;
	}

	public static class VoiceMail {
		public String id;
		public String caller;
		public String date;
		@SerializedName("new")
		public boolean unheard;
		public boolean urgent;
		public String audio;
		public transient byte[] bytes;
	}

	public static class Contact {
		public String id;
		public String deviceId;
		public String firstName, middleName, lastName, nickname;
		public List<Item> contactItems = new ArrayList<Item>();
		public String personalGreeting;
		public String personalForwardingCalls, personalForwardingSms;
		/** a picture file, relative to the seed */
		public String photo;
		public transient byte[] photoBytes;
		public transient boolean deleted, confirmed;
		public transient long modified;
	}

	public static class Item {
		public String type;
		public String value;

		public Item(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	public static class Session {
		public final String token;
		public final Account account;
		public boolean active;

		Session(String token, Account account, boolean active) {
			this.token = token;
			this.account = account;
			this.active = active;
		}
	}

	static class Recovery {
		String code, forgotToken, verifyToken;
		int requests;
	}

	/** Reads a seed file; audio paths in it are taken relative to its folder. */
	public static State load(Path seed) throws IOException {
		String json = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
		Path dir = seed.toAbsolutePath().getParent();
		return parse(json, dir);
	}

	public static State parse(String json, Path audioDir) throws IOException {
		State state = GSON.fromJson(json, State.class);
		state.init(audioDir);
		return state;
	}

	private void init(Path audioDir) throws IOException {
		sessions = new HashMap<String, Session>();
		pendingByDevice = new HashMap<String, Session>();
		recoveries = new HashMap<String, Recovery>();
		nextId = 100;
		if (systemGreetings == null)
			systemGreetings = new ArrayList<Greeting>();
		if (accounts == null)
			accounts = new ArrayList<Account>();
		if (pages == null)
			pages = new HashMap<String, String>();
		// given numeric ids stay; new ones are counted on from the highest
		for (Greeting g : systemGreetings)
			seen(g.id);
		for (Account a : accounts) {
			if (a.greetings == null)
				a.greetings = new ArrayList<Greeting>();
			if (a.voicemails == null)
				a.voicemails = new ArrayList<VoiceMail>();
			if (a.contacts == null)
				a.contacts = new ArrayList<Contact>();
			if (a.settings == null)
				a.settings = new HashMap<String, String>();
			if (a.phones == null)
				a.phones = new ArrayList<Map<String, String>>();
			a.calls = new ArrayList<String>();
			for (Greeting g : a.greetings)
				seen(g.id);
			for (VoiceMail v : a.voicemails)
				seen(v.id);
			for (Contact c : a.contacts)
				seen(c.id);
		}
		String now = format(System.currentTimeMillis());
		for (Greeting g : systemGreetings) {
			g.system = true;
			initGreeting(g, audioDir, now);
		}
		long time = System.currentTimeMillis();
		for (Account a : accounts) {
			a.idAccount = newId();
			a.idUser = newId();
			a.idNumber = newId();
			a.idAddressBook = newId();
			if (a.norrarioNumber == null)
				a.norrarioNumber = a.number;
			for (Greeting g : a.greetings)
				initGreeting(g, audioDir, now);
			for (VoiceMail v : a.voicemails) {
				if (v.id == null)
					v.id = newId();
				v.bytes = readAudio(audioDir, v.audio);
			}
			for (Contact c : a.contacts) {
				if (c.id == null)
					c.id = newId();
				if (c.contactItems == null)
					c.contactItems = new ArrayList<Item>();
				if (c.personalGreeting == null)
					c.personalGreeting = "-1";
				c.photoBytes = c.photo == null ? null : readAudio(audioDir, c.photo);
				c.modified = time;
			}
			if (a.settings.get("greetid") == null && !systemGreetings.isEmpty())
				a.settings.put("greetid", systemGreetings.get(0).id);
		}
	}

	private void initGreeting(Greeting g, Path audioDir, String now) throws IOException {
		if (g.id == null)
			g.id = newId();
		if (g.date == null)
			g.date = now;
		g.bytes = readAudio(audioDir, g.audio);
	}

	private static byte[] readAudio(Path dir, String file) throws IOException {
		if (file == null)
			return new byte[0];
		return Files.readAllBytes(dir.resolve(file));
	}

	private void seen(String id) {
		try {
			if (id != null && Long.parseLong(id) >= nextId)
				nextId = Long.parseLong(id) + 1;
		} catch (NumberFormatException e) {
			// not a number: it can't clash with the counted ids
		}
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	static String newToken() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String newCode() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	/** the date form of the REST calls, yyyyMMddHHmmss */
	static String format(long millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
	}

	/** millis of a yyyyMMddHHmmss date, or -1 when it isn't one */
	static long parseDate(String date) {
		if (date == null || date.length() != 14)
			return -1;
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	public Account account(String number) {
		for (Account a : accounts)
			if (a.number != null && a.number.equals(number))
				return a;
		return null;
	}

	Session newSession(Account a, boolean active) {
		Session s = new Session(newToken(), a, active);
		sessions.put(s.token, s);
		return s;
	}

	/** the greeting with this id among the system ones and the account's own, or null */
	Greeting greeting(Account a, String id) {
		for (Greeting g : systemGreetings)
			if (g.id.equals(id))
				return g;
		for (Greeting g : a.greetings)
			if (g.id.equals(id))
				return g;
		return null;
	}

	VoiceMail voiceMail(Account a, String id) {
		for (VoiceMail v : a.voicemails)
			if (v.id.equals(id))
				return v;
		return null;
	}

	/** a contact that isn't deleted, or null */
	Contact contact(Account a, String id) {
		for (Contact c : a.contacts)
			if (!c.deleted && c.id.equals(id))
				return c;
		return null;
	}

	/** a live contact whose phone holds this number, or null */
	Contact contactByNumber(Account a, String number) {
		String n = normalize(number);
		for (Contact c : a.contacts)
			if (!c.deleted)
				for (Item i : c.contactItems)
					if (!n.isEmpty() && n.equals(normalize(i.value)))
						return c;
		return null;
	}

	/** a number is on the platform when an active account has it */
	boolean onPlatform(String number) {
		String n = normalize(number);
		for (Account a : accounts)
			if (OK.equals(a.statusCode()) && !n.isEmpty() && n.equals(normalize(a.number)))
				return true;
		return false;
	}

	/** national form of a Dutch number: 0031..., +31... and 06... compare equal */
	static String normalize(String number) {
		if (number == null)
			return "";
		String d = number.replaceAll("[^0-9]", "");
		if (d.startsWith("0031"))
			d = "0" + d.substring(4);
		else if (d.startsWith("31") && d.length() == 11)
			d = "0" + d.substring(2);
		return d;
	}

	/** whole seconds of a WAV file, rounded up; 0 for other data */
	static int seconds(byte[] audio) {
		if (audio == null || audio.length < 44 || audio[0] != 'R' || audio[1] != 'I' || audio[2] != 'F'
				|| audio[3] != 'F')
			return 0;
		int byteRate = (audio[28] & 0xff) | (audio[29] & 0xff) << 8 | (audio[30] & 0xff) << 16
				| (audio[31] & 0xff) << 24;
		if (byteRate <= 0)
			return 0;
		return (int) Math.ceil((audio.length - 44) / (double) byteRate);
	}

	/** the code that would have gone out by SMS last */
	public String lastRecoveryCode() {
		return lastRecoveryCode;
	}

	public List<Account> accounts() {
		return accounts;
	}
}
