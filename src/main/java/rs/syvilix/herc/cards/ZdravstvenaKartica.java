/*
 * Reads a health card's four data files over the basic channel and collects the known fields into
 * a ZdravstvenaKarticaInfo; the card has no photo. TAGMAPPER turns the card's two-byte record tags
 * into Tag values, readInfo selects and reads each file in chunks, and transmit turns any status
 * other than 9000 into a CardException, which ends the whole read.
 */
package rs.syvilix.herc.cards;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import rs.syvilix.herc.cards.ZdravstvenaKarticaInfo.Tag;
import rs.syvilix.herc.util.Utils;

/**
 * Zdravstvena kartica (RFZO): fajlovi 0D01 do 0D04, svaki sa zaglavljem od 4 bajta i zapisima
 * tag (2 bajta LE), duzina (2 bajta LE), vrednost.
 */
public class ZdravstvenaKartica extends ECard {

	final static Map<Integer, Tag> TAGMAPPER = new HashMap<Integer, Tag>() {
		private static final long serialVersionUID = 1L;

		{
			put(1553, Tag.INSURER_NAME);
			put(1554, Tag.INSURER_ID);
			put(1555, Tag.CARD_ID);
			put(1557, Tag.DATE_OF_ISSUE);
			put(1558, Tag.DATE_OF_EXPIRY);
			put(1559, Tag.CHIP_SERIAL_NUMBER);
			put(1560, Tag.PRINT_LANGUAGE);

			put(1569, Tag.INSURANT_NUMBER);
			put(1570, Tag.LAST_NAME);
			put(1571, Tag.LAST_NAME_LATIN);
			put(1572, Tag.FIRST_NAME);
			put(1573, Tag.FIRST_NAME_LATIN);
			put(1574, Tag.DATE_OF_BIRTH);

			put(1584, Tag.CARD_ID2);
			put(1585, Tag.DATE_OF_ISSUE2);
			put(1586, Tag.DATE_OF_EXPIRY2);
			put(1587, Tag.PERMANENT);

			// 0D04: tag 1600 + n je polje sa kodom 400 + n
			for (Tag tag : Tag.values()) {
				// Only Tag codes from 400 to 999 are mapped by this rule; any other tag is read
				// only if it is listed above.
				if (tag.getCode() >= 400 && tag.getCode() < 1000)
					put(1200 + tag.getCode(), tag);
			}
		}
	};

	private final Card card;

	public ZdravstvenaKartica(Card card) {
		this.card = card;
	}

	@Override
	public ZdravstvenaKarticaInfo readInfo() throws CardException {
		CardChannel channel = card.getBasicChannel();
		Map<Tag, String> fields = new LinkedHashMap<Tag, String>();
		for (int file = 0x0D01; file <= 0x0D04; file++) {
			transmit(channel, new CommandAPDU(0x00, 0xA4, 0x00, 0x00, new byte[] { (byte) (file >> 8), (byte) file }));
			// The first 4 bytes are the file header; its bytes 2 and 3 hold, little-endian, the
			// length of the records that follow it.
			byte[] header = transmit(channel, new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 4));
			int length = littleEndian(header, 2);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// READ BINARY returns at most 0xFF bytes, so the body is read from offset 4 in chunks;
			// for a length of 600 that is 255 bytes at 4, 255 at 259 and 90 at 514, ending at 604.
			for (int offset = 4; offset < length + 4; offset += 0xFF)
				content.writeBytes(transmit(channel, new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, Math.min(0xFF, length + 4 - offset))));
			byte[] records = content.toByteArray();
			// Each record is a 4-byte head followed by its value; the loop stops once fewer than 4
			// bytes remain, and records with unmapped tags are stepped over by their length.
			for (int i = 0; i + 4 <= records.length; i += 4 + littleEndian(records, i + 2)) {
				Tag tag = TAGMAPPER.get(littleEndian(records, i));
				if (tag != null)
					fields.put(tag, new String(records, i + 4, littleEndian(records, i + 2), tag.getCharset()));
			}
		}
		// The card kind is added after all the files, so it is always the last field.
		fields.put(Tag.VRSTA, getCardType());
		return new ZdravstvenaKarticaInfo(fields);
	}

	private static int littleEndian(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	private static byte[] transmit(CardChannel channel, CommandAPDU command) throws CardException {
		ResponseAPDU response = channel.transmit(command);
		if (response.getSW() != 0x9000)
			throw new CardException(String.format("Komanda %s nije uspela: status=%s", Utils.int2HexString(command.getINS()), Utils.int2HexString(response.getSW())));
		return response.getData();
	}

	@Override
	public Image readPhoto() throws CardException {
		return null;
	}

	@Override
	public boolean hasPhoto() {
		return false;
	}

	@Override
	public String getCardType() {
		return "Zdravstvena kartica";
	}
}
