package rs.syvilix.herc.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Single shared instance with one MessageDigest; every caller of getInstance gets this object, so
 * all hash calls share the same digest state.
 */
public class MD5 {

	private MessageDigest md = null;

	private static MD5 md5 = null;

	/**
	 * Inicijalizuje primerak enkripcione klase
	 */
	private MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {}
	}
	
	public static MD5 getInstance() {
		if (md5 == null) {
			md5 = new MD5();
		}
		return md5;
	}

	/**
	 * Vraca MD5 vrednost za ulazni parametar
	 *
	 * @param input
	 */
	public String getMD5String(String input) {
		try {
			if(input == null)
				return "";
			byte[] bitiZaKonverziju = input.getBytes("UTF-8");
			md.update(bitiZaKonverziju, 0, bitiZaKonverziju.length);
			// digest() finishes the hash and resets md, so the next call starts from an empty
			// state.
			byte[] konvertovaniBiti = md.digest();
			// ISO-8859-1 turns each digest byte into one character, losing nothing
			return new String(konvertovaniBiti, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	
	public String getMD5HexString(String input) {
		try {
			if(input == null)
				return "";
			byte[] bitiZaKonverziju = input.getBytes("UTF-8");
			md.update(bitiZaKonverziju, 0, bitiZaKonverziju.length);
			byte[] konvertovaniBiti = md.digest();
			
			/* MD5 calculates a 16 byte (128 bit) digest; 
			 * it is read as a positive number and turned into hex 
			 * (leading zeros are not kept) */
			
			BigInteger bigInt = new BigInteger(1, konvertovaniBiti);
			// A digest whose first byte is 0x0a gives 31 hex characters instead of 32.
			return bigInt.toString(16);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Vraca MD5 vrednost za ulazni parametar
	 *
	 * @param byteArray
	 */
	public String getMD5String(byte[] byteArray) {
		try {
			// An empty array returns "" rather than a digest, unlike the String overload, which
			// hashes "".
			if(byteArray == null || byteArray.length == 0)
				return "";
			
			md.update(byteArray, 0, byteArray.length);
			byte[] konvertovaniBiti = md.digest();
			return new String(konvertovaniBiti, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public String getMD5HexString(byte[] byteArray) {
		if(byteArray == null || byteArray.length == 0)
			return "";
		md.update(byteArray, 0, byteArray.length);
		byte[] konvertovaniBiti = md.digest();
		
		/* MD5 calculates a 16 byte (128 bit) digest; 
		 * it is read as a positive number and turned into hex 
		 * (leading zeros are not kept) */
		
		BigInteger bigInt = new BigInteger(1, konvertovaniBiti);
		return bigInt.toString(16);
	}
	
}
