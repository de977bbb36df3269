/*
 * Checks that the window opened by main shows the saved address and the default port when no port
 * is saved, and that a failed connection test still stores the new port.
 */
package rs.syvilix.herc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.Test;

import rs.syvilix.herc.conf.Configuration;

public class WindowTest {

	@Test
	public void mainShowsTheSavedSettingsAndKeepsNewOnes() throws Exception {
		Configuration.setServerAddress("localhost");
		Configuration.setServerPort("");
		Window.main(new String[0]);
		Window w = (Window) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Window && f.isVisible()).findFirst().get();
		assertEquals("localhost", w.server.getText());
		assertEquals(String.valueOf(Configuration.DEFAULT_PORT), w.port.getText());

		// nothing listens on port 1: the test fails, and the new port is kept
		w.port.setText("1");
		w.webService.setSelected(false);
		w.testButton.doClick();
		assertTrue(Fixture.log(w).contains("Nije uspešna konekcija na server"));
		// saveSettings runs before the connection attempt, so the port is stored even though the
		// test fails.
		assertEquals(Integer.valueOf(1), Configuration.getServerPort());
		w.dispose();
	}
}
