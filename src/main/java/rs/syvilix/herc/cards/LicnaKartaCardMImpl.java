package rs.syvilix.herc.cards;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

/**
 * Licna karta (eID) koja elementarne fajlove cita selekcijom pa citanjem celog fajla.
 */
public class LicnaKartaCardMImpl extends LicnaKartaCardM {

	public LicnaKartaCardMImpl(Card card) {
		super(card);
	}

	@Override
	protected byte[] readElementaryFile(int filename, boolean isExtended) throws CardException {
		selectFile(filename);
		return readBinaryFile();
	}

	@Override
	public String getCardType() {
		return "Licna karta";
	}
}
