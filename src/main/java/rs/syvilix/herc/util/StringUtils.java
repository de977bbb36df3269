package rs.syvilix.herc.util;

public class StringUtils {

	 /**
	  * Two hex digits per byte, high digit first: "7F49" gives {0x7F, 0x49}. The length must be
	  * even; an odd length reads past the end at charAt(i+1) and throws.
	  */
	 public static byte[] parseHexString(String hexString){
	      int len = hexString.length();
	      byte[] data = new byte[len / 2];
	      for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) 
	            ((Character.digit(hexString.charAt(i), 16) << 4)
	                 + Character.digit(hexString.charAt(i+1), 16));
	      }
	      return data;
	 }
	 
	 /**
	  * Metoda koja proverava da li string postoji
	  * 
	  * @param toBeChecked
	  *            string koji se proverava
	  * @return <code>true</code> - ukoliko string postoji, <code>false</code> -
	  *         inace
	  */
	 public static boolean exists(String toBeChecked) {
		// Whitespace-only strings count as not existing.
		if (toBeChecked == null || toBeChecked.trim().equals(""))
			return false;
		else
			return true;
	}
	 
	/**
	 * Vraca tekstualni oblik objekta, ili prazan string ukoliko je objekat null.
	 * @param obj objekat
	 * @return Vraca tekstualni oblik objekta ili prazan string
	 */
	public static String notNull( Object obj ) {
		if( obj == null ) return "";
		return obj.toString();
	}
	 
	 
	/**
	 * Vraca hesiranu lozinku.
	 * @param sifra sifra
	 * @return Vraca hesirani string lozinke
	 */
	public static String hashPassword( String sifra ) {
		// SHA-1 hex of the MD5 hex string. Both hex forms drop leading zeros, so zero-padding
		// either one would change every stored hash. A null password hashes "".
		return SHA1.getInstance().getSHA1String( MD5.getInstance().getMD5HexString( sifra ) );
	}
	
	
	/**
	 * Vraca konvertovan string u latinici.
	 * 
	 * @param text
	 *            Ulazni string u cirilici.
	 * @return Vraca konvertovan string u latinici.
	 */
	public static String fromCirilicaToLatinica(String text) {
		String tmpStr = text;
		if (tmpStr == null)
			return "";
		// Most letters map one-to-one. џ, љ and њ become two letters, and their capitals become
		// title case: "ЉУБА" gives "LjUBA". Characters outside the table pass through unchanged.
		tmpStr = tmpStr.replaceAll("\u0452", "\u0111").replace('\u0402', '\u0110').replace("\u045f", "d\u017e")
				.replace("\u040f", "D\u017e").replace('\u0448', '\u0161').replace('\u0428', '\u0160').replace('\u0436', '\u017e')
				.replace('\u0416', '\u017d').replace('\u0447', '\u010d').replace('\u0427', '\u010c').replace('\u045b', '\u0107')
				.replace('\u040b', '\u0106').replace('\u0410', 'A').replace('\u0430', 'a').replace('\u0435', 'e').replace('\u0415', 'E')
				.replace('\u0418', 'I').replace('\u0438', 'i').replace('\u041e', 'O').replace('\u043e', 'o').replace('\u0423', 'U')
				.replace('\u0443', 'u').replace('\u0431', 'b').replace('\u0411', 'B').replace('\u0432', 'v').replace('\u0412', 'V')
				.replace('\u0433', 'g').replace('\u0413', 'G').replace('\u0434', 'd').replace('\u0414', 'D').replace('\u0436', '\u017e')
				.replace('\u0416', '\u017d').replace('\u0437', 'z').replace('\u0417', 'Z').replace('\u0458', 'j').replace('\u0408', 'J')
				.replace('\u043a', 'k').replace('\u041a', 'K').replace('\u043b', 'l').replace('\u041b', 'L').replace('\u043c', 'm')
				.replace('\u041c', 'M').replace('\u043d', 'n').replace('\u041d', 'N').replace('\u043f', 'p').replace('\u041f', 'P')
				.replace('\u0440', 'r').replace('\u0420', 'R').replace('\u0441', 's').replace('\u0421', 'S').replace('\u0442', 't')
				.replace('\u0422', 'T').replace('\u045b', '\u0107').replace('\u040b', '\u0106').replace('\u0444', 'f')
				.replace('\u0424', 'F').replace('\u0445', 'h').replace('\u0425', 'H').replace('\u0446', 'c').replace('\u0426', 'C')
				.replace('\u0427', '\u010c').replace("\u0459", "lj").replace("\u0409", "Lj").replace("\u045a", "nj")
				.replace("\u040a", "Nj");
		return tmpStr;
	}
	
}
