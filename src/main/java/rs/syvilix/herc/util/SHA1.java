package rs.syvilix.herc.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <CODE>Klasa za pristup metodama za enkripciju zasnovane na SHA1</CODE>
 *
 */
public class SHA1 {

	private MessageDigest md = null;

	/**
	 * Single shared instance; all calls share one digest.
	 */
	private static SHA1 sha1 = null;
	
	private SHA1() {
		try {
			md = MessageDigest.getInstance("SHA1");
		}
		catch (NoSuchAlgorithmException e) {}
	}
	
	public static SHA1 getInstance() {
		if (sha1 == null) {
			sha1 = new SHA1();
		}
		return sha1;
	}

	public String getSHA1String(String input) {
		try {
			if(input == null)
				return "";
			byte[] bitiZaKonverziju = input.getBytes("UTF-8");
			md.update(bitiZaKonverziju, 0, bitiZaKonverziju.length);
			byte[] konvertovaniBiti = md.digest();
			/*
			 * SHA-1 calculates a 20 byte (160 bit) digest; it is read as a positive
			 * number and turned into hex (leading zeros are not kept)
			 */
			BigInteger bigInt = new BigInteger(1, konvertovaniBiti);
			// Up to 40 lowercase hex characters, fewer when the digest starts with zero nibbles.
			return bigInt.toString(16);

		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Compares against lowercase hex of the first argument, case-sensitively. A null first
	 * argument hashes "", as getSHA1String does for null.
	 */
	public static boolean isEqual(String stringZaPoredjenje, String enkriptovaniString) {
		return getInstance().getSHA1String(stringZaPoredjenje).equals(enkriptovaniString);
	}

}
