/*
 * Talks to the configured server over a line-based socket protocol. Each public call opens a new
 * connection, writes a command line followed by the token and any parameters, reads one reply line
 * where only SUCCESS counts, and closes the connection in finally. login must succeed first, since
 * logout, keepalive and send return early when the shared static token is missing. Failures in
 * keepalive and send call window.disconnect(true).
 */
package rs.syvilix.herc.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import rs.syvilix.herc.conf.Configuration;
import rs.syvilix.herc.gui.Window;
import rs.syvilix.herc.util.StringUtils;

public class ServerSender {
	protected static final Logger logger = Logger.getLogger(ServerSender.class.getCanonicalName());
	/**
	 * Read timeout in milliseconds; a slower reply makes readLine throw SocketTimeoutException,
	 * which is handled as an IOException failure.
	 */
	private static final int READ_TIMEOUT = 10000; // 10 seconds
    private Window window = null;
	private Socket server = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	
	// shared by every ServerSender (the window's, the keepalive's, each reader's), on their own threads
	private static volatile String token = null;
	/**
	 * Operation of the last send that got past the network; send skips an operation equal to it.
	 * For example, CARD_REMOVED then CARD_REMOVED sends once, while CARD_REMOVED, CARD_INSERTED,
	 * CARD_REMOVED sends all three.
	 */
	private static volatile String lastAction = null;
	
	public ServerSender(Window window) {
		this.window = window;
	}
	
	/**
	 * Exceptions are only logged, leaving any field not yet assigned as it was (null on a fresh
	 * instance); callers check the fields before writing.
	 */
	private void init() {
		try {
			server = new Socket(Configuration.getServerAddress(), Configuration.getServerPort());
			server.setSoTimeout(READ_TIMEOUT);
			in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)); 
			// Autoflush makes each println go out before the blocking readLine.
			out = new PrintWriter(new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8), true);
		} catch (Exception e) {
			logger.severe(e.getLocalizedMessage());
		}
	}
	
	public static void setToken(String token) {
		ServerSender.token = token;
	}
	
	private void close() {
		if (in != null)
			try {
				in.close();
			} catch (IOException io) {
				// ignored
			}
		if (out != null)
			out.close();
		if (server != null) {
			try {
				server.close();
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}
	
	public synchronized boolean test() {
		init();
		if (server == null || out == null || in == null) {
			logger.severe("Ne postoji konekcija ka serveru");
			return false;
		}
		try {
			out.println("TEST");
			String response = in.readLine();
			boolean success = "SUCCESS".equals(response);
			if (!success) {
				this.window.logAction("Nije uspešna konekcija na server");
				logger.severe("Nije dobar odgovor od servera");
			}else {
				this.window.logAction("Uspešna konekcija na server");
			}
			return success;
		} catch (IOException io) {
			logger.severe(io.getLocalizedMessage());
			return false;
		} finally {
			close();
		}
	}
	
	public synchronized String login(String username, String password) {
		init();
		if (server == null || out == null || in == null) {
			logger.severe("Ne postoji konekcija ka serveru");
			return null;
		}
		try {
			out.println("LOGIN");
			JSONObject object = new JSONObject();
			object.put("username", username);
			// The password goes out as StringUtils.hashPassword of the input, inside one JSON line
			// after LOGIN.
			object.put("password", StringUtils.hashPassword(password));
			out.println(object.toString());
			String response = in.readLine();
			boolean success = "SUCCESS".equals(response);
			if (!success) {
				logger.severe("Nije uspesna prijava");
				this.window.logAction("Nije uspešna prijava");
				return null;
			}else {
				this.window.logAction("Uspešna prijava");
			}
			// A new session starts with no last action, so the first send after login is never
			// skipped as a repeat.
			lastAction = null;
			// After SUCCESS, the next line is the token; this local hides the static field, which
			// setToken then updates for all instances.
			String token = in.readLine();
			setToken(token);
			return token;
		} catch (IOException io) {
			logger.severe(io.getLocalizedMessage());
			return null;
		} catch (JSONException je) {
			logger.severe(je.getLocalizedMessage());
			return null;
		} finally {
			close();
		}
	}

	public synchronized void logout() {
		if (! StringUtils.exists(token)) {
			logger.info("Ne pokusavam odjavu, jer nisam ni prijavljen");
			return;
		}
		init();
		if (server == null || out == null || in == null) {
			logger.severe("Ne postoji konekcija ka serveru");
			return;
		}
		try {
			out.println("LOGOUT");
			out.println(token);
			String response = in.readLine();
			boolean success = "SUCCESS".equals(response);
			if (!success) {
				logger.severe("Nije uspesna odjava");
				this.window.logAction("Nije uspešna odjava");
			}else {
				this.window.logAction("Uspešna odjava");
			}
			return;
		} catch (IOException io) {
			logger.severe(io.getLocalizedMessage());
			return;
		} finally {
			close();
		}
	}

	public synchronized void keepalive() {
		if (! StringUtils.exists(token)) {
			logger.info("Ne pokusavam keepalive, jer nisam ni prijavljen");
			return;
		}
		init();
		if (server == null || out == null || in == null) {
			logger.severe("Ne postoji konekcija ka serveru");
			// Without a connection the session is treated as lost.
			this.window.disconnect(true);
			return;
		}
		try {
			out.println("KEEPALIVE");
			out.println(token);
			String response = in.readLine();
			boolean success = "SUCCESS".equals(response);
			if (!success) {
				logger.warning("Nije uspesan keepalive. Smatram da sam izlogovan");
				this.window.disconnect(true);
			}
			return;
		} catch (IOException io) {
			logger.severe(io.getLocalizedMessage());
			this.window.disconnect(true);
			return;
		} finally {
			close();
		}
	}

	public synchronized void send(String operation, String params) {
		if (! StringUtils.exists(token)) {
			logger.info("Ne pokusavam slanje operacije "+operation+", jer nisam ni prijavljen");
			return;
		}
		if (operation.equals(ServerSender.lastAction)) {
			logger.info("Ne pokusavam slanje operacije "+operation+", jer sam je upravo poslao");
			return;
		}
		init();
		if (server == null || out == null || in == null) {
			logger.severe("Ne postoji konekcija ka serveru");
			this.window.disconnect(true);
			return;
		}
		try {
			out.println(operation);
			out.println(token);
			// params goes out as a third line only when StringUtils.exists accepts it.
			if (StringUtils.exists(params))
				out.println(params);
			String response = in.readLine();
			boolean success = "SUCCESS".equals(response);
			if (!success) {
				logger.severe("Nije dobar odgovor od servera");
				this.window.logAction("Nije dobar odgovor od servera");
				this.window.disconnect(true);
			}else {
				this.window.logAction("Server kaže OK");
			}
			// Recorded even when the reply was not SUCCESS, as long as no IOException occurred.
			lastAction = operation;
			return;
		} catch (IOException io) {
			logger.severe(io.getLocalizedMessage());
			this.window.disconnect(true);
			return;
		} finally {
			close();
		}
	}
}
