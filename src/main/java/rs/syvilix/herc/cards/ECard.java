package rs.syvilix.herc.cards;

import java.awt.Image;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import org.bouncycastle.util.encoders.Hex;

/**
 * Kartica u citacu; vrsta se prepoznaje po aplikaciji koju kartica selektuje.
 */
public abstract class ECard {

	protected final Logger logger = Logger.getLogger(getClass().getCanonicalName());

	static final String EID_AID = "F0496173456363526F6F74";
	static final String ZK_AID = "F38100000253455256535A4B01";

	public abstract EInfo readInfo() throws CardException;

	public abstract Image readPhoto() throws CardException;

	public abstract boolean hasPhoto();

	public abstract String getCardType();

	/**
	 * Pravi odgovarajucu karticu za povezanu karticu, ili null ako kartica nije ni licna ni zdravstvena.
	 */
	public static ECard getInstance(Card card) throws CardException {
		// The eID application is tried first, so a card that selects both applications is taken as
		// a Licna karta. Null means neither application answered 9000.
		if (selects(card, EID_AID))
			return new LicnaKartaCardMImpl(card);
		if (selects(card, ZK_AID))
			return new ZdravstvenaKartica(card);
		return null;
	}

	static boolean selects(Card card, String aid) throws CardException {
		// This is SELECT by name (INS A4, P1 04) with no Le. Only status 9000 counts as a match,
		// and any other status means the card is not of this kind.
		return card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, Hex.decode(aid))).getSW() == 0x9000;
	}
}
