/*
 * Runs one sequence for both TCP and the web service on the shared window: a connection test, a
 * refused login and then an accepted one, one event, a new login after the ClinicServer forgets
 * its tokens, and a logout, after which the event must not arrive.
 */
package rs.syvilix.herc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import rs.syvilix.herc.server.ServerSender;
import rs.syvilix.herc.ws.HeRcHelper;

/**
 * The clinic server jobs, once a protocol: test, login, an event, keepalive and reconnection, logout.
 */
public class ServerTest {

	interface Event {
		void send(Window w) throws Exception;
	}

	@Test
	public void tcpProtocol() throws Exception {
		protocol(false, "TEST", "CARD_READ_ERROR Greska pri citanju", w -> new ServerSender(w).send("CARD_READ_ERROR", "Greska pri citanju"));
	}

	@Test
	public void webServiceProtocol() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		// Captures every message HeRcHelper logs during the protocol.
		Logger.getLogger(HeRcHelper.class.getCanonicalName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		protocol(true, "test", "cardReadError Greska pri citanju", w -> HeRcHelper.cardAction("Greska pri citanju", "cardReadError"));
		// the login answer's token is not logged
		assertFalse(logged.toString(), logged.toString().contains("\"token\""));
	}

	private void protocol(boolean webService, String test, String event, Event sendEvent) throws Exception {
		Window w = Fixture.window();
		w.webService.setSelected(webService);
		w.testButton.doClick();
		assertEquals(test, Fixture.await(test, 5));
		assertTrue(Fixture.log(w).contains("Uspešna konekcija na server"));

		w.password.setText("pogresna");
		w.loginButton.doClick();
		// A wrong password must leave no accepted login request, checked for both spellings; the
		// second wait is 0 s because the first one already waited.
		assertNull(Fixture.await("LOGIN", 1));
		assertNull(Fixture.await("login", 0));
		assertTrue(Fixture.log(w).contains("Nije uspešna prijava"));

		Fixture.login(webService);
		sendEvent.send(w);
		assertEquals(event, Fixture.await(event, 5));

		// the stand-in forgets the token: keepalive fails, and the window logs in again
		Fixture.server.forgetTokens();
		// Allows up to 30 s for the keepalive to fail and for the window to send a new login.
		assertNotNull(Fixture.await(webService ? "login lekar" : "LOGIN lekar", 30));

		w.logoutButton.doClick();
		// After logout, a TCP send is expected not to throw and a web service send is expected to
		// throw; in both cases the event must not reach the ClinicServer within 2 s.
		try {
			sendEvent.send(w);
			assertFalse(webService);
		} catch (Exception refused) {
			assertTrue(webService);
		}
		assertNull(Fixture.await(event, 2));
	}
}
