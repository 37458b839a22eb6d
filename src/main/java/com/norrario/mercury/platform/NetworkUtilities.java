/*
 * Static HTTP helpers for syncing contacts with a server. authenticate exchanges a username and
 * password for a token. The sync variants post local dirty contacts and turn the server's JSON
 * array reply into RawContact objects, and downloadAvatar re-encodes a remote image as JPEG.
 * syncContactsParts splits the dirty list into blocks of MAX_REQ_ITEMS and calls syncContacts2 for
 * each block, passing the sync state from the first returned contact on to the next block. Sync
 * URLs are filled with the account, user and number ids from DefaultHttpServerLoginProvider.
 * authenticate and syncContacts use Apache HttpClient, while the others post through HttpFactory.
 */
package com.norrario.mercury.platform;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.utils.DateUtils;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
final public class NetworkUtilities {

	/** The tag used to log to adb console. **/
	private static final String TAG = "NetworkUtilities";
	/** POST parameter name for the user's account name */
	public static final String PARAM_USERNAME = "username";
	/** POST parameter name for the user's password */
	public static final String PARAM_PASSWORD = "password";
	/** POST parameter name for the user's authentication token */
	public static final String PARAM_AUTH_TOKEN = "authtoken";
	/** POST parameter name for the sync state */
	public static final String PARAM_SYNC_STATE = "syncstate";
	/** POST parameter name for contacts data */
	public static final String PARAM_CONTACTS_DATA = "contacts";
	/**
	 * Sent as last_date_sync in place of the formatted date whenever that formatted date equals
	 * DAOSUtils.getYear1970().
	 */
	private static final String OLD_YEAR_1970 = "19700101010000";
	/**
	 * Block size for syncContactsParts. For example, 250 dirty contacts are sent as blocks of 100,
	 * 100 and 50.
	 */
	private static final int MAX_REQ_ITEMS= 100;

	/** Timeout (in ms) we specify for each http request */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

	/** Base URL. */
	public static final String BASE_URL = "https://samplesyncadapter2.appspot.com";

	/** URI for authentication service */
	public static final String AUTH_URI = BASE_URL + "/auth";

	/**
	 * Configures the httpClient to connect to the URL provided.
	 */
	public static HttpClient getHttpClient() {
		// Each call builds a new client. The same 30 second limit applies to connecting, to socket
		// reads and to waiting for a pooled connection.
		HttpClient httpClient = new DefaultHttpClient();
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params,
				HTTP_REQUEST_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		return httpClient;
	}

	// Prevents instantiation.
	private NetworkUtilities() {
	}

