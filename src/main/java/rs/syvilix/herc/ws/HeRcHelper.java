/*
 * Sends JSON POST requests to a configured service and turns the replies into strings or
 * exceptions. Each public call builds a parameter map, and napraviPOST opens a connection at
 * Configuration.getUrl() plus the method name, serializes the map recursively into indented JSON
 * and writes it as the body. obradaStandardneGreske then turns every non-200 status into an
 * exception, and parseJSONObject reads the 200 body. login stores the returned token in the shared
 * static field token, which logout, keepAlive and cardAction send as a Bearer header, so login has
 * to succeed first for those calls to carry it.
 */
package rs.syvilix.herc.ws;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.syvilix.herc.conf.Configuration;
import rs.syvilix.herc.conf.ConfigurationException;
import rs.syvilix.herc.util.StringUtils;

public class HeRcHelper {

	private static Logger logger = Logger.getLogger(HeRcHelper.class.getCanonicalName());
	/**
	 * Set by login, read by the token-carrying calls, and cleared by a successful logout.
	 */
	public static String token = null;
	
	
	/**
	 * The connect timeout is 15 seconds, and a read timeout of 0 lets reads wait without limit.
	 * connect() runs before any body is written.
	 */
	private static HttpURLConnection napraviPOSTConnection(String metod, String accessToken) throws IOException, ConfigurationException {

		URL serviceUrl = new URL(Configuration.getUrl() + metod);
		HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("charset", "utf-8");
		// When StringUtils.exists rejects the token, the request goes out with no Authorization
		// header.
		if(StringUtils.exists(accessToken)) {
			conn.setRequestProperty("Authorization", "Bearer "+accessToken);
		}
		conn.setDoOutput(true);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(0);
		conn.connect();
		logger.info(serviceUrl.toString());
		return conn;
	}
	
	/**
	 * Order of steps: open the connection, serialize the parameters, log, then write the body.
	 */
	private static HttpURLConnection napraviPOST(String metod, Map<String, Object> params, String accessToken) throws Exception {
		HttpURLConnection conn = napraviPOSTConnection(metod, accessToken);
		String content = napraviStandardniJSONZahtev(params);
		// request bodies carrying a password are never logged
		if(!Configuration.getLDAP() && !params.containsKey("password")) {
			// With LDAP on, every request takes the else branch. For example, test has no
			// username, so it logs "login with username: null".
			logger.info(content);
		}else {
			logger.info("login with username: " + params.get("username"));
		}
		
		snimiPOSTSadrzaj(conn, content);
		
		return conn;
	}
	
	private static HttpURLConnection napraviPOST(String metod, Map<String, Object> params) throws Exception {
		return napraviPOST(metod, params, null);
	}
	
	/**
	 * Each map entry goes through staviObjekatUJSONObject, and the result is indented by 2. A
	 * JSONException surfaces as a generic Exception without its detail.
	 */
	private static String napraviStandardniJSONZahtev(Map<String, Object> polja) throws Exception {
		try {
			JSONObject root = new JSONObject();

			for (String polje : polja.keySet()) {
				staviObjekatUJSONObject(root, polje, polja.get(polje));
			}
			return root.toString(2);
		} catch (JSONException e) {
			throw new Exception("Došlo je do greške!");
		}

	}

	/**
	 * Lists and maps recurse. Numbers and booleans stay JSON numbers and booleans, and anything
	 * else becomes its toString() text. Map keys are cast to String.
	 */
	private static void staviObjekatUJSONObject(JSONObject object, String key, Object value) throws JSONException {
		if (value == null) {
			object.put(key, JSONObject.NULL);
		} else if (value instanceof List<?>) {
			JSONArray arr = napraviJSONArray((List<?>) value);
			object.put(key, arr);
		} else if (value instanceof Map<?, ?>) {
			JSONObject obj = napraviJSONObject((Map<String, ?>) value);
			object.put(key, obj);
		} else if (value instanceof Number || value instanceof Boolean) {
			object.put(key, value);
		} else {
			object.put(key, value.toString());
		}
	}

	private static JSONObject napraviJSONObject(Map<String, ?> mapa) throws JSONException {
		JSONObject obj = new JSONObject();
		for (String polje : mapa.keySet()) {
			staviObjekatUJSONObject(obj, polje, mapa.get(polje));
		}
		return obj;
	}

