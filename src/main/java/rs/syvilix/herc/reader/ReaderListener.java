/*
 * Callbacks for reader and card events: presence, read start and end, the recognized card, a wrong
 * card, a read error, and log text.
 */
package rs.syvilix.herc.reader;

import rs.syvilix.herc.cards.ECard;

/**
 * Dogadjaji citaca i kartice.
 */
public interface ReaderListener {

	void readerPresent(String readerName);

	void readerRemoved();

	void cardPresent();

	void cardInserted(ECard card);

	void cardReadError(String message);

	void cardRemoved();

	void cardReadStart();

	void cardReadEnd();

	void cardWrong();

	void logAction(String text);
}
