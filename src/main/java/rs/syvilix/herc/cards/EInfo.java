package rs.syvilix.herc.cards;

/**
 * Podaci procitani sa kartice.
 */
public interface EInfo {

	/**
	 * All fields as the text of one JSON object.
	 */
	String getCardInfoJson();
}
