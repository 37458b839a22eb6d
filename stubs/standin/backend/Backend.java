/*
 * Stand-in for the app's backend (a server that can't be had): a small working replacement,
 * written from the app's callers (the DefaultHttpServer*Provider classes in
 * com.norrario.framework.daos.provider, NetworkUtilities, and the screens and models that read the
 * answers). It serves over HTTPS on 127.0.0.1:443, for every host name the app calls, the
 * endpoints the app uses, answering from its State and the request. A wrong or missing token gets
 * 401. What a real backend would text (the recovery code) goes to its log.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.backend.State.Account;
import standin.backend.State.Contact;
import standin.backend.State.Greeting;
import standin.backend.State.Item;
import standin.backend.State.Recovery;
import standin.backend.State.Session;
import standin.backend.State.VoiceMail;

/**
 * The server. Tests use {@link #start(Path)} or {@link #start(String, Path)}, then {@link #stop()};
 * {@link #state()} gives the data, e.g. the last recovery code.
 */
public class Backend implements HttpHandler {

	/** the key store holding the certificate for all the app's host names (made once with keytool, see Main) */
	public static final String KEYSTORE = System.getProperty("standin.keystore", "stubs/standin/keystore.p12");
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String COOKIE = "standin_session";
	private static final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d).{8,32}$";

	private final State mState;
	private final HttpsServer mServer;
	private final ExecutorService mExecutor;

	private Backend(State state) throws IOException {
		mState = state;
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mServer.createContext("/", this);
		mExecutor = Executors.newFixedThreadPool(8);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Starts serving the seed file's data. */
	public static Backend start(Path seed) throws IOException {
		return new Backend(State.load(seed));
	}

	/** Starts serving a seed given as text; audio paths in it are taken relative to audioDir. */
	public static Backend start(String seedJson, Path audioDir) throws IOException {
		return new Backend(State.parse(seedJson, audioDir));
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public State state() {
		return mState;
	}

	private static SSLContext sslContext() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(KEYSTORE);
			try {
				ks.load(in, PASSWORD);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("key store " + KEYSTORE + ": " + e, e);
		}
	}

	static void log(String line) {
		System.out.println("[stand-in backend] " + line);
	}

	// ------------------------------------------------------------------ request and reply

	/** one request: method, path segments, query, headers and body */
	static class Req {
		final String method;
		final List<String> segs;
		final Map<String, String> query = new HashMap<String, String>();
		final HttpExchange ex;
		final String bodyText;
		JsonObject json;
		Map<String, String> form = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String path = ex.getRequestURI().getRawPath();
			// empty segments count: ".../act/" (delete all) and ".../adb//con/" differ from their short forms
			segs = new ArrayList<String>(Arrays.asList(path.substring(1).split("/", -1)));
			for (int i = 0; i < segs.size(); i++)
				segs.set(i, URLDecoder.decode(segs.get(i), "UTF-8"));
			parsePairs(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, query);

			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			byte[] body = out.toByteArray();
			String type = header("Content-Type");
			Charset cs = StandardCharsets.ISO_8859_1;
			if (type != null && type.toLowerCase().contains("charset=utf-8"))
				cs = StandardCharsets.UTF_8;
			// the kind of body is told by its content: the greeting upload is JSON sent as text/plain
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				bodyText = text;
				json = JsonParser.parseString(text).getAsJsonObject();
			} else {
				bodyText = new String(body, cs);
				parsePairs(bodyText, cs, form);
			}
		}

		private static void parsePairs(String s, Charset cs, Map<String, String> into)
				throws IOException {
			if (s == null || s.isEmpty())
				return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, cs.name()), URLDecoder.decode(v, cs.name()));
			}
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** a body field (form or JSON) or, failing that, a query parameter */
		String param(String name) {
			if (json != null && json.has(name)) {
				JsonElement e = json.get(name);
				return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
			if (form.containsKey(name))
				return form.get(name);
			return query.get(name);
		}

		JsonArray array(String name) {
			if (json != null && json.has(name) && json.get(name).isJsonArray())
				return json.getAsJsonArray(name);
			return new JsonArray();
		}

		boolean is(String m) {
			return method.equals(m);
		}

		/** the path segments from index from on */
		List<String> rest(int from) {
			return segs.subList(Math.min(from, segs.size()), segs.size());
		}
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply error(int status, String why) {
		JsonObject o = new JsonObject();
		o.addProperty("error", why);
		return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply code(String code) {
		JsonObject o = new JsonObject();
		o.addProperty("error_code", code);
		return json(o);
	}

	static Reply status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return json(o);
	}

	static Reply one(JsonObject o) {
		JsonArray a = new JsonArray();
		a.add(o);
		return json(a);
	}

	static Reply audio(byte[] bytes) {
		boolean wav = bytes.length > 4 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F';
		return new Reply(200, wav ? "audio/x-wav" : "application/octet-stream", bytes);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		String what = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			Req req = new Req(ex);
			synchronized (mState) {
				reply = route(req);
			}
		} catch (Exception e) {
			reply = error(400, String.valueOf(e));
		}
		log(what + " -> " + reply.status);
		if (reply.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	// ------------------------------------------------------------------ routes

	Reply route(Req r) {
		List<String> s = r.segs;
		if (s.size() == 2 && s.get(0).equals("app") && s.get(1).equals("config_android.json") && r.is("GET"))
			return json(mState.config != null ? mState.config : defaultConfig());
		if (s.size() == 2 && s.get(0).equals("app") && r.is("GET"))
			return page(s.get(1));
		if (s.size() == 3 && s.get(0).equals("asapi") && s.get(1).equals("srv"))
			return service(r, s.get(2));
		if (s.size() >= 7 && (s.get(0).equals("asapi") || s.get(0).equals("async")) && s.get(1).equals("acc")
				&& s.get(3).equals("usr") && s.get(5).equals("fyn")) {
			boolean async = s.get(0).equals("async");
			Session session = session(r, async);
			if (session == null)
				return error(401, "token");
			Account a = session.account;
			if (!a.idAccount.equals(s.get(2)) || !a.idUser.equals(s.get(4)) || !a.idNumber.equals(s.get(6)))
				return error(401, "token does not belong to this account");
			List<String> rest = r.rest(7);
			if (async && rest.size() == 1 && rest.get(0).equals("confirm") && r.is("POST"))
				return confirm(r, a);
			if (async)
				return rest.isEmpty() && r.is("POST") ? syncUpload(r, a) : error(404, "no such call");
			return account(r, session, a, rest);
		}
		return error(404, "no such call");
	}

	/** an operator page (activation, unsubscribe texts) from the seed's pages */
	private Reply page(String name) {
		String html = mState.pages.get(name);
		if (html == null)
			return error(404, "no such page");
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject defaultConfig() {
		JsonObject o = new JsonObject();
		o.addProperty("suggest_update", "0");
		return o;
	}

	/** the session of the request's token (header, or body field on /async), when active */
	private Session session(Req r, boolean async) {
		String token = r.header("token");
		if ((token == null || token.isEmpty()) && async)
			token = r.param("token");
		if (token == null)
			return null;
		Session s = mState.sessions.get(token);
		if (s == null || !s.active || !State.OK.equals(s.account.statusCode()))
			return null;
		return s;
	}

	private Reply service(Req r, String call) {
		if (call.equals("login") && r.is("POST"))
			return login(r);
		if (call.equals("activate") && r.is("GET"))
			return activate(r);
		if (call.equals("deactivate") && r.is("GET"))
			return deactivate(r);
		if (call.equals("forgot") && r.is("POST"))
			return forgot(r);
		if (call.equals("verify") && r.is("POST"))
			return verify(r);
		if (call.equals("password") && r.is("POST"))
			return newPassword(r);
		return error(404, "no such call");
	}

	private Reply account(Req r, Session session, Account a, List<String> p) {
		String first = p.isEmpty() ? "" : p.get(0);
		int n = p.size();
		if (n == 0 && r.is("GET"))
			return one(userInfo(a));
		if (n == 0 && r.is("PUT"))
			return updateSettings(r, a);
		if (n == 1 && first.equals("logout") && r.is("GET")) {
			mState.sessions.remove(session.token);
			return code(State.OK);
		}
		if (n == 2 && first.equals("change") && p.get(1).equals("mail") && r.is("POST"))
			return changeMail(r, a);
		if (n == 2 && first.equals("change") && p.get(1).equals("password") && r.is("POST"))
			return changePassword(r, a);
		if (first.equals("greeting") && r.is("PUT")) {
			if (n == 1)
				return setGreeting(r, a);
			if (n == 2 && p.get(1).equals("applyall")) {
				resetContactGreetings(a);
				return one(userInfo(a));
			}
		}
		if (n == 1 && first.equals("forwarding") && r.is("PUT"))
			return updateForwarding(r, a);
		if (n == 1 && first.equals("phn") && (r.is("PUT") || r.is("DELETE")))
			return userPhones(r, a);
		if (n == 1 && first.equals("call") && r.is("POST"))
			return webCall(r, a);
		if (first.equals("act"))
			return voiceMails(r, a, p);
		if (first.equals("grt"))
			return greetings(r, a, p);
		if (first.equals("adb")) {
			if (n == 1 && r.is("GET"))
				return addressBooks(a);
			// an address book id the app doesn't know yet is sent as ""
			if (n >= 3 && p.get(2).equals("con") && (p.get(1).equals(a.idAddressBook) || p.get(1).isEmpty()))
				return contacts(r, a, p.subList(3, n));
		}
		return error(404, "no such call");
	}

	// ------------------------------------------------------------------ login, activation, recovery

	private Reply login(Req r) {
		Account a = mState.account(r.param("username"));
		String password = r.param("password");
		if (a == null || password == null || !password.equals(a.password)) {
			log("login " + r.param("username") + ": unknown user or wrong password");
			return code("001");
		}
		String code = a.statusCode();
		log("login " + a.number + ": " + code);
		if (State.OK.equals(code))
			return json(loginFields(a, mState.newSession(a, true), "error_code", code));
		if (State.NOT_PROVISIONED.equals(code)) {
			// the activation call carries no token: it is known by this cookie or the device
			Session s = mState.newSession(a, false);
			String device = r.header("Device-Id");
			if (device != null)
				mState.pendingByDevice.put(device, s);
			Reply reply = json(loginFields(a, s, "error_code", code));
			reply.cookie = COOKIE + "=" + s.token + "; Path=/";
			return reply;
		}
		return code(code);
	}

	private JsonObject loginFields(Account a, Session s, String codeKey, String code) {
		JsonObject o = new JsonObject();
		o.addProperty(codeKey, code);
		o.addProperty("authtoken", s.token);
		o.addProperty("id_user", a.idUser);
		o.addProperty("id_account", a.idAccount);
		o.addProperty("id_norrario_number", a.idNumber);
		o.addProperty("norrario_number", a.norrarioNumber);
		o.addProperty("device_id", nz(a.deviceId));
		o.addProperty("device_model", nz(a.deviceModel));
		o.addProperty("voicemail_status", a.setting("voicemail_status", "1"));
		return o;
	}

	private Reply activate(Req r) {
		Session s = null;
		String cookies = r.header("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE))
					s = mState.sessions.get(kv[1]);
			}
		if (s == null && r.header("Device-Identifier") != null)
			s = mState.pendingByDevice.get(r.header("Device-Identifier"));
		if (s == null)
			return status("002");
		Account a = s.account;
		String code = a.statusCode();
		if (State.NOT_PROVISIONED.equals(code) || State.OK.equals(code)) {
			a.status = "active";
			s.active = true;
			mState.pendingByDevice.values().remove(s);
			log("activated " + a.number);
			return json(loginFields(a, s, "status", State.OK));
		}
		return status("005");
	}

	private Reply deactivate(Req r) {
		Session s = session(r, false);
		if (s == null)
			return error(401, "token");
		Account a = s.account;
		a.status = "not_provisioned";
		Iterator<Session> it = mState.sessions.values().iterator();
		while (it.hasNext())
			if (it.next().account == a)
				it.remove();
		log("deactivated " + a.number);
		return status(State.OK);
	}

	private Reply forgot(Req r) {
		String msisdn = r.param("msisdn");
		Account a = mState.account(msisdn);
		if (a == null)
			return code("002");
		Recovery rec = mState.recoveries.get(msisdn);
		if (rec == null) {
			rec = new Recovery();
			mState.recoveries.put(msisdn, rec);
		}
		if (rec.requests >= 5)
			return code("003");
		rec.requests++;
		rec.code = State.newCode();
		rec.forgotToken = State.newToken();
		rec.verifyToken = null;
		mState.lastRecoveryCode = rec.code;
		log("SMS to " + msisdn + ": your recovery code is " + rec.code);
		JsonObject o = new JsonObject();
		o.addProperty("error_code", State.OK);
		o.addProperty("forgottoken", rec.forgotToken);
		return json(o);
	}

	private Reply verify(Req r) {
		String msisdn = r.param("msisdn");
		Recovery rec = mState.recoveries.get(msisdn);
		if (rec == null || rec.forgotToken == null || !rec.forgotToken.equals(r.header("forgottoken")))
			return code("001");
		if (!rec.code.equals(r.param("activation_code")))
			return code("002");
		rec.verifyToken = State.newToken();
		JsonObject o = new JsonObject();
		o.addProperty("error_code", State.OK);
		o.addProperty("username", mState.account(msisdn).number);
		o.addProperty("verifytoken", rec.verifyToken);
		return json(o);
	}

	private Reply newPassword(Req r) {
		String msisdn = r.param("msisdn");
		Recovery rec = mState.recoveries.get(msisdn);
		if (rec == null || rec.verifyToken == null || !rec.verifyToken.equals(r.header("verifytoken")))
			return code("001");
		String password = r.param("password");
		if (password == null || !password.matches(PASSWORD_PATTERN))
			return code("004");
		Account a = mState.account(msisdn);
		a.password = password;
		mState.recoveries.remove(msisdn);
		log("new password for " + msisdn);
		JsonObject o = new JsonObject();
		o.addProperty("error_code", State.OK);
		o.addProperty("newtoken", mState.newSession(a, State.OK.equals(a.statusCode())).token);
		return json(o);
	}

	// ------------------------------------------------------------------ user

	private JsonObject userInfo(Account a) {
		int unheard = 0;
		for (VoiceMail v : a.voicemails)
			if (v.unheard)
				unheard++;
		JsonObject o = new JsonObject();
		o.addProperty("total_new_voice_messages", String.valueOf(unheard));
		o.addProperty("norrario_number", a.norrarioNumber);
		o.addProperty("device_id", nz(a.deviceId));
		o.addProperty("device_model", nz(a.deviceModel));
		o.addProperty("voicemail_status", a.setting("voicemail_status", "1"));
		o.addProperty("voice_to_email", a.setting("voice_to_email", "0"));
		o.addProperty("extended_absence_greeting", a.setting("extended_absence_greeting", "0"));
		o.addProperty("email", nz(a.email));
		o.addProperty("forwarding_calls", a.setting("forwarding_calls", "0"));
		o.addProperty("forwarding_sms", a.setting("forwarding_sms", "0"));
		Greeting g = mState.greeting(a, a.setting("greetid", ""));
		o.addProperty("greetid", g == null ? "" : g.id);
		o.addProperty("greetname", g == null ? "" : nz(g.name));
		o.addProperty("greetdesc", g == null ? "" : nz(g.description));
		o.addProperty("catalog", g != null && g.catalog ? "1" : "0");
		o.addProperty("greetsystem", g != null && g.system ? "1" : "0");
		return o;
	}

	private Reply updateSettings(Req r, Account a) {
		for (String key : new String[] { "voice_to_email", "extended_absence_greeting" }) {
			String v = r.param(key);
			if (v != null && !v.equals("0") && !v.equals("1"))
				return error(400, key);
		}
		for (String key : new String[] { "voice_to_email", "extended_absence_greeting" })
			if (r.param(key) != null)
				a.settings.put(key, r.param(key));
		return one(userInfo(a));
	}

	/** the account's call and SMS forwarding; apply_all "1" drops the contacts' own */
	private Reply updateForwarding(Req r, Account a) {
		for (String key : new String[] { "forwarding_calls", "forwarding_sms" }) {
			String v = r.param(key);
			if (v == null || !v.matches("-?\\d+"))
				return error(400, key);
		}
		a.settings.put("forwarding_calls", r.param("forwarding_calls"));
		a.settings.put("forwarding_sms", r.param("forwarding_sms"));
		if ("1".equals(r.param("apply_all"))) {
			long now = System.currentTimeMillis();
			for (Contact c : a.contacts)
				if (!c.deleted) {
					c.personalForwardingCalls = "-1";
					c.personalForwardingSms = "-1";
					c.modified = now;
				}
		}
		return one(userInfo(a));
	}

	/**
	 * The user's own phones: a PUT with id_active adds one (or replaces that id), a PUT without it
	 * changes the label and pin of the phone with that number; a DELETE removes the phone with that
	 * id_active.
	 */
	private Reply userPhones(Req r, Account a) {
		if (r.is("DELETE")) {
			String id = r.param("id_active");
			a.phones.removeIf(x -> id != null && id.equals(x.get("id_active")));
		} else {
			String number = r.param("phone_number");
			if (number == null || number.isEmpty())
				return error(400, "phone_number");
			String id = r.param("id_active");
			Map<String, String> phone = null;
			for (Map<String, String> x : a.phones)
				if (id != null ? id.equals(x.get("id_active")) : number.equals(x.get("phone_number")))
					phone = x;
			if (phone == null && id == null)
				return error(404, "no such phone");
			if (phone == null) {
				phone = new HashMap<String, String>();
				a.phones.add(phone);
			}
			if (id != null)
				phone.put("id_active", id);
			phone.put("phone_number", number);
			phone.put("phone_label", nz(r.param("phone_label")));
			phone.put("phone_pin", nz(r.param("phone_pin")));
		}
		return json(State.GSON.toJsonTree(a.phones));
	}

	/** a call-back: the platform rings the user's number, then the destination */
	private Reply webCall(Req r, Account a) {
		String destination = r.param("destination");
		if (destination == null || State.normalize(destination).isEmpty())
			return code("001");
		a.calls.add(destination);
		log("web call for " + a.number + " to " + destination);
		return code(State.OK);
	}

	private Reply changeMail(Req r, Account a) {
		String email = r.param("email");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return code("001");
		a.email = email;
		return code(State.OK);
	}

	private Reply changePassword(Req r, Account a) {
		if (!a.password.equals(r.param("old_password")))
			return code("005");
		String password = r.param("password");
		if (password == null || !password.matches(PASSWORD_PATTERN))
			return code("004");
		a.password = password;
		return code(State.OK);
	}

	private Reply setGreeting(Req r, Account a) {
		Greeting g = mState.greeting(a, r.param("greetid"));
		if (g == null)
			return error(404, "no such greeting");
		a.settings.put("greetid", g.id);
		if ("1".equals(r.param("apply_all")))
			resetContactGreetings(a);
		return one(userInfo(a));
	}

	/** every contact hears the account's greeting again */
	private void resetContactGreetings(Account a) {
		long now = System.currentTimeMillis();
		for (Contact c : a.contacts)
			if (!c.deleted && !"-1".equals(c.personalGreeting)) {
				c.personalGreeting = "-1";
				c.modified = now;
			}
	}

	// ------------------------------------------------------------------ voicemails

	private Reply voiceMails(Req r, Account a, List<String> p) {
		int n = p.size();
		if (n == 1 && r.is("GET"))
			return listVoiceMails(r, a);
		if (n == 1 && r.is("PUT")) {
			// several at once: {"bnew","id_activity":[{"id"}]}
			String bnew = r.param("bnew");
			if (!"0".equals(bnew) && !"1".equals(bnew))
				return error(400, "bnew");
			JsonArray out = new JsonArray();
			for (JsonElement e : r.array("id_activity")) {
				VoiceMail v = e.isJsonObject() && e.getAsJsonObject().has("id")
						? mState.voiceMail(a, e.getAsJsonObject().get("id").getAsString()) : null;
				if (v != null) {
					v.unheard = "1".equals(bnew);
					out.add(voiceMailJson(a, v));
				}
			}
			return json(out);
		}
		if ((n == 1 || (n == 2 && p.get(1).isEmpty())) && r.is("DELETE")) {
			String before = r.param("date");
			Iterator<VoiceMail> it = a.voicemails.iterator();
			while (it.hasNext()) {
				VoiceMail v = it.next();
				if (before == null || v.date.compareTo(before) < 0)
					it.remove();
			}
			return code(State.OK);
		}
		VoiceMail v = n >= 2 ? mState.voiceMail(a, p.get(1)) : null;
		if (v == null)
			return error(404, "no such voicemail");
		if (n == 3 && p.get(2).equals("voice") && r.is("GET"))
			return audio(v.bytes);
		if (n == 2 && r.is("PUT")) {
			String bnew = r.param("bnew");
			if (!"0".equals(bnew) && !"1".equals(bnew))
				return error(400, "bnew");
			v.unheard = "1".equals(bnew);
			return one(voiceMailJson(a, v));
		}
		if (n == 2 && r.is("DELETE")) {
			a.voicemails.remove(v);
			return code(State.OK);
		}
		return error(404, "no such call");
	}

	/** newest first, older than the date cursor, at most items */
	private Reply listVoiceMails(Req r, Account a) {
		String before = r.param("date");
		String type = r.param("type");
		int items = parseInt(r.param("items"), 20);
		List<VoiceMail> list = new ArrayList<VoiceMail>();
		if (type == null || type.equals("V"))
			for (VoiceMail v : a.voicemails)
				if (before == null || v.date.compareTo(before) < 0)
					list.add(v);
		Collections.sort(list, new Comparator<VoiceMail>() {
			@Override
			public int compare(VoiceMail x, VoiceMail y) {
				return y.date.compareTo(x.date);
			}
		});
		JsonArray out = new JsonArray();
		for (VoiceMail v : list)
			if (items <= 0 || out.size() < items)
				out.add(voiceMailJson(a, v));
		return json(out);
	}

	private JsonObject voiceMailJson(Account a, VoiceMail v) {
		JsonObject o = new JsonObject();
		o.addProperty("id", v.id);
		o.addProperty("bnew", v.unheard ? "1" : "0");
		o.addProperty("contactnumber", v.caller);
		o.addProperty("type", "V");
		o.addProperty("datetime", v.date);
		o.addProperty("duration", State.seconds(v.bytes));
		o.addProperty("bplatform", mState.onPlatform(v.caller) ? 1 : 0);
		o.addProperty("burgent", v.urgent ? "1" : "0");
		Contact c = mState.contactByNumber(a, v.caller);
		o.addProperty("idcontact", c == null ? "" : c.id);
		if (c != null) {
			o.addProperty("firstnamedesc", nz(c.firstName));
			o.addProperty("middlenamedesc", nz(c.middleName));
			o.addProperty("lastnamedesc", nz(c.lastName));
			for (Item i : c.contactItems)
				if (State.normalize(i.value).equals(State.normalize(v.caller)))
					o.addProperty("number_type", parseInt(i.type, -1));
		}
		return o;
	}

	// ------------------------------------------------------------------ greetings

	private Reply greetings(Req r, Account a, List<String> p) {
		int n = p.size();
		if (n == 1 && r.is("GET")) {
			JsonArray out = new JsonArray();
			for (Greeting g : mState.systemGreetings)
				out.add(greetingJson(g));
			for (Greeting g : a.greetings)
				out.add(greetingJson(g));
			return json(out);
		}
		if (n == 1 && r.is("POST"))
			return uploadGreeting(r, a);
		Greeting g = n >= 2 ? mState.greeting(a, p.get(1)) : null;
		if (g == null)
			return error(404, "no such greeting");
		if (n == 3 && p.get(2).equals("file") && r.is("GET"))
			return audio(g.bytes);
		if (n == 2 && r.is("DELETE")) {
			if (g.system || g.catalog)
				return error(403, "system and catalog greetings stay");
			a.greetings.remove(g);
			long now = System.currentTimeMillis();
			for (Contact c : a.contacts)
				if (g.id.equals(c.personalGreeting)) {
					c.personalGreeting = "-1";
					c.modified = now;
				}
			if (g.id.equals(a.settings.get("greetid")))
				a.settings.put("greetid", mState.systemGreetings.isEmpty() ? "" : mState.systemGreetings.get(0).id);
			return code(State.OK);
		}
		return error(404, "no such call");
	}

	private Reply uploadGreeting(Req r, Account a) {
		String name = r.param("name");
		String file = r.param("file");
		if (name == null || file == null)
			return error(400, "name and file");
		Greeting g = new Greeting();
		try {
			g.bytes = Base64.getMimeDecoder().decode(file);
		} catch (IllegalArgumentException e) {
			return error(400, "file is not Base64");
		}
		g.id = mState.newId();
		g.name = name;
		g.description = nz(r.param("description"));
		g.date = State.format(System.currentTimeMillis());
		a.greetings.add(g);
		return one(greetingJson(g));
	}

	private JsonObject greetingJson(Greeting g) {
		JsonObject o = new JsonObject();
		o.addProperty("id", g.id);
		o.addProperty("name", nz(g.name));
		o.addProperty("description", nz(g.description));
		o.addProperty("catalog", g.catalog ? "1" : "0");
		o.addProperty("system", g.system ? "1" : "0");
		o.addProperty("duration", String.valueOf(State.seconds(g.bytes)));
		o.addProperty("date", g.date);
		o.addProperty("dateModified", g.date);
		return o;
	}

	// ------------------------------------------------------------------ address book and contacts

	private Reply addressBooks(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("id_addressbook", a.idAddressBook);
		return one(o);
	}

	/** p: the segments after .../con */
	private Reply contacts(Req r, Account a, List<String> p) {
		int n = p.size();
		boolean base = n == 0 || (n == 1 && p.get(0).isEmpty());
		if (base && r.is("GET"))
			return listContacts(r, a);
		if (base && r.is("POST"))
			return createContact(r, a);
		if (n == 2 && p.get(0).isEmpty() && p.get(1).equals("deleted") && r.is("GET"))
			return deletedContacts(r, a);
		if (n == 1 && p.get(0).equals("import") && r.is("POST"))
			return importContacts(r, a);
		if (base && r.is("PUT")) {
			for (JsonElement e : r.array("deleteIds"))
				if (e.isJsonObject() && e.getAsJsonObject().has("id"))
					delete(mState.contact(a, e.getAsJsonObject().get("id").getAsString()));
			return code(State.OK);
		}
		Contact c = mState.contact(a, p.get(0));
		if (c == null)
			return error(404, "no such contact");
		if (n == 1 && r.is("GET")) {
			JsonObject o = new JsonObject();
			JsonArray list = new JsonArray();
			list.add(contactJson(a, c));
			o.add("contactlist", list);
			return json(o);
		}
		if (n == 2 && p.get(1).equals("photo") && r.is("GET"))
			return c.photoBytes == null || c.photoBytes.length == 0 ? error(404, "no photo")
					: new Reply(200, "image/png", c.photoBytes);
		if (n == 1 && r.is("PUT")) {
			fill(c, r);
			c.modified = System.currentTimeMillis();
			return one(contactJson(a, c));
		}
		if (n == 1 && r.is("DELETE")) {
			delete(c);
			return code(State.OK);
		}
		if (n == 2 && p.get(1).equals("fwd") && (r.is("POST") || r.is("DELETE"))) {
			// "0": the contact's calls go to voicemail, "-1": they don't
			c.personalForwardingCalls = r.is("POST") ? nz(r.param("forwarding_calls"), "0") : "-1";
			c.personalForwardingSms = r.is("POST") ? nz(r.param("forwarding_sms"), "0") : "-1";
			c.modified = System.currentTimeMillis();
			return one(contactJson(a, c));
		}
		if (n == 2 && p.get(1).equals("grt") && (r.is("POST") || r.is("DELETE"))) {
			String greetid = r.is("POST") ? r.param("greetid") : "-1";
			if (!"-1".equals(greetid) && mState.greeting(a, greetid) == null)
				return error(400, "no such greeting");
			c.personalGreeting = greetid;
			c.modified = System.currentTimeMillis();
			return one(contactJson(a, c));
		}
		return error(404, "no such call");
	}

	/** all live contacts, or, after a date, those changed since then, deleted ones too */
	private Reply listContacts(Req r, Account a) {
		long now = System.currentTimeMillis();
		long since = State.parseDate(r.param("date"));
		int items = parseInt(r.param("items"), -1);
		JsonArray list = new JsonArray();
		for (Contact c : a.contacts) {
			if (items > 0 && list.size() >= items)
				break;
			// a change in the same second as the last answer is sent again rather than lost
			if (since < 0 ? !c.deleted : c.modified >= since)
				list.add(contactJson(a, c));
		}
		JsonObject o = new JsonObject();
		o.addProperty("requestdate", State.format(now));
		o.add("contactlist", list);
		return json(o);
	}

	private Reply createContact(Req r, Account a) {
		String greetid = r.param("greetid");
		if (greetid != null && !greetid.isEmpty() && !"-1".equals(greetid) && mState.greeting(a, greetid) == null)
			return error(400, "no such greeting");
		String internal = nz(r.param("internal_id"), "-1");
		// a repeated create for the same phone contact updates it
		Contact c = null;
		if (!internal.equals("-1"))
			for (Contact x : a.contacts)
				if (!x.deleted && internal.equals(x.deviceId))
					c = x;
		if (c == null) {
			c = newContact(a);
			c.deviceId = internal;
		}
		fill(c, r);
		if (greetid != null && !greetid.isEmpty())
			c.personalGreeting = greetid;
		c.modified = System.currentTimeMillis();
		return one(contactJson(a, c));
	}

	private Contact newContact(Account a) {
		Contact c = new Contact();
		c.id = mState.newId();
		c.personalGreeting = "-1";
		a.contacts.add(c);
		return c;
	}

	/** names and numbers from the request, where given */
	private void fill(Contact c, Req r) {
		if (r.param("first_name") != null)
			c.firstName = r.param("first_name");
		if (r.param("middle_name") != null)
			c.middleName = r.param("middle_name");
		if (r.param("last_name") != null)
			c.lastName = r.param("last_name");
		if (r.param("nickname") != null)
			c.nickname = r.param("nickname");
		if (r.json != null && r.json.has("contact_items"))
			c.contactItems = items(r.array("contact_items"));
	}

	private static List<Item> items(JsonArray array) {
		List<Item> items = new ArrayList<Item>();
		for (JsonElement e : array) {
			if (!e.isJsonObject())
				continue;
			JsonObject o = e.getAsJsonObject();
			String value = o.has("value") && !o.get("value").isJsonNull() ? o.get("value").getAsString() : "";
			if (o.has("type") && !value.isEmpty())
				items.add(new Item(o.get("type").getAsString(), value));
		}
		return items;
	}

	private static void delete(Contact c) {
		if (c != null) {
			c.deleted = true;
			c.modified = System.currentTimeMillis();
		}
	}

	private JsonObject contactJson(Account a, Contact c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("device_id", nz(c.deviceId));
		o.addProperty("first_name", nz(c.firstName));
		o.addProperty("middle_name", nz(c.middleName));
		o.addProperty("last_name", nz(c.lastName));
		o.addProperty("nickname", nz(c.nickname));
		o.addProperty("status", c.deleted ? "D" : "");
		o.addProperty("date_modified", State.format(c.modified));
		o.addProperty("personal_greeting", c.personalGreeting);
		// the greeting the contact hears: its own, else the account's
		Greeting g = mState.greeting(a, "-1".equals(c.personalGreeting) ? a.setting("greetid", "") : c.personalGreeting);
		o.addProperty("greetid", g == null ? "" : g.id);
		o.addProperty("greetname", g == null ? "" : nz(g.name));
		o.addProperty("greetdesc", g == null ? "" : nz(g.description));
		o.addProperty("duration", String.valueOf(g == null ? 0 : State.seconds(g.bytes)));
		o.addProperty("forwarding_calls", a.setting("forwarding_calls", "0"));
		o.addProperty("forwarding_sms", a.setting("forwarding_sms", "0"));
		// a contact without forwarding of its own has "-1", as for its greeting
		o.addProperty("personal_forwarding_calls", nz(c.personalForwardingCalls, "-1"));
		o.addProperty("personal_forwarding_sms", nz(c.personalForwardingSms, "-1"));
		o.addProperty("bedit", "1");
		o.addProperty("bspecial", "0");
		JsonArray items = new JsonArray();
		int platform = 0;
		for (Item i : c.contactItems) {
			JsonObject it = new JsonObject();
			it.addProperty("type", i.type);
			it.addProperty("value", i.value);
			int on = mState.onPlatform(i.value) ? 1 : 0;
			platform |= on;
			it.addProperty("bplatform", on);
			items.add(it);
		}
		o.addProperty("bplatform", platform);
		o.add("contact_items", items);
		return o;
	}

	/** the contacts deleted since the date: {"requestdate","contactlist"} */
	private Reply deletedContacts(Req r, Account a) {
		long since = State.parseDate(r.param("date"));
		JsonArray list = new JsonArray();
		for (Contact c : a.contacts)
			if (c.deleted && c.modified >= since)
				list.add(contactJson(a, c));
		JsonObject o = new JsonObject();
		o.addProperty("requestdate", State.format(System.currentTimeMillis()));
		o.add("contactlist", list);
		return json(o);
	}

	/** contacts given whole ({"contacts":[...]}) are added, each as a new one; the answer lists them */
	private Reply importContacts(Req r, Account a) {
		JsonArray out = new JsonArray();
		long now = System.currentTimeMillis();
		for (JsonElement e : r.array("contacts")) {
			if (!e.isJsonObject())
				continue;
			JsonObject o = e.getAsJsonObject();
			Contact c = newContact(a);
			c.deviceId = "-1";
			c.firstName = str(o, "first_name", "");
			c.middleName = str(o, "middle_name", "");
			c.lastName = str(o, "last_name", "");
			c.nickname = str(o, "nickname", "");
			if (o.has("contact_items") && o.get("contact_items").isJsonArray())
				c.contactItems = items(o.getAsJsonArray("contact_items"));
			c.modified = now;
			out.add(contactJson(a, c));
		}
		return json(out);
	}

	/** the phone confirms the contacts it took from a sync, by their ids; an unknown id is refused */
	private Reply confirm(Req r, Account a) {
		List<Contact> confirmed = new ArrayList<Contact>();
		for (JsonElement e : r.array("ids")) {
			Contact c = e.isJsonObject() && e.getAsJsonObject().has("id")
					? mState.contact(a, e.getAsJsonObject().get("id").getAsString()) : null;
			if (c == null)
				return code("001");
			confirmed.add(c);
		}
		for (Contact c : confirmed)
			c.confirmed = true;
		return code(State.OK);
	}

	/**
	 * The phone's address book sent up (/async): each contact is matched by its server id, else by
	 * the phone's own id, then updated, added or, when marked deleted, removed. "mobile2hi" makes
	 * the phone's list the whole list. The device that sends it becomes the account's device. The
	 * answer lists the account's contacts changed since "last_date_sync", deleted ones too, each with
	 * its server id ("contact_id") and, for those sent in this request, the phone's own id
	 * ("internal_id"); the others the phone knows by their server id.
	 */
	private Reply syncUpload(Req r, Account a) {
		Set<Contact> sent = new HashSet<Contact>();
		for (JsonElement e : r.array("contacts")) {
			if (!e.isJsonObject())
				continue;
			JsonObject o = e.getAsJsonObject();
			String serverId = o.has("contact_id") && !o.get("contact_id").isJsonNull() ? o.get("contact_id").getAsString() : null;
			String internal = o.has("internal_id") && !o.get("internal_id").isJsonNull() ? o.get("internal_id").getAsString() : null;
			Contact c = serverId == null ? null : mState.contact(a, serverId);
			if (c == null && internal != null)
				for (Contact x : a.contacts)
					if (!x.deleted && internal.equals(x.deviceId))
						c = x;
			boolean deleted = o.has("deleted") && o.get("deleted").getAsInt() == 1;
			if (deleted) {
				delete(c);
				continue;
			}
			if (c == null) {
				c = newContact(a);
				c.deviceId = internal;
			}
			c.firstName = str(o, "first_name", c.firstName);
			c.middleName = str(o, "middle_name", c.middleName);
			c.lastName = str(o, "last_name", c.lastName);
			if (o.has("contact_items") && o.get("contact_items").isJsonArray())
				c.contactItems = items(o.getAsJsonArray("contact_items"));
			c.modified = System.currentTimeMillis();
			sent.add(c);
		}
		if ("mobile2hi".equals(r.param("sync_type")))
			for (Contact c : a.contacts)
				if (!c.deleted && !sent.contains(c))
					delete(c);
		String device = r.header("Android-Id");
		if (device != null && !device.isEmpty())
			a.deviceId = device;
		String model = r.header("device-model");
		if (model != null && !model.isEmpty())
			a.deviceModel = model;
		log("contacts synced for " + a.number + ": " + sent.size() + " sent");
		long since = State.parseDate(r.param("last_date_sync"));
		JsonArray changed = new JsonArray();
		for (Contact c : a.contacts) {
			if (c.modified >= since) {
				JsonObject o = contactJson(a, c);
				o.addProperty("contact_id", c.id);
				o.addProperty("internal_id", sent.contains(c) && c.deviceId != null && c.deviceId.matches("[1-9][0-9]*") ? c.deviceId : null);
				changed.add(o);
			}
		}
		return json(changed);
	}

	// ------------------------------------------------------------------ little helpers

	private static String str(JsonObject o, String key, String def) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String nz(String s, String def) {
		return s == null || s.isEmpty() ? def : s;
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
