package rs.syvilix.herc.reader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardTerminal;

import org.junit.Test;

import standin.VirtualCard;

public class ReaderTest {

	/** The second virtual reader, "Virtual PCD 00 01": the window's tests use the first. */
	private static final int VPCD_PORT = 35964;

	@Test
	public void aCardAlreadyInIsReportedToAListenerAddedLater() throws Exception {
		CardTerminal terminal = ReaderThread.getTerminalList().get(1);
		List<String> events = new CopyOnWriteArrayList<String>();
		ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderListener.class },
				(proxy, method, args) -> events.add(method.getName()) ? null : null);
		try (VirtualCard card = new VirtualCard(null, VPCD_PORT)) {
			terminal.waitForCardPresent(10000);
			Reader reader = new Reader(terminal);
			Thread.sleep(500);
			reader.addCardListener(listener);
			await(events, 2);
		}
		await(events, 3);
		assertEquals(Arrays.asList("cardPresent", "cardWrong", "cardRemoved"), events);
	}

	private static void await(List<String> events, int count) throws InterruptedException {
		for (int i = 0; i < 100 && events.size() < count; i++)
			Thread.sleep(100);
	}
}
