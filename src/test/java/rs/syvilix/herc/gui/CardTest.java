/*
 * End-to-end card tests: each test logs in over TCP, puts a virtual card with the given data into
 * the virtual reader, and checks the event lines the ClinicServer receives. While the card is in,
 * an action may answer the CAN dialog, which is found among the open AWT windows and filled by
 * setting its text field and calling its button's listeners.
 */
package rs.syvilix.herc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import standin.VirtualCard;

/**
 * Cards on pcscd's virtual reader, read by the reader threads the window starts at login; the
 * events reach the clinic server stand-in. The CAN dialog is answered from here.
 */
public class CardTest {

	/**
	 * Waits for CARD_PRESENT, runs the action, and waits up to 30 s for the expected event.
	 * Closing the virtual card then removes it, which must give CARD_REMOVED. Returns the event
	 * line.
	 */
	private static String insertAndAwait(File data, String event, CardAction whileIn) throws Exception {
		Fixture.login(false);
		String line;
		try (VirtualCard card = new VirtualCard(data, Fixture.VPCD_PORT)) {
			assertNotNull(Fixture.await("CARD_PRESENT", 10));
			whileIn.run();
			line = Fixture.await(event, 30);
			assertNotNull(line);
		}
		assertNotNull(Fixture.await("CARD_REMOVED", 10));
		return line;
	}

	interface CardAction {
		void run() throws Exception;
	}

	/** The stand-in eID's data file with one more line, which overrides its key. */
	private static File eidCard(String line) throws Exception {
		File file = File.createTempFile("eid-card", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), Files.readString(Fixture.stub("eid-card.properties").toPath()) + "\n" + line + "\n");
		return file;
	}

	@Test
	public void eidWithTheRightCan() throws Exception {
		// an issuer of 95 characters makes EF 001C exactly one READ BINARY answer (DF bytes) long: its end is read as 6B00
		String issuer = "Uprava policije ".repeat(6).strip();
		String inserted = insertAndAwait(eidCard("issuer = " + issuer), "CARD_INSERTED", () -> enterCan(canDialog(null), "123456"));
		assertTrue(inserted, inserted.contains("\"value\":\"" + issuer + "\""));
		assertTrue(inserted, inserted.contains("\"DOC_REG_NO\":{\"label\":\"Broj dokumenta\",\"value\":\"123456789\""));
		assertTrue(inserted, inserted.contains("\"value\":\"Petrović\""));
		assertTrue(inserted, inserted.contains("\"value\":\"15.01.2023\""));
		assertTrue(inserted, inserted.contains("\"PERSONAL_NUMBER\":{\"label\":\"JMBG\",\"value\":\"1505985210017\""));
	}

	@Test
	public void eidWithAWrongCanAsksAgainAndAClosedDialogReadsTheDocumentOnly() throws Exception {
		// The first CAN is wrong, so a second dialog showing Pogresan CAN must appear; closing it
		// must still send CARD_INSERTED with the document number but without PERSONAL_NUMBER.
		String inserted = insertAndAwait(Fixture.stub("eid-card.properties"), "CARD_INSERTED", () -> {
			enterCan(canDialog(null), "654321");
			Dialog again = canDialog("Pogresan CAN");
			again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING));
		});
		assertTrue(inserted, inserted.contains("\"value\":\"123456789\""));
		assertFalse(inserted, inserted.contains("PERSONAL_NUMBER"));
	}

	@Test
	public void eidWhoseDataTheSignerDidNotSignOrWhoseSignerExpiredIsAReadError() throws Exception {
		// Each line changes the card so that the read fails even with the right CAN, and each must
		// give CARD_READ_ERROR.
		for (String line : new String[] { "signedSerialNumber = 0099999999", "signerValidDays = 0" })
			insertAndAwait(eidCard(line), "CARD_READ_ERROR", () -> enterCan(canDialog(null), "123456"));
	}

	@Test
	public void eidTakenOutBeforeTheCanIsEnteredIsAReadError() throws Exception {
		Fixture.login(false);
		Dialog dialog;
		try (VirtualCard card = new VirtualCard(Fixture.stub("eid-card.properties"), Fixture.VPCD_PORT)) {
			assertNotNull(Fixture.await("CARD_PRESENT", 10));
			dialog = canDialog(null);
		}
		// The dialog is answered only after the card has been taken out; the pause lets the
		// removal happen first.
		Thread.sleep(1000);
		enterCan(dialog, "123456");
		assertNotNull(Fixture.await("CARD_READ_ERROR", 30));
		assertNotNull(Fixture.await("CARD_REMOVED", 10));
	}

	@Test
	public void healthCard() throws Exception {
		String inserted = insertAndAwait(Fixture.stub("health-card.txt"), "CARD_INSERTED", () -> {});
		// Health card values must appear with their labels, including a Cyrillic surname and the
		// added VRSTA.
		for (String field : new String[] { "\"INSURER_ID\"", "\"LAST_NAME\":{\"label\":\"Prezime\",\"value\":\"Петровић\"", "\"PERMANENT\":{\"label\":\"Trajna\",\"value\":\"1\"", "\"GENDER\":{\"label\":\"Pol\",\"value\":\"1\"", "\"VRSTA\"" })
			assertTrue(inserted, inserted.contains(field));
	}

	@Test
	public void cardOfNeitherKind() throws Exception {
		// A null data file must give exactly the line WRONG_CARD.
		assertEquals("WRONG_CARD", insertAndAwait(null, "WRONG_CARD", () -> {}));
	}

	/** The visible CAN dialog; with a message, once it shows that message. */
	private static Dialog canDialog(String message) throws InterruptedException {
		// Polls every 100 ms for up to 30 s; when a message is given, it must match a Label in the
		// dialog.
		for (int i = 0; i < 300; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof Dialog && "Unesi CAN".equals(((Dialog) w).getTitle()) && w.isVisible()
						&& (message == null || Arrays.stream(w.getComponents()).anyMatch(c -> c instanceof Label && message.equals(((Label) c).getText()))))
					return (Dialog) w;
			}
			Thread.sleep(100);
		}
		fail("No CAN dialog" + (message != null ? " with " + message : ""));
		return null;
	}

	private static void enterCan(Dialog dialog, String can) {
		// Sets every TextField and calls every Button's listeners directly, in component order, so
		// the CAN is in place only if the field comes before the button.
		for (Component c : dialog.getComponents()) {
			if (c instanceof TextField)
				((TextField) c).setText(can);
			if (c instanceof Button)
				for (ActionListener l : ((Button) c).getActionListeners())
					l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Unesi"));
		}
	}
}
