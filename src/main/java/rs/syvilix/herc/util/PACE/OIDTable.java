/*
 * Lists PACE protocol OIDs with their names, finds the first of them in a text dump of TLV data,
 * DER-encodes an OID's arcs, and maps standardized domain parameter IDs to curve names.
 */
package rs.syvilix.herc.util.PACE;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PACE OID-ovi iz BSI TR-03110 (deo 3) i standardizovani parametri domena.
 */
public class OIDTable {

	private static final String ID_PACE = "0.4.0.127.0.7.2.2.4";
	private static final String[] MAPPINGS = { null, "DH-GM", "ECDH-GM", "DH-IM", "ECDH-IM", null, "ECDH-CAM" };
	private static final String[] CIPHERS = { null, "3DES-CBC-CBC", "AES-CBC-CMAC-128", "AES-CBC-CMAC-192", "AES-CBC-CMAC-256" };
	private static final String[] CURVES = { "secp192r1", "brainpoolP192r1", "secp224r1", "brainpoolP224r1", "secp256r1",
			"brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1", "brainpoolP512r1", "secp521r1" };

	private static final Map<String, String> OID_TABLE = new LinkedHashMap<String, String>();

	static {
		// Builds 19 names from the prefix, mapping index and cipher index, skipping empty mapping
		// slots; CAM starts at cipher 2. For example, m=2 and c=2 give 0.4.0.127.0.7.2.2.4.2.2,
		// named id-PACE-ECDH-GM-AES-CBC-CMAC-128.
		for (int m = 1; m < MAPPINGS.length; m++)
			if (MAPPINGS[m] != null)
				for (int c = MAPPINGS[m].contains("CAM") ? 2 : 1; c < CIPHERS.length; c++)
					OID_TABLE.put(ID_PACE + "." + m + "." + c, "id-PACE-" + MAPPINGS[m] + "-" + CIPHERS[c]);
	}

	public static Map<String, String> getOIDTableMap() {
		return OID_TABLE;
	}

	/** Prvi PACE OID iz tabele koji se javlja u ispisu TLVUtil.getTLV. */
	public static String GetAlgorithm(String oIDData) throws UnsupportedEncodingException {
		for (String line : oIDData.split("\n")) {
			// The OID is taken as the text after the last space of a line that contains " OID : ".
			String oid = line.substring(line.lastIndexOf(' ') + 1);
			if (line.contains(" OID : ") && OID_TABLE.containsKey(oid))
				return oid;
		}
		return null;
	}

	/** DER sadrzaj OID-a (bez taga i duzine). */
	public static byte[] OID2Byte(String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The first two arcs share one byte, 40*first+second; for example, 0.4 gives 4.
		bos.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			int shift = 0;
			// Finds the highest 7-bit group, and every group but the last gets bit 0x80; for
			// example, arc 200 gives 0x81 0x48 and arc 127 gives 0x7F.
			while ((arc >> (shift + 7)) > 0)
				shift += 7;
			for (; shift > 0; shift -= 7)
				bos.write((int) (0x80 | (arc >> shift) & 0x7F));
			bos.write((int) (arc & 0x7F));
		}
		return bos.toByteArray();
	}

	/** Standardizovani identifikator parametara domena -> ime krive u BouncyCastle-u. */
	public static String GetECCurve(byte parameterId) {
		// IDs 8 to 18 index CURVES, so 8 is secp192r1 and 18 is secp521r1; any other ID, including
		// a negative byte, gives null.
		return parameterId >= 8 && parameterId < 8 + CURVES.length ? CURVES[parameterId - 8] : null;
	}
}
