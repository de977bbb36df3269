/*
 * Supplies the arithmetic for a PACE exchange, and every method is static with no shared state.
 * KDF derives key bytes by hashing a shared secret with a counter. The three EC routines do affine
 * point doubling, addition and scalar multiplication over a prime field. GetMappedGenerator uses
 * them to build the nonce-dependent generator n·G + H and checks that it lies on the curve.
 * GetMacFromAuthenticationToken builds the public key data object of a key and MACs it with the
 * derived MAC key.
 */
package rs.syvilix.herc.util.PACE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.smartcardio.CardException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.util.Utils;

public class PaceUtils {
	
	/**
	 * This function computes a pseudorandom string
	 * by hashing the key together with a 32 bit big endian counter.
	 */
	public static byte[] KDF(byte[] key, byte counter, byte lengthByte) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			
			// 0x01 and 0x02 both return the first 16 bytes of SHA-1, 0x03 returns the first 24
			// bytes of SHA-256, and 0x04 returns all 32 bytes of SHA-256. Any other value returns
			// null, and so does a missing digest algorithm.
			if(lengthByte == (byte)0x01)
			{
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				bos.write(key);
				bos.write(Utils.Get32Bit_BigEndian(counter));
				byte[] hashKey = sha.digest(bos.toByteArray());
				byte[] resKey = new byte[16]; //128 bits
				System.arraycopy(hashKey, 0, resKey, 0, 16);
				
				return resKey;
			}
			else if(lengthByte == (byte)0x02)
			{
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				byte[] resKey = new byte[16]; //128 bits
				bos.write(key);		
				bos.write(Utils.Get32Bit_BigEndian(counter));				
				byte[] hashKey = sha.digest(bos.toByteArray());				
				System.arraycopy(hashKey, 0, resKey, 0, 16);
				return resKey;
			}		
			else if(lengthByte == (byte)0x03)
			{
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				byte[] resKey = new byte[24]; //192 bits
				bos.write(key);				
				bos.write(Utils.Get32Bit_BigEndian(counter));
				byte[] hashKey = sha.digest(bos.toByteArray());			
				System.arraycopy(hashKey, 0, resKey, 0, 24);

				return resKey;	
			}
			else if(lengthByte == (byte)0x04)
			{
				MessageDigest sha = MessageDigest.getInstance("SHA-256");					
				bos.write(key);	
                bos.write(Utils.Get32Bit_BigEndian(counter));
                byte[] hashKey = sha.digest(bos.toByteArray());				
				return hashKey;	
			}
			else
			{
				return null;
			}
		}
		
		catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	/**
	 * Multiplies the point P by n using double-and-add.
	 * @param n scalar
	 * @param P point as {x, y}
	 * @param pA curve coefficient a
	 * @param prime field prime
	 * @return n * P as {x, y}
	 */
	public static BigInteger[] DoubleAndAddECPoint(BigInteger n, BigInteger[] P, BigInteger pA, BigInteger prime) {

		// The bits of n are prepended to a string from low to high. The loop ends once the
		// quotient is 1 or less, so the top set bit is not stored, and r starts at P to stand for
		// it. Example n = 6 (binary 110): bits is "10", so P doubles to 2P, adds P to give 3P,
		// then doubles to 6P.
		BigInteger[] r = P;

		BigInteger two = new BigInteger("2");

		String bits = "";

		do {
			bits = n.mod(two).equals(BigInteger.ONE) ? "1" + bits : "0" + bits;
		} while ((n = n.divide(two)).compareTo(BigInteger.ONE) > 0);
		

		for (int i = 0; i < bits.length(); i++) {
			r = DoubleECPoint(r, pA, prime);
			if (bits.charAt(i) == '1') {
				r = AddECPoint(r, P, pA, prime);
			}
		}
		return r;
	}

	public static BigInteger[] DoubleECPoint(BigInteger[] P, BigInteger pA, BigInteger prime) {
		BigInteger[] r = new BigInteger[2];

		BigInteger two = new BigInteger("2");
		BigInteger three = new BigInteger("3");

		// lambda = (3x² + a) / (2y) mod p, then x' = lambda² − 2x and y' = lambda(x − x') − y.
		// modInverse throws ArithmeticException when 2y has no inverse, for example when y = 0.
		BigInteger lambda = P[0].modPow(two, prime).multiply(three).mod(prime).add(pA).mod(prime).multiply(P[1].add(P[1]).modInverse(prime)).mod(prime);
		r[0] = lambda.modPow(two, prime).subtract(two.multiply(P[0]).mod(prime)).mod(prime);
		r[1] = lambda.multiply(P[0].subtract(r[0])).subtract(P[1]).mod(prime);

		return r;
	}

	public static BigInteger[] AddECPoint(BigInteger[] P, BigInteger[] Q, BigInteger pA, BigInteger prime) {
		// Arrays compare by reference, so only the very same array object is sent to doubling;
		// equal coordinates held in distinct arrays take the chord formula.
		if (P.equals(Q))
			return DoubleECPoint(P, pA, prime);

		BigInteger[] r = new BigInteger[2];
		BigInteger two = new BigInteger("2");

		// The chord slope is (y2 − y1) / (x2 − x1) mod p, and equal x values make modInverse throw
		// ArithmeticException.
		BigInteger lambda = Q[1].subtract(P[1]).mod(prime).multiply(Q[0].subtract(P[0]).modInverse(prime)).mod(prime);
		r[0] = lambda.modPow(two, prime).subtract(P[0]).subtract(Q[0]).mod(prime);
		r[1] = lambda.multiply(P[0].subtract(r[0])).subtract(P[1]).mod(prime);

		return r;
	}
		
	/**
	 * Calculate the MAC of the authentication token.
	 */
	public static byte[] GetMacFromAuthenticationToken(ECPublicKey pubkey, SecretKey kmac, byte[] oidBytes, String macAlgorithm) throws CardException, IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		int pubKeySize = (pubkey.getParams().getOrder().bitLength() + 7)/8;		
		Mac signer = null;

		// init signer with correct MAC algo
		if(macAlgorithm.equals("AES"))
		{
			signer = Mac.getInstance("AESCMAC");
		}
		else
		{						
			signer = Mac.getInstance("ISO9797ALG3MAC", new BouncyCastleProvider());
		}
		
		signer.init(kmac);

		// Construct Token with
		//7F 49 Len
		//06 Len OID
		//86 Len (PubKeyData)
		//with
		//  Len(OID)
		//  Len(PubKeyData) = 1 + 2 * ((BitLength(Order) + 7) / 8)
		//  each Len in BER form, long from 128 on

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] keyLength = TLVTree.WriteBERLength(1 + pubKeySize * 2);

		bos.write(StringUtils.parseHexString("7F49"));

		// The inner length counts tag 06 with its one length byte, the OID, tag 86, the key length
		// bytes, the 04 prefix and both coordinates. A 10-byte OID with a 256-bit order (32 bytes
		// per coordinate) gives 2 + 10 + 1 + 1 + 1 + 64 = 79.
		bos.write(TLVTree.WriteBERLength(2 + oidBytes.length + 1 + keyLength.length + 1 + pubKeySize * 2));

		bos.write(StringUtils.parseHexString("06"));

		// The OID length is written as a single byte, so this short form holds only for OIDs below
		// 128 bytes.
		bos.write(oidBytes.length);

		bos.write(oidBytes);

		bos.write(StringUtils.parseHexString("86"));

		// 1+2*((BitLength(Order) + 7) / 8) Bytes
		// PublicKeySize = (BitLength(Order) + 7) / 8
		bos.write(keyLength);

		// uncompressed format
		bos.write(StringUtils.parseHexString("04"));

		bos.write(Utils.fetoOS(pubkey.getW().getAffineX(), pubKeySize));
		bos.write(Utils.fetoOS(pubkey.getW().getAffineY(), pubKeySize));

		byte[] dataToSign = bos.toByteArray();

		
		// Only the DESede MAC gets 0x80 padding here; CMAC does its own padding.
		if(macAlgorithm.equals("DESede"))
		{
			dataToSign = padForDes(dataToSign);
		}		
				
		byte[] terminalMacFull = signer.doFinal(dataToSign);
		byte[] terminalMac8Byte = new byte[8];
		System.arraycopy(terminalMacFull, 0, terminalMac8Byte, 0, 8);			
		return terminalMac8Byte;				
	}

	/**
	 * Pads the data with 0x80 followed by zeros up to the next 8 byte block.
	 */
	private static byte[] padForDes(byte[] inputByte) throws IOException
	{
		// At least one byte is always added. For example, 13 bytes gives missing 3 and ends at 16,
		// while 16 bytes gives missing 8 and grows to 24.
		int missingByte = 8 - inputByte.length % 8;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(inputByte);
		bos.write(0x80);
		for (int i = 1; i < missingByte; i++) {
			bos.write(0x00);
		}
		return bos.toByteArray();
	}


	/**
	 * Map the generator to a new generator that is dependent on the nonce.
	 */
	public static ECPoint GetMappedGenerator(byte[] decrNonce, BigInteger[] hECDH, ECPoint oldGenerator, BigInteger pA, BigInteger pB, BigInteger prime) throws CardException
	{
		BigInteger n = null;
		BigInteger[] oldGenInt = null;
		BigInteger[] newGenerator = null;
		ECPoint gMap = null;

		// The nonce is read as an unsigned big-endian number, so a first byte of 0x80 or more
		// still gives a positive scalar.
		n = new BigInteger(1, decrNonce);

		oldGenInt = new BigInteger[] { oldGenerator.getAffineX(), oldGenerator.getAffineY() };

		newGenerator = DoubleAndAddECPoint(n, oldGenInt, pA, prime);
		newGenerator = AddECPoint(newGenerator, hECDH, pA, prime);

		gMap = new ECPoint(newGenerator[0], newGenerator[1]);

		// check that the point satisfies y^2 = x^3 + a*x + b
		if (!newGenerator[1].pow(2).mod(prime).equals(newGenerator[0].pow(3).add(pA.multiply(newGenerator[0]).mod(prime).add(pB)).mod(prime))) {
			// The check compares y² mod p with (x³ + (a·x mod p) + b) mod p; any mismatch stops
			// here, before the point is returned.
			throw new CardException("The Calculated Point (GMAP) is no element of the curve");
		}

		return gMap;
	}
	
	
}
