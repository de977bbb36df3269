/*
 * Thread that watches one CardTerminal and reports card events to its listeners. It starts itself
 * in the constructor but waits until the first listener is added; then, for each card, it reports
 * presence, connects, and reports a recognized card, a wrong card or a read error, waits for
 * removal, disconnects and reports removal. Any other exception, including one from the terminal
 * waits, ends the thread.
 */
package rs.syvilix.herc.reader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import rs.syvilix.herc.cards.ECard;

/**
 * Prati jedan citac: ubacivanje i vadjenje kartice. Zavrsava se kada citac otkaze ili nestane.
 */
public class Reader extends Thread {
	protected static final Logger logger = Logger.getLogger(Reader.class.getCanonicalName());
	private final CardTerminal terminal;
	private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener>();

	public Reader(CardTerminal terminal) {
		this.terminal = terminal;
		start();
	}

	public void addCardListener(ReaderListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
			// Wakes run, which waits on this list until it is not empty.
			listeners.notifyAll();
		}
	}

	private void fire(Consumer<ReaderListener> event) {
		listeners.forEach(event);
	}

	public void run() {
		try {
			// dogadjaji cekaju prvog slusaoca, da se nijedan ne izgubi
			synchronized (listeners) {
				while (listeners.isEmpty())
					listeners.wait();
			}
			// A timeout of 0 waits without limit.
			while (terminal.waitForCardPresent(0)) {
				fire(ReaderListener::cardPresent);
				Card card = null;
				try {
					card = terminal.connect("*");
					ECard eCard = ECard.getInstance(card);
					fire(eCard != null ? l -> l.cardInserted(eCard) : ReaderListener::cardWrong);
				} catch (CardException e) {
					logger.log(Level.WARNING, "Greska pri citanju kartice", e);
					fire(l -> l.cardReadError(e.getMessage()));
				}
				// Waiting for removal before the next loop gives one insert event per card, and
				// cardRemoved follows even after a read error.
				terminal.waitForCardAbsent(0);
				if (card != null) {
					try {
						card.disconnect(false);
					} catch (CardException e) {
						// kartica je vec izvadjena
					}
				}
				fire(ReaderListener::cardRemoved);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Citac nije dostupan", e);
		}
	}
}