	/**
	 * The body is encoded as UTF-8. Closing the writer also closes the connection's output stream,
	 * which completes the request body.
	 */
	private static void snimiPOSTSadrzaj(HttpURLConnection conn, String content) throws IOException {
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));

		writer.write(content);

		writer.close();
		wr.close();

		wr.flush();
	}

	/**
	 * A null list gives an empty JSON array.
	 */
	private static JSONArray napraviJSONArray(List<?> list) throws JSONException {
		JSONArray arr = new JSONArray();
		if (list != null) {
			for (Object polje : list) {
				staviObjekatUJSONArray(arr, polje);
			}
			return arr;
		}
		return arr;
	}

	/**
	 * Uses the same type rules as staviObjekatUJSONObject, applied to array elements.
	 */
	private static void staviObjekatUJSONArray(JSONArray array, Object value) throws JSONException {
		if (value == null) {
			array.put(JSONObject.NULL);
		} else if (value instanceof List<?>) {
			JSONArray arr = napraviJSONArray((List<?>) value);
			array.put(arr);
		} else if (value instanceof Map<?, ?>) {
			JSONObject obj = napraviJSONObject((Map<String, ?>) value);
			array.put(obj);
		} else if (value instanceof Number || value instanceof Boolean) {
			array.put(value);
		} else {
			array.put(value.toString());
		}
	}

	private static String dohvatiResponseString(InputStream input) throws IOException {
		// A response without a body (no error stream) reads as empty.
		if (input == null)
			return "";
		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			// Lines are joined with "\n", so CRLF endings become LF and a final newline is
			// dropped.
			return buffer.lines().collect(Collectors.joining("\n"));
		}
	}

	public static String parseString(JSONObject obj, String key) throws JSONException {
		Object val = obj.has(key) ? obj.get(key) : "";
		// A missing key or JSON null gives "". Other values give their text, so 5 gives "5" and
		// true gives "true".
		return val == null || val.equals(JSONObject.NULL) ? "" : val.toString();
	}

	private static void obradaStandardneGreske(HttpURLConnection conn) throws Exception {

		if (conn.getResponseCode() == 200) {
			return;
		}

		try {

			logger.info(conn.getResponseCode() + " " + conn.getResponseMessage());

			String response = dohvatiResponseString(conn.getErrorStream());
			// An empty error body becomes an empty object, so the fallback message below is used.
			JSONObject objekat = StringUtils.exists(response) ? new JSONObject(response) : new JSONObject();
			logger.info(objekat.toString(2));
			String poruka = "";
			// Precedence is "messages", then "greska", then "message". For example, a messages
			// array ["a","b"] gives "a\nb".
			if (objekat.has("messages")) {
				JSONArray message = objekat.getJSONArray("messages");
				for (int i = 0; i < message.length(); i++) {
					poruka += ((i == 0 ? "" : "\n") + message.getString(i));
				}
			}
			else if(objekat.has("greska")) {
				poruka = parseString(objekat, "greska");
			}else if(objekat.has("message")) {
				poruka = objekat.getString("message");
			}
			// A 200 returns earlier; any other status becomes an exception carrying the server's
			// message, or the status when there is none.
			if (!StringUtils.exists(poruka)) {
				poruka = conn.getResponseCode() + " " + conn.getResponseMessage();
			}
			throw new Exception("Poruka od Norvika: " + poruka);
		} catch (JSONException nfe) {
			throw new Exception("Sadržaj odgovora nije dobro formatiran");
		}
	}

	/**
	 * Reads and parses the success body, and an empty body gives an empty object.
	 */
	private static JSONObject parseJSONObject(HttpURLConnection conn) throws IOException, Exception {

		// Called after obradaStandardneGreske, so the status is 200.
		try {
			logger.info(conn.getResponseCode() + " " + conn.getResponseMessage());
			String response = dohvatiResponseString(conn.getInputStream());
			JSONObject objekat = StringUtils.exists(response) ? new JSONObject(response) : new JSONObject();
			// the session token is not logged
			logger.info(objekat.has("token") ? "Primljen token" : objekat.toString(2));
			return objekat;
		} catch (JSONException nfe) {
			throw new Exception("Sadržaj odgovora nije dobro formatiran");
		} 
	}
	
	public static String login(String username, String password) throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("username", username);
		// With LDAP on, the password is sent as typed. Otherwise it is sent hashed by
		// StringUtils.hashPassword.
		if(Configuration.getLDAP()) {
			params.put("password", password);
		} else {
			params.put("password", StringUtils.hashPassword(password));
		}
		HttpURLConnection conn = napraviPOST("login", params);
		obradaStandardneGreske(conn);
		JSONObject obj = parseJSONObject(conn);
		String tok = parseString(obj, "token");
		// A reply without "token" stores "", which napraviPOSTConnection then treats as no token
		// if StringUtils.exists rejects empty strings.
		token = tok;
		return tok;
	}
	
	public static synchronized boolean test() throws Exception {
		Map<String, Object> params = new HashMap<>();
		// The body is "{}" and no Authorization header is sent.
		HttpURLConnection conn = napraviPOST("test", params);
		obradaStandardneGreske(conn);
		JSONObject obj = parseJSONObject(conn);
		String con = parseString(obj, "connected");
		// Boolean.parseBoolean is true only for "true" in any letter case. A missing "connected" key
		// gives "", which reads as false.
		return Boolean.parseBoolean(con);
	}
	
	public static synchronized void logout() throws Exception {
		Map<String, Object> params = new HashMap<>();
		HttpURLConnection conn = napraviPOST("logout", params, token);
		obradaStandardneGreske(conn);
		// Reached only on status 200, because an error status throws first and leaves the token in
		// place.
		token = null;
	}
	
	public static String keepAlive() throws Exception {
		Map<String, Object> params = new HashMap<>();
		HttpURLConnection conn = napraviPOST("keepAlive", params, token);
		obradaStandardneGreske(conn);
		JSONObject obj = parseJSONObject(conn);
		// Returns the reply's "SAVED" field, or "" when it is absent.
		String saved = parseString(obj, "SAVED");
		logger.warning(saved);
		return saved;
	}
	
	public static synchronized void cardAction(String name, String resurs) throws Exception {
		
		Map<String, Object> params = new HashMap<>();
		params.put("action", name);
		// resurs is the endpoint path appended to the configured URL. Only the status is checked,
		// and the response body is not read.
		HttpURLConnection conn = napraviPOST(resurs, params, token);
		obradaStandardneGreske(conn);
	}
}
