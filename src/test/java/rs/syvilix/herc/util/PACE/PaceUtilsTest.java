package rs.syvilix.herc.util.PACE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.util.Utils;

/**
 * The PACE authentication token, and TLV nodes of a constructed tag that keep a raw value.
 */
public class PaceUtilsTest {

	@Test
	public void authenticationTokenOfA512BitKeyHasLongFormLengths() throws Exception {
		Security.addProvider(new BouncyCastleProvider()); // as ReaderThread does: PaceUtils asks for "AESCMAC" by name
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("brainpoolP512r1"));
		ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
		SecretKeySpec kmac = new SecretKeySpec(new byte[16], "AES");
		byte[] oid = StringUtils.parseHexString("04007F00070202040202");
		byte[] point = new byte[129];
		point[0] = 0x04;
		System.arraycopy(Utils.fetoOS(key.getW().getAffineX(), 64), 0, point, 1, 64);
		System.arraycopy(Utils.fetoOS(key.getW().getAffineY(), 64), 0, point, 65, 64);
		byte[] token = new TLVTree(0x7F49, new TLVTree[] { new TLVTree(0x06, oid), new TLVTree(0x86, point) }).toBytes();
		Mac cmac = Mac.getInstance("AESCMAC");
		cmac.init(kmac);
		assertArrayEquals(Arrays.copyOf(cmac.doFinal(token), 8), PaceUtils.GetMacFromAuthenticationToken(key, kmac, oid, "AES"));
	}

	@Test
	public void constructedTagKeptAsRawValue() throws Exception {
		TLVTree raw = new TLVTree(StringUtils.parseHexString("FF0C020102"));
		assertEquals("<FF0C, 0102>", raw.toString());
		assertTrue(raw.equals(new TLVTree(StringUtils.parseHexString("FF0C020102"))));
		assertFalse(raw.equals(new TLVTree(StringUtils.parseHexString("FF0C020103"))));
		assertFalse(new TLVTree(0x30, new byte[0]).equals(new TLVTree(StringUtils.parseHexString("30020500"))));
	}
}