	/**
	 * Connects to the server, authenticates the provided username and
	 * password.
	 *
	 * @param username
	 *            The user's username
	 * @param password
	 *            The user's password
	 * @return String The authentication token returned by the server (or null)
	 */
	public static String authenticate(final String username,
			final String password) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new IllegalStateException(e);
		}

		Log.i(TAG, "Authenticating to: " + AUTH_URI);
		final HttpPost post = new HttpPost(AUTH_URI);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		final HttpClient client = getHttpClient();
		try {
			// The token is the first line of a 200 response, trimmed. Any other status, a missing
			// entity or an empty body leaves it null.
			final HttpResponse resp = client.execute(post);
			String authToken = null;
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final InputStream istream = (resp.getEntity() != null) ? resp
						.getEntity().getContent() : null;
				if (istream != null) {
					final BufferedReader ireader = new BufferedReader(
							new InputStreamReader(istream));
					final String line = ireader.readLine();
					authToken = (line != null) ? line.trim() : null;
				}
			}
			// A line of only whitespace trims to an empty string and counts as a failed login.
			if ((authToken != null) && (authToken.length() > 0)) {
				Log.v(TAG, "Successful authentication");
				return authToken;
			} else {
				Log.e(TAG, "Error authenticating" + resp.getStatusLine());
				return null;
			}
		} catch (final IOException e) {
			Log.e(TAG, "IOException when getting authtoken", e);
			return null;
		} finally {
			// Runs on every path, including both returns and the IOException case, so the client's
			// connections are always released.
			client.getConnectionManager().shutdown();
			Log.v(TAG, "getAuthtoken completing");
		}
	}

	/**
	 * Syncs the dirty contacts using the account's name.
	 * 
	 * @param account
	 * @param authtoken
	 * @param serverSyncState
	 * @param dirtyContacts
	 * @return
	 * @throws JSONException
	 * @throws ParseException
	 * @throws IOException
	 * @throws AuthenticationException
	 */
	public static List<RawContact> syncContacts(final Account account,
			final String authtoken, final long serverSyncState,
			final List<RawContact> dirtyContacts) throws JSONException,
			ParseException, IOException, AuthenticationException {
		return syncContacts(account.name, authtoken, serverSyncState, dirtyContacts);
	}

	/**
	 * Posts the account, token and each contact's toJSONObject form as URL-encoded fields, then
	 * returns the server's changed contacts parsed by serverContacts.
	 */
	public static List<RawContact> syncContacts(final String account,
			final String authtoken, final long serverSyncState,
			final List<RawContact> dirtyContacts) throws JSONException,
			ParseException, IOException, AuthenticationException {
		// Convert our list of User objects to a JSONArray
		final List<JSONObject> jsonContacts = new ArrayList<JSONObject>();
		for (final RawContact rawContact : dirtyContacts) {
			jsonContacts.add(rawContact.toJSONObject());
		}
		final JSONArray buffer = new JSONArray(jsonContacts);

		// Create a list to store any contacts which needs deleting or adding
		// locally
		final List<RawContact> serverDirtyList = new ArrayList<RawContact>();

		// Create an array that will hold the server-side account information
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_USERNAME, account));
		params.add(new BasicNameValuePair(PARAM_AUTH_TOKEN, authtoken));
		params.add(new BasicNameValuePair(PARAM_CONTACTS_DATA, buffer
				.toString()));
		// A sync state of zero or less leaves out the syncstate field.
		if (serverSyncState > 0) {
			params.add(new BasicNameValuePair(PARAM_SYNC_STATE, Long
					.toString(serverSyncState)));
		}

		final HttpEntity entity = new UrlEncodedFormEntity(params);
		// Each placeholder is filled with String.replace, which throws NullPointerException if any
		// of the three ids is null.
		final String syncUri = "https://vvm.provider.example/async/acc/{0}/usr/{1}/fyn/{2}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}",	DefaultHttpServerLoginProvider.getIdNorrarioNumber());
		Log.i(TAG, "Syncing to: " + syncUri);
		final HttpPost post = new HttpPost(syncUri);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		final HttpResponse resp = getHttpClient().execute(post);
		// The body is read before the status is checked, so it is consumed for every status, not
		// only 200.
		final String response = EntityUtils.toString(resp.getEntity());
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Log.d(TAG, response);
			serverDirtyList.addAll(serverContacts(response));
			return serverDirtyList;
		} else {
			// A 401 becomes AuthenticationException. Every other non-200 status becomes a plain
			// IOException.
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				Log.e(TAG,
						"Authentication exception in sending dirty contacts");
				throw new AuthenticationException();
			} else {
				Log.e(TAG,
						"Server error in sending dirty contacts: "
								+ resp.getStatusLine());
				throw new IOException();
			}
		}
	}

	/**
	 * Sends dirtyContacts through syncContacts2 in blocks and collects what each block returns. An
	 * empty list is sent as one empty block, which still brings the server's changes.
	 */
	public static List<RawContact> syncContactsParts(final Account account,
			final String authtoken, final long serverSyncState,
			final List<RawContact> dirtyContacts, final String syncType)
			throws JSONException, ParseException, IOException,
			AuthenticationException {
		// Starts at the caller's state and is moved forward after each block that returns
		// contacts.
		long currentSyncDate = serverSyncState;

		final List<RawContact> serverDirtyList = new ArrayList<RawContact>();

		int iTtotal = dirtyContacts.size();

		int partCount = 0;
		List<RawContact> contactsPart = new ArrayList<RawContact>();
		List<RawContact> resultContacts = new ArrayList<RawContact>();

		Log.d("syncContactsParts", "TOTAL: " + String.valueOf(dirtyContacts.size()));
		// An empty list still makes exactly one syncContacts2 call, so the server's changes are
		// fetched even when there is nothing to send.
		if (iTtotal == 0) {
			return syncContacts2(account, authtoken, currentSyncDate, dirtyContacts, syncType);
		}
		// Worked example with 250 contacts: i = 99 and i = 199 close a block by the modulo test,
		// and i = 249 closes the last one as the final index.
		for (int i = 0; i < iTtotal; i++) {
			contactsPart.add(dirtyContacts.get(i));
			
			// Send the contacts in blocks
			if ((i + 1) % MAX_REQ_ITEMS == 0 || i == iTtotal-1) {
				partCount++;
				Log.d("syncContactsParts", "PARTS: " + String.valueOf(partCount) + " - COUNT: " + String.valueOf(contactsPart.size()));
				// Reset so that a block leaves no stale result behind from the block before it.
				resultContacts = null;
				// An exception from one block ends the sync and reaches the caller, so the
				// contacts are not marked as sent.
				try {
					resultContacts = syncContacts2(account, authtoken,
							currentSyncDate, contactsPart, syncType);					
				} catch (Exception e) {
					throw e;
				}

				// A null or empty result leaves currentSyncDate as it was for the next block.
				if (resultContacts != null && resultContacts.size() > 0) {
					serverDirtyList.addAll(resultContacts);
					// The next block sends the sync state carried by the first contact the server
					// returned.
					currentSyncDate = resultContacts.get(0).getSyncState();
				}

				// Cleared only after syncContacts2 has returned, by which point it has already
				// built its JSON array from this list.
				contactsPart.clear();
			}
		}

		return serverDirtyList;
	}

	/**
	 * Posts the getIdSync value of each given contact as an "ids" JSON array to the confirm URL. A
	 * null or empty list sends nothing, and any exception is printed rather than thrown.
	 */
	private static void sendConfirmation(List<RawContact> dirtyContacts) {
		try {
			if (dirtyContacts != null && dirtyContacts.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (RawContact rawContact : dirtyContacts) {
					JSONObject idObject = new JSONObject();
					idObject.put("id", rawContact.getIdSync());
					jsonArray.put(idObject);
				}

				final String urlConfirm = "https://vvm.provider.example/async/acc/{0}/usr/{1}/fyn/{2}/confirm"
						.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
						.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
						.replace("{2}",	DefaultHttpServerLoginProvider.getIdNorrarioNumber());

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("norrario_number", DefaultHttpServerLoginProvider.getFonypounumber());
				params.put("token", DefaultHttpServerLoginProvider.getToken());
				params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
				params.put("ids", jsonArray);
				BetterHttpResponse response = HttpFactory.generatePOSTRequest(urlConfirm, params, 0);
				final int responseCode = response.getStatusCode();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts an already-built contacts array with the same body fields as syncContacts2, and adds
	 * token and device-model headers. It returns the raw HTTP status without reading the body.
	 */
	public static int syncBasicContacts2(final Account account,
			final String authtoken, final long serverSyncState,
			final JSONArray array, final String syncType) throws JSONException,
			ParseException, IOException, AuthenticationException {
		final List<RawContact> serverDirtyList = new ArrayList<RawContact>();
	
	
		System.out.println("*******************************************");
		System.out.println("START SYNC");
		System.out.println("*******************************************");

		final String syncUri = "https://vvm.provider.example/async/acc/{0}/usr/{1}/fyn/{2}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}",	DefaultHttpServerLoginProvider.getIdNorrarioNumber());
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contacts", array);
		params.put("norrario_number",
				DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("token", DefaultHttpServerLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		// serverSyncState is read as milliseconds since the epoch, which is what Date(long)
		// expects, and then formatted by DateUtils for the comparison below.
		Date lastSyncDate = new Date(serverSyncState);
		String lastDateSync = DateUtils.stringFromDate(lastSyncDate);
		if(DAOSUtils.getYear1970().equals(lastDateSync)){
			params.put("last_date_sync", OLD_YEAR_1970);
		}else{
			params.put("last_date_sync", lastDateSync);			
		}
		params.put("sync_type", syncType);
		
		Log.d(TAG, "serverSyncState:"+serverSyncState);
		Log.d(TAG, "date1:"+lastSyncDate);
		Log.d(TAG, "lastDateSync:"+lastDateSync);
		

		Map<String, String> headers = new HashMap<String,String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		// For example, a manufacturer value and a model value are sent joined by one space.
		headers.put("device-model", Build.MANUFACTURER + " " + Build.MODEL);
		
		final BetterHttpResponse res = HttpFactory.generatePOSTRequest(syncUri, headers,
				params, 0);

		return res.getStatusCode();
	}

	/**
	 * Sends one batch of contacts in the basic JSON form from Contact.rawContactsToBasicJsonArray,
	 * together with account identity, token, dates and sync type. It returns the server's changed
	 * contacts.
	 */
	public static List<RawContact> syncContacts2(final Account account,
			final String authtoken, final long serverSyncState,
			final List<RawContact> dirtyContacts, final String syncType) throws JSONException,
			ParseException, IOException, AuthenticationException {

		// Create a list to store any contacts which needs deleting or adding
		// locally
		final List<RawContact> serverDirtyList = new ArrayList<RawContact>();

		JSONArray array = Contact.rawContactsToBasicJsonArray(dirtyContacts);

		System.out.println("*******************************************");
		System.out.println(array.toString());
		System.out.println("*******************************************");

		final String syncUri = "https://vvm.provider.example/async/acc/{0}/usr/{1}/fyn/{2}"
				.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount())
				.replace("{1}", DefaultHttpServerLoginProvider.getUserId())
				.replace("{2}",	DefaultHttpServerLoginProvider.getIdNorrarioNumber());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contacts", array);
		params.put("norrario_number",
				DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("token", DefaultHttpServerLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());
		Date lastSyncDate = new Date(serverSyncState);
		String lastDateSync = DateUtils.stringFromDate(lastSyncDate);
		if(DAOSUtils.getYear1970().equals(lastDateSync)){
			params.put("last_date_sync", OLD_YEAR_1970);
		}else{
			params.put("last_date_sync", lastDateSync);			
		}
		params.put("sync_type", syncType);
		
		Log.d(TAG, "serverSyncState:"+serverSyncState);
		Log.d(TAG, "date1:"+lastSyncDate);
		Log.d(TAG, "lastDateSync:"+lastDateSync);
		
		final BetterHttpResponse res = HttpFactory.generatePOSTRequest(syncUri,
				params, 0);

		// 200 is parsed into contacts, 401 throws AuthenticationException, and 500 or above throws
		// IOException. Any other status, such as 404, returns an empty list without an error.
		final int responseCode = res.getStatusCode();
		System.out.println("RESPONE: " + responseCode);
		// the server's contacts changed since the last sync
		if (responseCode == HttpStatus.SC_OK) {
			serverDirtyList.addAll(serverContacts(res.getResponseBodyAsString()));
		} else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
			Log.e(TAG, "Authentication exception in sending dirty contacts");
			throw new AuthenticationException();
		} else if (responseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			Log.e(TAG, "Server error in sending dirty contacts: " + responseCode);
			throw new IOException("Server error in sending dirty contacts: " + responseCode);
		}

		return serverDirtyList;
	}

	/**
	 * The contacts of a sync reply, a JSON array; entries for which RawContact.valueOf returns null
	 * are left out.
	 */
	private static List<RawContact> serverContacts(String response) throws JSONException {
		// Covert the response JSON array into a list of Contact objects
		final List<RawContact> contacts = new ArrayList<RawContact>();
		// The org.json constructor throws JSONException if the body is not a JSON array, and that
		// exception reaches the sync caller.
		final JSONArray serverContacts = new JSONArray(response);
		RawContact rawContact;
		for (int i = 0; i < serverContacts.length(); i++) {
			// getJSONObject throws JSONException when an element is not an object, which ends the
			// whole parse.
			rawContact = RawContact.valueOf(serverContacts.getJSONObject(i));
			if (rawContact != null) {
				contacts.add(rawContact);
			}
		}
		return contacts;
	}

	/**
	 * Shared by every call in the process. It is bumped before each save, so successive files get
	 * the numbers 1, 2, 3 and so on.
	 */
	private static int counter = 0;

	/**
	 * Copies the stream, 1024 bytes at a time, into myFileJSON<n>.txt at the root of external
	 * storage, overwriting any file with that name. Errors are only printed.
	 */
	private static void saveToFileResponse(InputStream is) {
		try {
			counter++;

			File root = Environment.getExternalStorageDirectory();

			String localFilePath = root.getPath() + "/myFileJSON" + counter
					+ ".txt";

			FileOutputStream fos = new FileOutputStream(localFilePath, false);

			OutputStream os = new BufferedOutputStream(fos);

			byte[] buffer = new byte[1024];
			int byteRead = 0;

			while ((byteRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, byteRead);
			}

			os.close();
			fos.close();

		} catch (Exception _e) {
			_e.printStackTrace();
		}

	}

	/**
	 * Download a user's avatar from the server.
	 * 
	 * @param avatarUrl
	 *            The URL of the avatar to download.
	 * @return a byte[] array of a JPEG image or null if an error occurs.
	 */
	public static byte[] downloadAvatar(final String avatarUrl) {
		// Stays null for an empty URL, an image that cannot be decoded, a malformed URL or an I/O
		// failure.
		byte[] avatarBytes = null;
		
		if (!TextUtils.isEmpty(avatarUrl)) {
			
			try {
				Log.i(TAG, "Downloading avatar: " + avatarUrl);
				final URL url = new URL(avatarUrl);
				final HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.connect();
				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					final Bitmap avatar = BitmapFactory.decodeStream(
							connection.getInputStream(), null, options);
					// decodeStream returns null when the bytes are not a decodable image, and the
					// finally block still disconnects.
					if (avatar == null) {
						return null;
					}
					
					// Convert it to JPEG
					Log.i(TAG, "Converting avatar to JPEG");
					// The starting capacity is four bytes per pixel, so a 100 by 100 avatar begins
					// with a 40000 byte buffer.
					final ByteArrayOutputStream convertStream = new ByteArrayOutputStream(
							avatar.getWidth() * avatar.getHeight() * 4);
					avatar.compress(Bitmap.CompressFormat.JPEG, 95, convertStream);
					convertStream.flush();
					convertStream.close();
					// Recycling frees the bitmap's pixels, so it must follow compress. The JPEG
					// bytes already live in convertStream.
					avatar.recycle();
					avatarBytes = convertStream.toByteArray();
				} finally {
					
					// Runs on the early null return too, so the connection is always released once
					// connect has succeeded.
					connection.disconnect();
					
				}
			} catch (final MalformedURLException muex) {
				Log.e(TAG, "Malformed avatar URL: " + avatarUrl);
			} catch (final IOException ioex) {
				Log.e(TAG, "Failed to download user avatar: " + avatarUrl);
			}
	
			
		}
		return avatarBytes;
		
	}
	/**
	 * Always returns null, whatever id is given.
	 */
	public static byte[] downloadAvatarBycontactId(final String ContactId) {
		return null;
		
	}
}
