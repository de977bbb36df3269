// Stand-in for the clinic server, which can't be had here. It serves the TCP line protocol
// (rs.syvilix.herc.server.ServerSender) and the JSON web service (rs.syvilix.herc.ws.HeRcHelper)
// as the client code speaks them. Written for tests and manual runs.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;

import com.sun.net.httpserver.*;

import rs.syvilix.herc.util.StringUtils;

public class ClinicServer {
	private static final String PATH = "/klinika/api/cardReader/";
	private static final Set<String> WITH_PARAMS = Set.of("READER_PRESENT", "CARD_INSERTED", "CARD_READ_ERROR", "PHOTO_LOADED");
	private static final Set<String> NO_PARAMS = Set.of("READER_REMOVED", "CARD_PRESENT", "CARD_REMOVED", "WRONG_CARD");
	private static final Set<String> EVENTS = Set.of("readerPresent", "readerRemoved", "cardInserted", "cardReadError", "photoLoaded");

	/** Every accepted request: "OPERATION" or "OPERATION data". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final Properties users = new Properties();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final ServerSocket tcp;
	private final HttpServer http;

	public ClinicServer(int tcpPort, int httpPort, File usersFile) throws IOException {
		try (Reader r = Files.newBufferedReader(usersFile.toPath(), UTF_8)) {
			users.load(r);
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(tcpPort, 50, lo);
		try {
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		} catch (IOException e) {
			tcp.close();
			throw e;
		}
		http.createContext(PATH, this::handle);
		daemon(this::acceptLoop);
		// the HTTP dispatcher thread takes the daemon flag of the thread that starts it
		try {
			daemon(http::start).join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void forgetTokens() {
		tokens.clear();
	}

	public void close() {
		try (tcp) {
			http.stop(0);
		} catch (IOException e) {
			// ignored
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "ClinicServer");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Records an accepted request (before the client sees the answer) and passes the answer on. */
	private <T> T accept(String line, T answer) {
		received.add(line);
		System.out.println(line);
		return answer;
	}

	private boolean valid(String token) {
		return token != null && tokens.contains(token);
	}

	private String newToken() {
		String t = UUID.randomUUID().toString();
		tokens.add(t);
		return t;
	}

	/** Drops the token, if any, and passes the answer on. */
	private <T> T drop(String token, T answer) {
		if (token != null)
			tokens.remove(token);
		return answer;
	}

	private static JSONObject json(String s) {
		try { return new JSONObject(s); } catch (RuntimeException e) { return new JSONObject(); }
	}

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				daemon(() -> serve(s));
			} catch (IOException e) {
				if (!tcp.isClosed())
					System.err.println("ClinicServer tcp: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), UTF_8)) {
			s.setSoTimeout(10000);
			String op = in.readLine();
			if (op != null) {
				out.write(answer(op, in) + "\n");
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("ClinicServer tcp: " + e);
		}
	}

	private String answer(String op, BufferedReader in) throws IOException {
		if (op.equals("TEST"))
			return accept(op, "SUCCESS");
		if (op.equals("LOGIN")) {
			JSONObject o = json(in.readLine());
			String user = o.optString("username"), plain = users.getProperty(user);
			if (plain == null || !StringUtils.hashPassword(plain).equals(o.optString("password")))
				return "FAILURE";
			return accept("LOGIN " + user, "SUCCESS\n" + newToken());
		}
		if (!op.equals("LOGOUT") && !op.equals("KEEPALIVE") && !WITH_PARAMS.contains(op) && !NO_PARAMS.contains(op))
			return "FAILURE";
		String token = in.readLine();
		if (op.equals("LOGOUT"))
			return accept(op, drop(token, "SUCCESS"));
		String params = WITH_PARAMS.contains(op) ? in.readLine() : null;
		if (!valid(token) || (WITH_PARAMS.contains(op) && params == null))
			return "FAILURE";
		return accept(params == null ? op : op + " " + params, "SUCCESS");
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String method = ex.getRequestURI().getPath().substring(PATH.length());
			JSONObject body = json(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
			JSONObject empty = new JSONObject();
			switch (method) {
			case "login" -> {
				String user = body.optString("username"), plain = users.getProperty(user), given = body.optString("password");
				if (plain == null || !(given.equals(plain) || given.equals(StringUtils.hashPassword(plain))))
					send(ex, 401, new JSONObject().put("message", "Pogrešno korisničko ime ili lozinka"));
				else
					send(ex, 200, accept("login " + user, new JSONObject().put("token", newToken())));
			}
			case "test" -> send(ex, 200, accept("test", new JSONObject().put("connected", true)));
			case "logout" -> send(ex, 200, accept("logout", drop(token, empty)));
			case "keepAlive" -> send(ex, 200, valid(token) ? accept("keepAlive", new JSONObject().put("SAVED", "true"))
					: new JSONObject().put("SAVED", "false"));
			default -> {
				if (!EVENTS.contains(method))
					send(ex, 404, new JSONObject().put("message", "Nepoznata metoda " + method));
				else if (!valid(token))
					send(ex, 401, new JSONObject().put("message", "Niste prijavljeni"));
				else
					send(ex, 200, accept(method + " " + body.optString("action"), empty));
			}
			}
		}
	}

	private static void send(HttpExchange ex, int status, JSONObject o) throws IOException {
		byte[] b = o.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	public static void main(String[] args) throws Exception {
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 2911;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		ClinicServer s = new ClinicServer(tcpPort, httpPort, new File(args.length > 2 ? args[2] : "stubs/users.properties"));
		System.out.println("Clinic server stand-in on " + s.tcp.getInetAddress().getHostAddress() + ": TCP port " + s.tcp.getLocalPort()
				+ ", HTTP port " + s.http.getAddress().getPort() + " (POST " + PATH + "<method>)");
		Thread.currentThread().join();
	}
}
