package rs.syvilix.herc.util.PACE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.util.Utils;

/**
 * What StartPace derives from EF.CardAccess.
 */
public class OIDTableTest {

	@Test
	public void paceParametersFromCardAccess() throws Exception {
		String printout = TLVUtil.getTLV(StringUtils.parseHexString("31143012060A04007F0007020204020202010202010D"));
		String oid = OIDTable.GetAlgorithm(printout);
		assertEquals("0.4.0.127.0.7.2.2.4.2.2", oid);
		byte[] oidBytes = OIDTable.OID2Byte(oid);
		assertArrayEquals(StringUtils.parseHexString("04007F00070202040202"), oidBytes);
		assertEquals(13, Utils.findCurveIdAfterPaceOID(printout, oid));
		assertEquals("brainpoolP256r1", OIDTable.GetECCurve((byte) 13));
		assertEquals(16, PaceUtils.KDF("123456".getBytes(), (byte) 3, oidBytes[oidBytes.length - 1]).length);
	}

	@Test
	public void firstPaceInfoWithoutParameterIdAndOtherInfosBeforeIt() throws Exception {
		// ChipAuthenticationInfo (0.4.0.127.0.7.2.2.3.2.2), then PACEInfo 3DES without parameterId, then a PACEDomainParameterInfo
		String printout = TLVUtil.getTLV(StringUtils.parseHexString("3131"
				+ "300F060A04007F00070202030202020101"
				+ "300F060A04007F00070202040201020102"
				+ "300D060804007F000702020402010D"));
		String oid = OIDTable.GetAlgorithm(printout);
		assertEquals("0.4.0.127.0.7.2.2.4.2.1", oid);
		assertEquals(0, Utils.findCurveIdAfterPaceOID(printout, oid));
		PACEInfo info = new PACEInfo();
		info.setOID(oid);
		assertEquals("DESede", info.getMacAlgorithm());
		assertEquals("ECDH", info.getDhAlgorithm());
		assertArrayEquals(StringUtils.parseHexString("2A8648CE3D"), OIDTable.OID2Byte("1.2.840.10045"));
		assertEquals(null, OIDTable.GetECCurve((byte) 2));
	}
}
