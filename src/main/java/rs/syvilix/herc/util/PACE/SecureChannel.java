/*
 * Keeps one process-wide secure channel, built on IsoSecureChannel, which PACE code opens with the
 * derived keys and the protocol it used. openSecureChannel and reset both drop the singleton. Each
 * opening therefore starts from a fresh object, and references taken earlier from getInstance no
 * longer point at the current channel.
 */
package rs.syvilix.herc.util.PACE;

import de.cardcontact.opencard.security.IsoSecureChannel;

import javax.crypto.SecretKey;

public class SecureChannel  extends IsoSecureChannel {

	private SecureChannelProtocol m_protocol;
	private static SecureChannel instance = null;	
	private boolean m_isOpened = false;
	private boolean m_isCardReaderPace = false;

	protected SecureChannel() {
		
	}
	
	public static synchronized SecureChannel getInstance(){
	    if(instance == null){
	        instance = new SecureChannel();
	    }
	    return instance;
	}
	
	public void reset() {
		this.m_isOpened = false;
		this.m_isCardReaderPace = false;
		this.m_protocol = null;
		this.setMACSendSequenceCounter(null);
		// The fields of this object are cleared before it is dropped, so a caller still holding it
		// sees it as closed.
		instance = null;
	}
	
	public boolean keyTypeEquals(String keyType) {
		// Reads the protocol of the current singleton, not of this object, so that singleton must
		// have a protocol set. Only the five plain PACE protocols can match; PACE_CAM_PIN, for
		// instance, returns false for "pin".
		int protocolID = getInstance().getProtocol().getId();

		if (keyType.toLowerCase().equals("mrz") && protocolID == SecureChannelProtocol.PACE_MRZ.getId()) {
			return true;
		}
		if (keyType.toLowerCase().equals("can") && protocolID == SecureChannelProtocol.PACE_CAN.getId()) {
			return true;
		}
		if (keyType.toLowerCase().equals("pin") && protocolID == SecureChannelProtocol.PACE_PIN.getId()) {
			return true;
		}
		if (keyType.toLowerCase().equals("puk") && protocolID == SecureChannelProtocol.PACE_PUK.getId()) {
			return true;
		}
		if (keyType.toLowerCase().equals("admin") && protocolID == SecureChannelProtocol.PACE_ADMIN.getId()) {
			return true;
		}
		return false;
	}
	
	public void setOpened(boolean isOpened) {
		this.m_isOpened = isOpened;
	}
	
	public boolean isOpened() {
		return this.m_isOpened;
	}

	public boolean isCardReaderPace() {
		return m_isCardReaderPace;
	}

	public void setCardReaderPace(boolean isCardReaderPace) {
		this.m_isCardReaderPace = isCardReaderPace;
	}
	
	@Override
	public void setIV(byte [] iv) {
		this.iv = iv;
	}
	
	public static void openSecureChannel(SecretKey kenc, SecretKey kmac, SecureChannelProtocol protocol, byte[] ssc) {
		instance = null;
		
		// AES keys switch the counter policy to SYNC_AND_ENCRYPT; other key types keep the
		// parent's default policy.
		if(kenc.getAlgorithm().equals("AES")){
			getInstance().setSendSequenceCounterPolicy(IsoSecureChannel.SSCPolicyEnum.SYNC_AND_ENCRYPT);
		}
		
		getInstance().setEncKey(kenc);
		getInstance().setMacKey(kmac);
		
		// A supplied counter is used as given; otherwise the counter starts as zeros, 16 bytes for
		// AES and 8 bytes for other keys.
		if(ssc != null) {
			
			getInstance().setMACSendSequenceCounter(ssc);
		}
		else if(kenc.getAlgorithm().equals("AES")) {
			getInstance().setMACSendSequenceCounter(new byte[16]);
		} else {
			getInstance().setMACSendSequenceCounter(new byte[8]);
		}
		getInstance().setProtocol(protocol);
		getInstance().setCardReaderPace(false);
		getInstance().setOpened(true);
	}

	public SecureChannelProtocol getProtocol() {
		return m_protocol;
	}

	public void setProtocol(SecureChannelProtocol m_protocol) {
		this.m_protocol = m_protocol;
	}

	
}
