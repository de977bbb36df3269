package rs.syvilix.herc.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Pomocne metode za rad sa bajtovima, kodnim rasporedima i kljucevima eliptickih krivih.
 */
public class Utils {

	public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;
	public static final Charset US_ASCII = StandardCharsets.US_ASCII;

	public static String int2HexString(int value) {
		// This gives at least four uppercase hex digits: 0xB0 gives "00B0".
		return String.format("%04X", value);
	}

	public static String byteArrayToHexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}

	public static String bytes2UTF8String(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static boolean IsEqualByteArray(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	/** Brojac kao 32-bitni big-endian broj (KDF iz BSI TR-03110). */
	public static byte[] Get32Bit_BigEndian(byte counter) {
		// Only the last byte carries the counter: 1 gives 00 00 00 01.
		return new byte[] { 0, 0, 0, counter };
	}

	/** Element polja kao neoznaceni big-endian niz zadate duzine (FE2OS, BSI TR-03111). */
	public static byte[] fetoOS(BigInteger value, int length) {
		// The value is left-padded with zeros to length. A value too long for length throws.
		return BigIntegers.asUnsignedByteArray(length, value);
	}

	/** Javni kljuc iz X||Y; mapirani parametri nisu imenovana kriva, pa ih prima samo BouncyCastle. */
	public static ECPublicKey ConvertToECPubKey(byte[] xy, ECParameterSpec params) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// xy must be X then Y of equal length. For a 256-bit curve that is 64 bytes, 32 each, read
		// unsigned.
		int half = xy.length / 2;
		ECPoint w = new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(xy, 0, half)),
				new BigInteger(1, java.util.Arrays.copyOfRange(xy, half, xy.length)));
		return (ECPublicKey) KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePublic(new ECPublicKeySpec(w, params));
	}

	/** Kompresovani oblik kljuca: 02/03 || X. */
	public static byte[] GetCompressedKey(ECPublicKey key) {
		// This is the field size in whole bytes: 521 bits gives 66 bytes.
		int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		byte[] x = fetoOS(key.getW().getAffineX(), size);
		byte[] out = new byte[size + 1];
		// An odd Y gives prefix 03, an even Y gives 02.
		out[0] = (byte) (key.getW().getAffineY().testBit(0) ? 0x03 : 0x02);
		System.arraycopy(x, 0, out, 1, size);
		return out;
	}

	/**
	 * Iz ispisa TLVUtil.getTLV za EF.CardAccess cita parameterId PACEInfo strukture ciji je protokol oID
	 * (PACEInfo ::= SEQUENCE { protocol OID, version INTEGER, parameterId INTEGER OPTIONAL }).
	 * Vraca 0 ako ga nema.
	 */
	public static byte findCurveIdAfterPaceOID(String oIDData, String oID) {
		// Only the first line ending in this OID is examined. A later match is never reached.
		String[] lines = oIDData.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].endsWith(" : " + oID))
				continue;
			// The indent is the position of the first non-blank character.
			int indent = lines[i].indexOf(lines[i].trim());
			int integers = 0;
			// Lines with the same indent are the rest of the PACEInfo. The first INTEGER is the
			// version and the second is parameterId. A different indent stops the scan.
			for (int j = i + 1; j < lines.length && lines[j].indexOf(lines[j].trim()) == indent; j++) {
				if (lines[j].contains(" INTEGER : ") && ++integers == 2)
					return (byte) Integer.parseInt(lines[j].replaceAll(".*'(\\p{XDigit}+)'$", "$1"), 16);
			}
			return 0;
		}
		return 0;
	}
}
