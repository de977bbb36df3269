package rs.syvilix.herc.gui;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import standin.ClinicServer;

/**
 * One clinic server stand-in and one main window for all tests, as the program has one window: each
 * window starts its own reader threads at its first login.
 */
class Fixture {
	/**
	 * These are fixed ports that must be free. VPCD_PORT is where the virtual card connects.
	 */
	static final int TCP_PORT = 29110;
	static final int HTTP_PORT = 28080;
	static final int VPCD_PORT = 35963;
	static ClinicServer server;
	static Window window;

	/**
	 * One server and one window serve all tests in the JVM. The window is not reset, so one test's
	 * settings carry into the next.
	 */
	static synchronized Window window() throws Exception {
		if (window == null) {
			server = new ClinicServer(TCP_PORT, HTTP_PORT, stub("users.properties"));
			window = new Window();
			window.server.setText("localhost");
			window.port.setText(String.valueOf(TCP_PORT));
			window.url.setText("http://localhost:" + HTTP_PORT);
			window.username.setText("lekar");
		}
		return window;
	}

	/** A file of stubs/ (the tests run in target/). */
	static File stub(String name) {
		return new File("../stubs", name);
	}

	/** Logs in through the window's button, over the web service or over TCP. */
	static Window login(boolean webService) throws Exception {
		Window w = window();
		w.webService.setSelected(webService);
		w.password.setText("lozinka");
		// The queue is cleared, so await sees only requests from this login on.
		server.received.clear();
		w.loginButton.doClick();
		// TCP requests are uppercase, web service requests lowercase.
		assertNotNull(await(webService ? "login lekar" : "LOGIN lekar", 5));
		return w;
	}

	/** The first request the stand-in accepts that starts with prefix, or null after the timeout. */
	static String await(String prefix, int seconds) throws InterruptedException {
		// Once the deadline passes, poll returns at once with null. Lines not matching the prefix
		// are dropped for good.
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (String line; (line = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (line.startsWith(prefix))
				return line;
		}
		return null;
	}

	static String log(Window w) throws Exception {
		// An empty task waits until earlier log appends queued by logAction have run.
		SwingUtilities.invokeAndWait(() -> {});
		return w.log.getText();
	}
}
