/*
 * Holds the state of one PACE run as a mutable bean: the two public keys per side, the derived
 * encryption and MAC keys, compressed keys, CAM flags and the algorithm names. Only setOID does
 * more than store a value. It fills the readable name and OID bytes, and picks the cipher, MAC and
 * key agreement names from that readable name. Its MAC name, "AES" or "DESede", is the value
 * GetMacFromAuthenticationToken in PaceUtils branches on.
 */
package rs.syvilix.herc.util.PACE;

import java.security.PublicKey;

import javax.crypto.SecretKey;

public class PACEInfo {

	private PublicKey firstPKICC = null;
	private PublicKey secondPKICC = null;
	private PublicKey firstPKID = null;
	private PublicKey secondPKID = null;
	private String cipherAlgorithm = null;
	private String macAlgorithm = null;
	private String dhAlgorithm = null;
	private String OID = null;
	private String readableOID = null;
	private byte[] OIDBytes = null;
	private byte[] compressedSecondPKICC = null;
	private byte[] compressedSecondPKTerm = null;
	private SecretKey kEnc = null;
	private SecretKey kMac = null;
	private boolean isPaceCAM = false;
	/**
	 * Boxed so it stays null until setPaceCAMAuthenticated is first called; the setter takes a
	 * primitive, so it cannot go back to null afterwards.
	 */
	private Boolean isPaceCAMAuthenticated = null;

	public PublicKey getFirstPKICC() {
		return firstPKICC;
	}

	public void setFirstPKICC(PublicKey firstPKICC) {
		this.firstPKICC = firstPKICC;
	}

	public PublicKey getSecondPKICC() {
		return secondPKICC;
	}

	public void setSecondPKICC(PublicKey secondPKICC) {
		this.secondPKICC = secondPKICC;
	}

	public PublicKey getFirstPKID() {
		return firstPKID;
	}

	public void setFirstPKID(PublicKey firstPKID) {
		this.firstPKID = firstPKID;
	}

	public PublicKey getSecondPKID() {
		return secondPKID;
	}

	public void setSecondPKID(PublicKey secondPKID) {
		this.secondPKID = secondPKID;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getMacAlgorithm() {
		return macAlgorithm;
	}

	public void setMacAlgorithm(String macAlgorithm) {
		this.macAlgorithm = macAlgorithm;
	}

	public String getDhAlgorithm() {
		return dhAlgorithm;
	}

	public void setDhAlgorithm(String dhAlgorithm) {
		this.dhAlgorithm = dhAlgorithm;
	}

	public String getOID() {
		return OID;
	}

	/**
	 * Overwrites readableOID, OIDBytes, cipherAlgorithm, macAlgorithm and dhAlgorithm, so calling
	 * any of their setters earlier has no lasting effect; call them after this one to override.
	 * The OID must be known to OIDTable, because the looked-up name is used without a null check.
	 */
	public void setOID(String oID) {
		OID = oID;
		this.readableOID = OIDTable.getOIDTableMap().get(OID);
		this.OIDBytes = OIDTable.OID2Byte(OID);

		// mali trik za identifikaciju cipher i MAC algoritma
		this.cipherAlgorithm = this.readableOID.contains("3DES") ? "DESede/CBC/NoPadding" : "AES/ECB/NoPadding";

		// Example: a readable name containing "3DES" gives DESede/CBC/NoPadding and DESede; any
		// other name gives AES/ECB/NoPadding and AES.
		this.macAlgorithm = this.readableOID.contains("3DES") ? "DESede" : "AES";

		// A name containing "ECDH" selects ECDH; every other name selects DH.
		this.dhAlgorithm = this.readableOID.contains("ECDH") ? "ECDH" : "DH";
	}

	public byte[] getOIDBytes() {
		return OIDBytes;
	}

	public void setOIDBytes(byte[] oIDBytes) {
		OIDBytes = oIDBytes;
	}

	public String getReadableOID() {
		return readableOID;
	}

	public void setReadableOID(String readableOID) {
		this.readableOID = readableOID;
	}

	public SecretKey getkEnc() {
		return kEnc;
	}

	public void setkEnc(SecretKey kEnc) {
		this.kEnc = kEnc;
	}

	public SecretKey getkMac() {
		return kMac;
	}

	public void setkMac(SecretKey kMac) {
		this.kMac = kMac;
	}

	public byte[] getCompressedSecondPKICC() {
		return compressedSecondPKICC;
	}

	public void setCompressedSecondPKICC(byte[] compressedSecondPKICC) {
		this.compressedSecondPKICC = compressedSecondPKICC;
	}

	public byte[] getCompressedSecondPKTerm() {
		return compressedSecondPKTerm;
	}

	public void setCompressedSecondPKTerm(byte[] compressedSecondPKTerm) {
		this.compressedSecondPKTerm = compressedSecondPKTerm;
	}

	public boolean isPaceCAM() {
		return isPaceCAM;
	}

	public void setPaceCAM(boolean isPaceCAM) {
		this.isPaceCAM = isPaceCAM;
	}

	public Boolean isPaceCAMAuthenticated() {
		return isPaceCAMAuthenticated;
	}

	public void setPaceCAMAuthenticated(boolean isPaceCAMAuthenticated) {
		this.isPaceCAMAuthenticated = isPaceCAMAuthenticated;
	}

}
