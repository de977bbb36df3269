/*
 * Stand-in for CardContact's OpenCard secure channel (stubs/): no registry serves it here. Secure
 * messaging of ISO 7816-4 as ICAO 9303 uses it (DO'87', DO'97', DO'99', DO'8E', the send sequence
 * counter), for AES and 3DES keys; only what this project calls, written from its callers.
 */
package de.cardcontact.opencard.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class IsoSecureChannel {

	public enum SSCPolicyEnum {
		SYNC_AND_ENCRYPT
	}

	private static final Provider BC = new BouncyCastleProvider();

	protected byte[] iv;
	private SSCPolicyEnum sscPolicy;
	private SecretKey encKey;
	private SecretKey macKey;
	private byte[] ssc;

	public void setSendSequenceCounterPolicy(SSCPolicyEnum policy) {
		sscPolicy = policy;
	}

	public void setEncKey(SecretKey key) {
		encKey = key;
	}

	public void setMacKey(SecretKey key) {
		macKey = key;
	}

	public void setMACSendSequenceCounter(byte[] counter) {
		ssc = counter == null ? null : counter.clone();
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public CommandAPDU wrap(CommandAPDU apdu, int usageQualifier) {
		byte[] c = apdu.getBytes();
		int lc = c.length > 5 ? c[4] & 0xFF : 0;
		byte[] header = { (byte) (c[0] | 0x0C), c[1], c[2], c[3] };
		incrementSSC();
		byte[] do87 = lc > 0 ? tlv(0x87, concat(new byte[] { 1 }, crypt(Cipher.ENCRYPT_MODE, pad(Arrays.copyOfRange(c, 5, 5 + lc))))) : new byte[0];
		byte[] do97 = c.length == 5 || c.length > 5 + lc ? new byte[] { (byte) 0x97, 1, c[c.length - 1] } : new byte[0];
		byte[] body = concat(do87, do97, tlv(0x8E, mac(concat(ssc, pad(header), do87, do97))));
		return new CommandAPDU(concat(header, new byte[] { (byte) body.length }, body, new byte[1]));
	}

	public ResponseAPDU unwrap(ResponseAPDU apdu, int usageQualifier) {
		byte[] r = apdu.getBytes();
		Map<Integer, byte[]> dos = dataObjects(r, 0, r.length - 2);
		incrementSSC();
		checkMac(dos, ssc);
		byte[] data = dos.containsKey(0x87) ? decrypt(dos.get(0x87)) : new byte[0];
		return new ResponseAPDU(concat(data, dos.get(0x99)));
	}

	/** Checks DO'8E' against the MAC over the prefix and every other data object, in order. */
	protected void checkMac(Map<Integer, byte[]> dos, byte[] prefix) {
		ByteArrayOutputStream macData = new ByteArrayOutputStream();
		macData.writeBytes(prefix);
		dos.forEach((tag, value) -> macData.writeBytes(tag == 0x8E ? new byte[0] : tlv(tag, value)));
		if (!Arrays.equals(mac(macData.toByteArray()), dos.get(0x8E)))
			throw new SecurityException("Secure messaging: MAC check failed");
	}

	/** The plain data of a DO'87' value (01 || cryptogram). */
	protected byte[] decrypt(byte[] do87) {
		byte[] plain = crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(do87, 1, do87.length));
		int end = plain.length - 1;
		while (end > 0 && plain[end] == 0)
			end--;
		return Arrays.copyOf(plain, end);
	}

	protected void incrementSSC() {
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--)
			;
	}

	protected byte[] getSSC() {
		return ssc;
	}

	protected int blockSize() {
		return "AES".equals(encKey.getAlgorithm()) ? 16 : 8;
	}

	/** ISO/IEC 9797-1 padding method 2. */
	protected byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / blockSize() + 1) * blockSize());
		out[data.length] = (byte) 0x80;
		return out;
	}

	/** AES-CMAC cut to 8 bytes, or the ISO 9797-1 MAC algorithm 3 for 3DES, over the padded data. */
	protected byte[] mac(byte[] data) {
		try {
			Mac mac = Mac.getInstance(blockSize() == 16 ? "AESCMAC" : "ISO9797ALG3MAC", BC);
			mac.init(macKey);
			return Arrays.copyOf(mac.doFinal(pad(data)), 8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	protected byte[] crypt(int mode, byte[] data) {
		try {
			byte[] icv = iv != null ? iv : new byte[blockSize()];
			if (sscPolicy == SSCPolicyEnum.SYNC_AND_ENCRYPT) {
				Cipher ecb = Cipher.getInstance(encKey.getAlgorithm() + "/ECB/NoPadding", BC);
				ecb.init(Cipher.ENCRYPT_MODE, encKey);
				icv = ecb.doFinal(ssc);
			}
			Cipher cipher = Cipher.getInstance(encKey.getAlgorithm() + "/CBC/NoPadding", BC);
			cipher.init(mode, encKey, new IvParameterSpec(icv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The BER-TLV data objects of b[from..to), one-byte tags: tag -> value, in order. */
	protected static Map<Integer, byte[]> dataObjects(byte[] b, int from, int to) {
		Map<Integer, byte[]> dos = new LinkedHashMap<Integer, byte[]>();
		while (from < to) {
			int tag = b[from++] & 0xFF, len = b[from++] & 0xFF;
			if (len > 0x80)
				for (int n = len & 0x7F, i = len = 0; i < n; i++)
					len = len << 8 | b[from++] & 0xFF;
			dos.put(tag, Arrays.copyOfRange(b, from, from += len));
		}
		return dos;
	}

	protected static byte[] tlv(int tag, byte[] value) {
		int n = value.length;
		byte[] len = n > 0xFF ? new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n } : n > 0x7F ? new byte[] { (byte) 0x81, (byte) n } : new byte[] { (byte) n };
		return concat(new byte[] { (byte) tag }, len, value);
	}

	protected static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}
}
