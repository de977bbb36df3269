// The eID card of VirtualCard: its files built from a .properties data file, PACE with the CAN (card
// side of generic mapping, brainpoolP256r1, AES-128), then secure messaging with IsoSecureChannel's
// primitives.
package standin;

import static java.nio.charset.StandardCharsets.*;
import static standin.VirtualCard.sw;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.util.encoders.Hex;

import de.cardcontact.opencard.security.IsoSecureChannel;
import rs.syvilix.herc.util.Utils;
import rs.syvilix.herc.util.PACE.PaceUtils;

class EidCard extends IsoSecureChannel implements VirtualCard.Applet {
	private static final Set<String> AIDS = Set.of("F0496173456363526F6F74", "E828BD080FD25047656E65726963", "4D4F4E54454E4547524F");
	/** id-PACE-ECDH-GM-AES-CBC-CMAC-128, 0.4.0.127.0.7.2.2.4.2.2 */
	private static final byte[] PACE_OID = Hex.decode("04007F00070202040202");
	private static final byte[] CARD_ACCESS = Hex.decode("3114301206" + "0A" + "04007F00070202040202" + "020102" + "02010D");
	private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] can;
	private final Map<Integer, byte[]> files = new HashMap<>();
	private byte[] selected, nonce, kmac;
	private int step; // the GENERAL AUTHENTICATE step expected next, 0 before MSE:SET AT
	private ECPoint mappedG, pkDhPcd, pkDhPicc;
	private BigInteger skDh;
	private boolean sm;

	EidCard(File dataFile) throws IOException {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(dataFile.toPath(), UTF_8)) {
			p.load(in);
		}
		can = get(p, "can").getBytes(US_ASCII);
		byte[] oid = Hex.decode("550403"); // 2.5.4.3, a name attribute
		files.put(0x011C, CARD_ACCESS);
		files.put(0x001C, der(0x30, der(0x30, der(0x02, new byte[] { 1 }), der(0x13, "MNE".getBytes(US_ASCII)), der(0x13, "ID".getBytes(US_ASCII)),
				der(0x30, der(0x06, Hex.decode("55040A")), der(0x06, oid), der(0x31, der(0x0C, get(p, "issuer").getBytes(UTF_8)))),
				der(0x30, der(0x13, get(p, "issuingDate").getBytes(US_ASCII)), der(0x13, get(p, "expiryDate").getBytes(US_ASCII))),
				der(0x30, der(0x02, new byte[] { 1 }), der(0xA1, der(0x30, der(0x06, oid), der(0x0C, get(p, "documentNumber").getBytes(UTF_8)))),
						der(0xA2, der(0x30, der(0x06, oid), der(0x0C, get(p, "givenName").getBytes(UTF_8)))),
						der(0xA3, der(0x30, der(0x06, oid), der(0x0C, get(p, "surname").getBytes(UTF_8))))))));
		byte[] ehid = der(0x6D, der(0x53, get(p, "serialNumber").getBytes(US_ASCII)));
		byte[] signed = der(0x6D, der(0x53, p.getProperty("signedSerialNumber", get(p, "serialNumber")).strip().getBytes(US_ASCII)));
		try {
			files.put(0x2001, concat(der(0x6A, der(0x6B, ehid)), der(0x5F10, get(p, "personalNumber").getBytes(US_ASCII)),
					der(0x77, signedData(signed, Integer.parseInt(p.getProperty("signerValidDays", "366").strip())))));
		} catch (GeneralSecurityException | org.bouncycastle.operator.OperatorCreationException | CMSException e) {
			throw new IOException(e);
		}
	}

	private static String get(Properties p, String key) throws IOException {
		String value = p.getProperty(key);
		if (value == null)
			throw new IOException("eID data file: no " + key);
		return value.strip();
	}

	/**
	 * A CMS SignedData (DER) over data, signed with a fresh EC key whose self-signed certificate it
	 * carries, valid from yesterday for validDays days.
	 */
	private static byte[] signedData(byte[] data, int validDays) throws GeneralSecurityException, org.bouncycastle.operator.OperatorCreationException, CMSException, IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair key = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Stand-in eID document signer");
		long now = System.currentTimeMillis(), day = 86_400_000L;
		X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - day), new Date(now + (validDays - 1) * day), name, key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()));
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()), certificate));
		cms.addCertificate(certificate);
		return cms.generate(new CMSProcessableByteArray(data), true).toASN1Structure().getEncoded("DER");
	}

	/** A BER-TLV of a one- or two-byte tag over the values. */
	static byte[] der(int tag, byte[]... values) {
		byte[] tlv = tlv(tag & 0xFF, concat(values));
		return tag > 0xFF ? concat(new byte[] { (byte) (tag >> 8) }, tlv) : tlv;
	}

	@Override
	public void reset() {
		sm = false;
		selected = null;
		step = 0;
	}

	@Override
	public byte[] process(byte[] c) {
		if (!sm || (c[0] & 0x0C) != 0x0C) { // a plain command ends secure messaging
			sm = false;
			return run(c);
		}
		byte[] command;
		try {
			int lc = c[4] & 0xFF;
			Map<Integer, byte[]> dos = dataObjects(c, 5, 5 + lc);
			incrementSSC();
			checkMac(dos, concat(getSSC(), pad(Arrays.copyOf(c, 4))));
			byte[] data = dos.containsKey(0x87) ? decrypt(dos.get(0x87)) : new byte[0];
			command = concat(new byte[] { (byte) (c[0] & ~0x0C), c[1], c[2], c[3] }, data.length > 0 ? concat(new byte[] { (byte) data.length }, data) : data,
					dos.getOrDefault(0x97, new byte[0]));
		} catch (RuntimeException e) {
			sm = false;
			return sw(0x6988);
		}
		byte[] r = run(command);
		incrementSSC();
		byte[] data = Arrays.copyOf(r, r.length - 2);
		byte[] do87 = data.length > 0 ? tlv(0x87, concat(new byte[] { 1 }, crypt(Cipher.ENCRYPT_MODE, pad(data)))) : data;
		byte[] do99 = { (byte) 0x99, 2, r[r.length - 2], r[r.length - 1] };
		return sw(concat(do87, do99, tlv(0x8E, mac(concat(getSSC(), do87, do99)))), 0x9000);
	}

	private byte[] run(byte[] c) {
		try {
			VirtualCard.Apdu a = VirtualCard.Apdu.parse(c);
			switch (a.ins()) {
			case 0xA4:
				return select(a);
			case 0xB0:
				if (selected == null)
					return sw(0x6986);
				int offset = a.p1() << 8 | a.p2();
				if (offset >= selected.length) // the offset is past the file's end
					return sw(0x6B00);
				return sw(Arrays.copyOfRange(selected, offset, offset + Math.min(Math.min(0xDF, a.le()), selected.length - offset)), 0x9000);
			case 0x22:
				if (a.p1() != 0xC1 || a.p2() != 0xA4)
					return sw(0x6A86);
				step = 1;
				return sw(0x9000);
			case 0x86:
				byte[] in = dataObjects(a.data(), 0, a.data().length).get(0x7C);
				return in == null ? sw(0x6A80) : authenticate(dataObjects(in, 0, in.length));
			default:
				return sw(0x6D00);
			}
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] select(VirtualCard.Apdu a) {
		byte[] d = a.data();
		if (a.p1() == 4 || a.p1() == 0 && Arrays.equals(d, new byte[] { 0x3F, 0 })) {
			selected = null;
			return sw(a.p1() == 0 || AIDS.contains(Hex.toHexString(d).toUpperCase()) ? 0x9000 : 0x6A82);
		}
		byte[] file = a.p1() == 2 && d.length == 2 ? files.get((d[0] & 0xFF) << 8 | d[1] & 0xFF) : null;
		if (file == null)
			return sw(0x6A82);
		selected = file;
		return sw(0x9000);
	}

	/** GENERAL AUTHENTICATE, card side of PACE generic mapping (BSI TR-03110). */
	private byte[] authenticate(Map<Integer, byte[]> in) throws Exception {
		ECPoint g = CURVE.getG();
		if (step == 1 && in.isEmpty()) {
			nonce = new byte[16];
			RANDOM.nextBytes(nonce);
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PaceUtils.KDF(can, (byte) 3, (byte) 2), "AES"));
			step = 2;
			return sw(concat(Hex.decode("7C128010"), aes.doFinal(nonce)), 0x9000);
		}
		if (step == 2 && in.containsKey(0x81)) {
			BigInteger skMap = secret();
			ECPoint h = CURVE.getCurve().decodePoint(in.get(0x81)).multiply(skMap);
			mappedG = g.multiply(new BigInteger(1, nonce)).add(h).normalize();
			step = 3;
			return publicKey(0x82, g.multiply(skMap));
		}
		if (step == 3 && in.containsKey(0x83)) {
			pkDhPcd = CURVE.getCurve().decodePoint(in.get(0x83));
			skDh = secret();
			pkDhPicc = mappedG.multiply(skDh).normalize();
			byte[] k = pkDhPcd.multiply(skDh).normalize().getAffineXCoord().getEncoded();
			kmac = PaceUtils.KDF(k, (byte) 2, (byte) 2);
			setEncKey(new SecretKeySpec(PaceUtils.KDF(k, (byte) 1, (byte) 2), "AES"));
			setMacKey(new SecretKeySpec(kmac, "AES"));
			step = 4;
			return publicKey(0x84, pkDhPicc);
		}
		if (step == 4 && in.containsKey(0x85)) {
			step = 0;
			if (!Arrays.equals(in.get(0x85), token(pkDhPicc)))
				return sw(0x6300); // a wrong CAN
			setSendSequenceCounterPolicy(SSCPolicyEnum.SYNC_AND_ENCRYPT);
			setMACSendSequenceCounter(new byte[16]);
			sm = true;
			return sw(concat(Hex.decode("7C0A8608"), token(pkDhPcd)), 0x9000);
		}
		step = 0;
		return sw(0x6985);
	}

	private static BigInteger secret() {
		return new BigInteger(CURVE.getN().bitLength() + 64, RANDOM).mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
	}

	private static byte[] publicKey(int tag, ECPoint point) {
		byte[] encoded = point.getEncoded(false);
		return sw(concat(new byte[] { 0x7C, (byte) (encoded.length + 2), (byte) tag, (byte) encoded.length }, encoded), 0x9000);
	}

	/** The authentication token's MAC over a public key on the mapped generator, as PaceUtils makes it. */
	private byte[] token(ECPoint point) throws Exception {
		ECParameterSpec mapped = new ECParameterSpec(EC5Util.convertCurve(CURVE.getCurve(), CURVE.getSeed()),
				new java.security.spec.ECPoint(mappedG.getAffineXCoord().toBigInteger(), mappedG.getAffineYCoord().toBigInteger()), CURVE.getN(), CURVE.getH().intValue());
		byte[] xy = point.getEncoded(false);
		return PaceUtils.GetMacFromAuthenticationToken(Utils.ConvertToECPubKey(Arrays.copyOfRange(xy, 1, xy.length), mapped), new SecretKeySpec(kmac, "AES"), PACE_OID, "AES");
	}
}
