/*
 * Reads an identity card through javax.smartcardio and turns its files into a LicnaKartaInfo.
 * readInfo asks for a CAN in a modal AWT dialog and runs PACE with it. PACE has five steps: select
 * EF.CardAccess, MSE:SET AT, encrypted nonce, nonce mapping, then key agreement and mutual
 * authentication. A successful run opens the shared SecureChannel singleton, and from then on
 * sendCommandAPDU wraps each command and unwraps each response. readInfo then selects the
 * applications, reads files through the subclass's readElementaryFile, and turns the BER-TLV
 * content into tag maps, checking a CMS signature on the eGov data. Last, addAllToBuilder copies
 * those maps into the builder, and readInfo holds exclusive card access throughout.
 */
package rs.syvilix.herc.cards;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sun.xml.messaging.saaj.util.ByteOutputStream;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import opencard.core.util.HexString;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

import rs.syvilix.herc.util.PACE.OIDTable;
import rs.syvilix.herc.util.PACE.PACEInfo;
import rs.syvilix.herc.util.PACE.PaceUtils;
import rs.syvilix.herc.util.PACE.SecureChannel;
import rs.syvilix.herc.util.PACE.SecureChannelProtocol;
import rs.syvilix.herc.util.PACE.TLVTree;
import rs.syvilix.herc.util.PACE.TLVUtil;
import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.util.Utils;

public abstract class LicnaKartaCardM extends ECard {

    /**
     * Set to true by paceMutualAuthenticateAPDU when mutual authentication fails for a key other
     * than PIN or PUK; readInfo reads it to choose its retry message and clears it again.
     */
    private boolean canError=false;
    protected Card card;
    /**
     * Replaced in readInfo after every beginExclusive, so commands go out on the channel of the
     * current exclusive session.
     */
    protected CardChannel channel;
    /**
     * Holds the text typed into the CAN dialog; only the dialog's button listener sets it.
     */
    private String paceString;
    /**
     * Becomes true when the CAN dialog is closed with the window control; readInfo then skips PACE
     * and the eGov file.
     */
    private boolean skipCAN=false;
    /**
     * Takes the basic channel once here; readInfo fetches it again before use.
     */
    protected LicnaKartaCardM(Card card) {
        this.card = card;
        channel = card.getBasicChannel();
    }

    /**
     * File identifiers used with this card's applications; this class reads only the first,
     * through DOCUMENT_FILE_1.
     */
    protected final static int Aid2Documents[] = {
            0x1c,
            0x1D,
            0x5031,
            0x5032,
            0x7001,
            0x7002,
            0x7003,
            0x7004,
            0x7005,
            0x7006,
            0xD005,
            0xDC00,
            0xDC02,

    };

    protected final static int DOCUMENT_FILE_1 = Aid2Documents[0];
    /**
     * Read by readInfo after the eGov application is selected.
     */
    protected final static int DOCUMENT_FILE_2 = 0x2001;

    protected final static int BLOCK_SIZE = 255;

    /**
     * Turns six date characters in the order year, month, day into day.month.20year. Tracing the
     * loop: i=0 writes bytes 4 and 5 and a dot, i=1 writes bytes 2 and 3 and a dot, i=2 writes
     * "20" and then bytes 0 and 1. So the input "AABBCC" becomes "CC.BB.20AA". The input must have
     * at least six bytes, or the indexing throws.
     */
    public static byte[] getDateBytesFromBytes(byte[] data) {
        ByteOutputStream bos = new ByteOutputStream();
        String ret = "";
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                bos.write('2');
                bos.write('0');
            }
            bos.write(data[4 - i * 2]);
            bos.write(data[5 - i * 2]);
            if (i != 2)
                bos.write('.');
        }
        // Only the first getCount bytes of the stream's buffer are decoded, so only what the loop
        // wrote becomes the string.
        try {
            ret = new String(bos.getBytes(), 0, bos.getCount(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret.getBytes();
    }

    /**
     * Walks fixed positions in the document file. Inside the first TLV's first child, child 3
     * holds the authority, child 4 the two dates and child 5 the person data. If any position is
     * missing, the list access throws instead of returning a partial map.
     */
    public static Map<Integer, byte[]> parseTlv_AID2_28(byte[] data) {
        Map<Integer, byte[]> ret = new HashMap<Integer, byte[]>();
        BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(data, 0, data.length);

        List<BerTlv> lst = tlvs.getList();

        List<BerTlv> parsed_item = ((BerTlv) lst.get(0).getValues().get(0)).getValues();

        List<BerTlv> lst_authority = parsed_item.get(3).getValues();
        // The issuer is the value of the tag 0x0C TLV found under the third child of the authority
        // entry.
        ret.put(LicnaKartaInfo.Tag.ISSUING_AUTHORITY.getCode(), lst_authority.get(2).find(new BerTag(0x0C)).getBytesValue());// issuer
        List<BerTlv> lst_date = parsed_item.get(4).getValues();
        // The first date child is the issuing date and the second the expiry date, and both go
        // through getDateBytesFromBytes.
        ret.put(LicnaKartaInfo.Tag.ISSUING_DATE.getCode(), getDateBytesFromBytes(lst_date.get(0).getBytesValue()));
        ret.put(LicnaKartaInfo.Tag.EXPIRY_DATE.getCode(), getDateBytesFromBytes(lst_date.get(1).getBytesValue()));

        List<BerTlv> lst_person_id_data = parsed_item.get(5).getValues();
        // Both names sit at the same depth: the first child of an entry, then that child's second
        // child.
        ret.put(LicnaKartaInfo.Tag.GIVEN_NAME.getCode(), lst_person_id_data.get(2).getValues().get(0).getValues().get(1).getBytesValue());//given name
        ret.put(LicnaKartaInfo.Tag.SURNAME.getCode(), lst_person_id_data.get(3).getValues().get(0).getValues().get(1).getBytesValue()); //surname
        String document_reg_no = new String(lst_person_id_data.get(1).getValues().get(0).getValues().get(1).getBytesValue());
        // Keeps what follows the first hyphen, so "AB-123" becomes "123". With no hyphen, indexOf
        // returns -1, the start becomes 0 and the whole text is kept.
        document_reg_no = document_reg_no.substring(document_reg_no.indexOf('-') + 1);
        ret.put(LicnaKartaInfo.Tag.DOC_REG_NO.getCode(), document_reg_no.getBytes()); //document reg no

        return ret;
    }

    /**
     * Reads the personal number from tag 0x5F10 and checks the CMS signature that sits in the 0x77
     * TLV. That signature covers the content of the 0x6B TLV nested in 0x6A. The returned map
     * holds only PERSONAL_NUMBER, and any verification failure ends in a CardException.
     */
    public static Map<Integer, byte[]> parseTlvEgov(byte[] data) throws CardException {
        Map<Integer, byte[]> ret = new HashMap<Integer, byte[]>();
        BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(data, 0, data.length);

        BerTlv ehIdData = tlvs.find(new BerTag((byte) 0x6A)).find(new BerTag((byte) 0x6B));
        BerTlv idData = tlvs.find(new BerTag(0x5F, 0x10));
        BerTlv serialNumber = tlvs.find(new BerTag((byte) 0x6A)).find(new BerTag((byte) 0x6B)).find(new BerTag((byte) 0x6D)).find(new BerTag((byte) 0x53));
        String person_number = new String(idData.getBytesValue(), 0, idData.getBytesValue().length);
        // Pads with '0' on the right to 13 characters, so "12345" becomes "1234500000000". Longer
        // values are left as they are.
        while (person_number.length() < 13)
            person_number += "0";
        ret.put(LicnaKartaInfo.Tag.PERSONAL_NUMBER.getCode(), person_number.getBytes());

        BerTlv pkcs7 = tlvs.find(new BerTag((byte) 0x77));

        BerTlv sodData = pkcs7.find(new BerTag((byte) 0x30));
        // Re-encodes the 0x30 SignedData TLV to bytes, because CMSSignedData parses from an
        // encoded array.
        BerTlvBuilder bodyBuilder = new BerTlvBuilder();
        bodyBuilder.addBerTlv(sodData);
        byte[] cms = bodyBuilder.buildArray();

        bodyBuilder = new BerTlvBuilder();
        bodyBuilder.addBerTlv(ehIdData);
        byte[] msg = bodyBuilder.buildArray();
        // Dropping two bytes strips the 0x6B tag and its length, leaving the signed content. This
        // holds only when the tag takes one byte and the length is in short form, that is, under
        // 128 content bytes.
        byte[] msgTag = Arrays.copyOfRange(msg, 2, msg.length);
        try {
            // The signed content is detached, so it is passed in separately from the CMS
            // structure.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(msgTag), cms);
            // Take the signer's certificate, check its validity and its signature over the eHID data
            SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
            // Only the first signer and the first certificate matching its identifier are used. If
            // either is absent, iterator().next() throws, and the catch below turns that into the
            // CardException.
            Store store = signedData.getCertificates();
            Collection<X509CertificateHolder> certificates = store.getMatches(signer.getSID());
            X509CertificateHolder certHolder = certificates.iterator().next();
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certHolder);
            // Throws if the current time falls outside the certificate's validity period; that
            // also lands in the catch below.
            certificate.checkValidity();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificate)))
                throw new SignatureException("Potpis ne odgovara podacima");
        } catch (Exception e) {
            // Every failure becomes one CardException, with the original kept as the cause.
            throw new CardException("Podaci licne karte nisu potpisani vazecim sertifikatom", e);
        }
        return ret;
    }

    /**
     * Implemented by subclasses; readInfo passes the file identifier and false for isExtended.
     */
    protected abstract byte[] readElementaryFile(int filename, boolean isExtended) throws CardException;

    /**
     * Sends READ BINARY and puts the offset into P1 and P2, so offset 0x01F4 gives P1=0x01 and
     * P2=0xF4.
     */
    protected ResponseAPDU readBinary(int offset) throws CardException {
        byte[] commandFull;

        byte cla = (byte) 0x00;
        byte ins = (byte) 0xB0;
        byte p1 = (byte) (offset >> 8);
        byte p2 = (byte) (offset & 0xFF);


        // The fifth byte stays zero, so the APDU carries a short Le of 0, which javax.smartcardio
        // reads as up to 256 response bytes.
        byte[] command = new byte[]{cla, ins, p1, p2};
        commandFull = new byte[command.length + 1];
        System.arraycopy(command, 0, commandFull, 0, command.length);


        ResponseAPDU response = sendCommandAPDU(new CommandAPDU(commandFull));
        // In ISO 7816, 6282 means end of file reached and 6B00 means wrong P1-P2. Both are
        // returned rather than thrown, so readBinaryFile can treat them as the end of the file.
        if (response.getSW() != 0x9000 && response.getSW() != 0x6282 && response.getSW() != 0x6B00)
            throw new CardException(String.format("Read binary failed: offset=%d,  status=%s", offset, Utils.int2HexString(response.getSW())));

        return response;
    }

    protected byte[] selectFile(int name) throws CardException {
        return selectFile(name, 0);
    }

    /**
     * Every command except the raw PACE and file-selection transmits in this class goes through
     * here.
     */
    public ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU) throws CardException {
        CommandAPDU capdu = cmdAPDU;
        // Wraps only when the channel is open and PACE was not performed by the reader itself.
        if (SecureChannel.getInstance().isOpened() && !SecureChannel.getInstance().isCardReaderPace()) {
            opencard.core.terminal.CommandAPDU cmd = new opencard.core.terminal.CommandAPDU(capdu.getBytes());
            cmd = SecureChannel.getInstance().wrap(cmd, 65535);
            capdu = new CommandAPDU(cmd.getBytes());
        }

        ResponseAPDU rsp = channel.transmit(capdu);

        if (SecureChannel.getInstance().isOpened() && !SecureChannel.getInstance().isCardReaderPace()) {
            // A response of only the two status bytes is passed through without unwrapping.
            if (rsp.getBytes().length - 2 > 0) {
                opencard.core.terminal.ResponseAPDU r = new opencard.core.terminal.ResponseAPDU(rsp.getBytes());
                r = SecureChannel.getInstance().unwrap(r, 65535);
                rsp = new ResponseAPDU(r.getBytes());
            }
        }
        return rsp;
    }

    /**
     * Reads the whole selected file. The first read at offset 0 only probes: if it returns fewer
     * than 0xDF bytes, it is the whole file. Otherwise the loop reads from offset 0 again, appends
     * each chunk and advances the offset, and stops at the first chunk shorter than 0xDF. With a
     * 300-byte file and 256-byte chunks, that is reads at 0, 0 and 256, giving 300 bytes. An empty
     * file returns an empty array.
     */
    protected byte[] readBinaryFile() throws CardException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int offset = 0;
        ResponseAPDU rsp = null;
        try {
            rsp = readBinary(offset);
        } catch (CardException e) {
            e.printStackTrace();
            throw e;
        }

        // 6700 is the ISO 7816 status for wrong length.
        if (rsp.getSW() == 0x6700) //wrong length
            throw new CardException("Wrong Length. Extended Length probably not supported.");

        if (rsp.getSW() == 0x9000 || rsp.getSW() == 0x6282 || rsp.getSW() == 0x6B00 || rsp.getData() != null) {
            // status acceptable, continue reading
        } else
            throw new CardException("Could not read data from card: " + Integer.toHexString(rsp.getSW()));
        // Any other status word, including 6B00, ends the loop and returns what was collected.
        while (rsp.getSW() == 0x9000 || rsp.getSW() == 0x6282) {
            // A short chunk ends the file. It was already appended in the previous pass, so it is
            // written here only when it is the only chunk.
            if (rsp.getData().length < 0xdf) {
                //All of the data is already read
                if (bos.size() == 0) {
                    try {
                        bos.write(rsp.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return bos.toByteArray();
            }

            rsp = readBinary(offset);
            if (rsp.getData() == null) {
                if (rsp.getSW() == 0x6B00)
                    return bos.toByteArray();
                if (rsp.getSW() == 0x6282)
                    return bos.toByteArray();
                if (rsp.getSW() == 0x9000)
                    return bos.toByteArray();
            }

            try {
                bos.write(rsp.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The next read starts right after the bytes just received.
            offset += rsp.getData().length;
        }
        return bos.toByteArray();

    }

    /**
     * Derives the PACE key from the CAN and runs paceProtocol. First it selects the master
     * application, where a failure is only printed. It then reads EF.CardAccess to learn the PACE
     * OID and the curve identifier. Every checked failure is printed and null is returned, and
     * readInfo treats null as a reason to ask for the CAN again.
     */
    protected PACEInfo StartPace(byte[] can) {
        String oID = null;
        byte[] paceKey = can;
        // The CAN key reference is sent in MSE:SET AT. It also selects the error path in
        // paceMutualAuthenticateAPDU.
        byte keyIdentifier = (byte) SecureChannelProtocol.PACE_CAN.getId();
        byte ECdhParameterIdentifier = 0;
        byte[] CardAccess;
        byte[] oIDByte = null;
        PACEInfo paceInfo = null;
        //get EF(CardAccess)

        byte[] filename = {0x01, 0x1c}; // EF.CardAccess
        //select EF(CardAccess)
        try {
            selectMasterAID();
        } catch (CardException e1) {
            e1.printStackTrace();
        }
        // Selects by file identifier with P2=0x0C, which asks for no response data. It is sent raw
        // on the channel, outside sendCommandAPDU.
        CommandAPDU selectCardAccess = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, filename);

        try {
            channel.transmit(selectCardAccess);
            BerTlvParser p = new BerTlvParser();
            //read all binary
            CardAccess = readBinaryFile();
            BerTlvs obs = p.parse(CardAccess, 0, CardAccess.length);

            //parse OID and retrieve parameters
            String oIDData = TLVUtil.getTLV(CardAccess);
            try {
                // Maps the OID text taken from EF.CardAccess to an algorithm name. The last byte
                // of its binary form is then passed to every KDF call.
                oID = OIDTable.GetAlgorithm(oIDData);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            oIDByte = OIDTable.OID2Byte(oID);
            // A result of 0 makes paceProtocol stop with "ECCurve Parameter missing".
            ECdhParameterIdentifier = Utils.findCurveIdAfterPaceOID(oIDData, oID);

            if (can != null) {
                try {
                    // KDF counter 3 turns the CAN into the password key, unlike counters 1 and 2,
                    // which paceProtocol uses for the session keys.
                    paceKey = PaceUtils.KDF(paceKey, (byte) 0x03, oIDByte[oIDByte.length - 1]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // SmartCard may not support PACE or some OID, process it gracefully
            paceInfo = paceProtocol(paceKey, oID, ECdhParameterIdentifier, keyIdentifier);
        } catch (CardException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return paceInfo;
    }

    /**
     * Runs PACE with generic mapping on the curve named by ECdhParameterIdentifier. It decrypts
     * the card's nonce with the password key and exchanges a first pair of ephemeral keys to get
     * point H. The nonce and H give a mapped generator, and a second key exchange over it gives
     * the shared x-coordinate. KDF counters 1 and 2 turn that into kEnc and kMac, which
     * authenticate both sides and open the SecureChannel. If the card echoes the terminal's public
     * key in either exchange, the whole protocol starts again.
     */
    protected PACEInfo paceProtocol(byte[] paceKey, String oid,
                                    byte ECdhParameterIdentifier, byte keyIdentifier) throws CardException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, IOException, InvalidKeyException {

        Cipher cipher = null;
        // setOID fills PACEInfo with the cipher, MAC and DH algorithm names that the rest of this
        // method reads.
        PACEInfo paceInfo = new PACEInfo();//generate all data associated with OID

        paceInfo.setOID(oid);

        //create cipher for that OID
        try {
            cipher = Cipher.getInstance(paceInfo.getCipherAlgorithm(), new BouncyCastleProvider());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        // Checked before any command is sent to the card.
        if (ECdhParameterIdentifier == 0) {
            throw new CardException("ECCurve Parameter missing");
        }


        SecretKeySpec secretPaceKey = new SecretKeySpec(paceKey, paceInfo.getCipherAlgorithm());
        /** MSE:SET AT step */
        paceManageSeAPDU(paceInfo.getOIDBytes(), keyIdentifier, ECdhParameterIdentifier);
        /**
         * encrypted Nonce s, D_Enc(...) step.
         */

        try {
            // OIDs read as 3DES decrypt with a zero eight-byte IV. Every other cipher is
            // initialised without one.
            if (paceInfo.getReadableOID().contains("3DES")) {
                IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretPaceKey, ivspec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretPaceKey);
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            // A key the JCE refuses, for example because of key-length policy, is reported under
            // this message.
            throw new CardException("Java Policy");
        }

        byte[] encr_Nonce = paceEncryptedNonceAPDU();
        // Gives the plain nonce s, which GetMappedGenerator combines with H.
        byte[] decr_Nonce = cipher.doFinal(encr_Nonce);
        //get parameters for the server curve and the curve generator, order etc.
        //the OID parameters are supported by BouncyCastle do not change them !!!

        ECNamedCurveParameterSpec usedCurveSpec = ECNamedCurveTable.getParameterSpec(OIDTable.GetECCurve(ECdhParameterIdentifier));
        // PaceUtils works on raw BigIntegers, so the prime, coefficients, generator, order and
        // cofactor are taken out of the named-curve spec.
        BigInteger ecP = usedCurveSpec.getCurve().getField().getCharacteristic();
        BigInteger ecA = usedCurveSpec.getCurve().getA().toBigInteger();
        BigInteger ecB = usedCurveSpec.getCurve().getB().toBigInteger();
        BigInteger ecX = usedCurveSpec.getG().getXCoord().toBigInteger();
        BigInteger ecY = usedCurveSpec.getG().getYCoord().toBigInteger();
        BigInteger ecOrder = usedCurveSpec.getN();
        int ecH = usedCurveSpec.getH().intValue();

        //construct elliptic curves
        EllipticCurve ecCurve = EC5Util.convertCurve(usedCurveSpec.getCurve(), usedCurveSpec.getSeed());
        ECPoint ecGenerator = new ECPoint(ecX, ecY);
        // The order's bit length also sets pubKeySizeByte below. A 256-bit order gives (256+7)/8 =
        // 32 bytes per coordinate, and a 257-bit order gives 33.
        ECParameterSpec ecParamSpec = new ECParameterSpec(ecCurve, ecGenerator, ecOrder, ecH);
        //size of public key in bytes - needed for OS of publicKey in ECPoint Format
        int pubKeySizeByte = (ecParamSpec.getOrder().bitLength() + 7) / 8;

        // Uses the DH algorithm named by PACEInfo, with the default JCE provider.
        KeyPairGenerator kpgen = KeyPairGenerator.getInstance(paceInfo.getDhAlgorithm());
        kpgen.initialize(ecParamSpec);

        /**
         * Generate Map nonce pk
         */

        KeyPair map_pcd = kpgen.generateKeyPair();
        ECPublicKey pk_map_pcd = (ECPublicKey) map_pcd.getPublic();
        ECPrivateKey sk_map_pcd = (ECPrivateKey) map_pcd.getPrivate();
        // The terminal's first key is kept in PACEInfo next to the card's key stored after the
        // exchange.
        paceInfo.setFirstPKID(pk_map_pcd);

        byte[] pk_map_picc_byte = paceMapNonceAPDU(pk_map_pcd);
        // Rebuilds the card's key from the raw point bytes that paceMapNonceAPDU returns, on the
        // unmapped curve.
        ECPublicKey pk_map_picc = Utils.ConvertToECPubKey(pk_map_picc_byte, ecParamSpec);
        paceInfo.setFirstPKICC(pk_map_picc);
        // A card key equal to the terminal's restarts the protocol, which sends MSE:SET AT again
        // and creates fresh key pairs.
        if (pk_map_pcd.equals(pk_map_picc)) {
            return paceProtocol(paceKey, oid, ECdhParameterIdentifier, keyIdentifier);
        }

        /**
         * After that, both participants must perform the “static DH key agreement” which results in a common share.
         * The result of the key agreement forms the X coordinate of the intermediate point H, which itself is used as the
         * recalculated generator for the subsequent key agreement.
         */

        BigInteger[] pk_map_piccPoint = new BigInteger[]{pk_map_picc.getW().getAffineX(),
                pk_map_picc.getW().getAffineY()};
        // H is the terminal's first private scalar times the card's first public point, computed
        // by double-and-add with a and p.
        BigInteger[] hECDH = PaceUtils.DoubleAndAddECPoint(sk_map_pcd.getS(),
                pk_map_piccPoint, ecA, ecP);

        /**
         * recalculated generator
         */
        ECPoint mappedGenerator = PaceUtils.GetMappedGenerator(decr_Nonce, hECDH, ecGenerator, ecA, ecB, ecP);
        // The domain keeps the original curve, order and cofactor and replaces only the generator
        // with the one derived from s and H.
        ECParameterSpec mappedECParameterSpec = new ECParameterSpec(ecCurve, mappedGenerator, ecOrder, ecH);

        // Re-initialised so the second key pair is generated on the mapped domain.
        kpgen.initialize(mappedECParameterSpec);
        //repeat static DH step
        KeyPair dh_pcd = kpgen.generateKeyPair();
        ECPublicKey pk_dh_pcd = (ECPublicKey) dh_pcd.getPublic();
        ECPrivateKey sk_dh_pcd = (ECPrivateKey) dh_pcd.getPrivate();
        paceInfo.setSecondPKID(pk_dh_pcd);

        //on fail
        byte[] pk_dh_picc_byte = paceKeyAgreementAPDU(pk_dh_pcd);
        // paceKeyAgreementAPDU returns null when the card answers with any status other than 9000.
        if (pk_dh_picc_byte == null) {
            throw new CardException("PACE Step 3 (Key Agreement) failed");
        }

        // Decoded against the mapped domain, because the card's second key lives there.
        ECPublicKey pk_dh_picc = Utils.ConvertToECPubKey(pk_dh_picc_byte, mappedECParameterSpec);
        paceInfo.setSecondPKICC(pk_dh_picc);
        // Same restart as for the mapping keys when the card returns the terminal's own key.
        if (pk_dh_pcd.equals(pk_dh_picc))
            return paceProtocol(paceKey, oid, ECdhParameterIdentifier, keyIdentifier);

        BigInteger[] pk_dh_piccPoint = new BigInteger[]{pk_dh_picc.getW().getAffineX(),
                pk_dh_picc.getW().getAffineY()};
        // Only the x-coordinate of the shared point is kept, encoded as exactly pubKeySizeByte
        // octets.
        byte[] kECDHX = Utils.fetoOS(PaceUtils.DoubleAndAddECPoint(sk_dh_pcd.getS(),
                pk_dh_piccPoint, ecA, ecP)[0], pubKeySizeByte);


        // Counter 1 derives the encryption key and counter 2 the MAC key, both from the same
        // x-coordinate and the last OID byte.
        SecretKeySpec kenc = new SecretKeySpec(PaceUtils.KDF(kECDHX, (byte) 0x01, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]), paceInfo.getMacAlgorithm());
        SecretKeySpec kmac = new SecretKeySpec(PaceUtils.KDF(kECDHX, (byte) 0x02, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]), paceInfo.getMacAlgorithm());


        paceInfo.setkEnc(kenc);
        paceInfo.setkMac(kmac);

        // The terminal's token is the MAC under kMac over the card's second public key.
        byte[] terminalMac = PaceUtils.GetMacFromAuthenticationToken(pk_dh_picc, kmac, paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
        byte[] appletResponseStep4 = paceMutualAuthenticateAPDU(terminalMac, keyIdentifier);
        // Checked after mutual authentication, so the 0x20 bit affects only which
        // SecureChannelProtocol is opened. The CAM flag makes verifyAuthenticationToken read
        // EF.CardSecurity.
        if (paceInfo.getReadableOID().contains("CAM")) {
            keyIdentifier = (byte) (keyIdentifier | (byte) 0x20);
            paceInfo.setPaceCAM(true);
        }

        // The channel is opened before the card's token is checked. Any failure below resets it,
        // so later commands are not wrapped with keys that failed.
        SecureChannel.openSecureChannel(kenc, kmac, SecureChannelProtocol.getFromId(keyIdentifier), null);
        try {
            verifyAuthenticationToken(paceInfo, appletResponseStep4);
            paceInfo.setCompressedSecondPKICC(Utils.GetCompressedKey(pk_dh_picc));
            paceInfo.setCompressedSecondPKTerm(Utils.GetCompressedKey(pk_dh_pcd));
        } catch (CardException e) {
            SecureChannel.getInstance().reset();
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            SecureChannel.getInstance().reset();
            throw new CardException(e);
        }

        return paceInfo;
    }

    /**
     * Recomputes the card's expected token as the MAC under kMac over the terminal's second public
     * key. It compares that with the eight bytes at offset 4 of the card's answer, after the 7C
     * and 86 tag and length bytes. An answer shorter than 12 bytes throws while copying, and
     * paceProtocol turns that into a CardException.
     */
    protected void verifyAuthenticationToken(PACEInfo paceInfo,
                                             byte[] appletAnswer) throws Throwable {
        /**
         * Calculate Mac
         */
        byte[] terminalMac = PaceUtils.GetMacFromAuthenticationToken((ECPublicKey) paceInfo.getSecondPKID(),
                paceInfo.getkMac(), paceInfo.getOIDBytes(),
                paceInfo.getMacAlgorithm());
        byte[] appletMac = new byte[8];
        System.arraycopy(appletAnswer, 4, appletMac, 0, appletMac.length);
        if (!Arrays.areEqual(terminalMac, appletMac))
            throw new CardException("Card MAC verification failed");
        // For CAM, EF.CardSecurity is selected with a raw transmit. readBinaryFile then reads it
        // through sendCommandAPDU, which by now wraps the commands.
        if (paceInfo.isPaceCAM()) {
            //read EF.CardSecurity and walk its security infos
            byte[] filename = {0x01, 0x1d}; // EF.CardSecurity
            //select EF(CardSecurity)
            CommandAPDU selectCardSecurity = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, filename);

            channel.transmit(selectCardSecurity);
            //read all binary
            byte[] CardSecurity = readBinaryFile();


            try (ASN1InputStream asn1in = new ASN1InputStream(CardSecurity)) {
                // Expects a ContentInfo sequence whose second element is the tagged SignedData.
                // Any other structure makes one of these casts throw.
                DLSequence sequenceSOD = (DLSequence) asn1in.readObject();
                DERTaggedObject taggedObject = (DERTaggedObject) sequenceSOD.getObjectAt(1);
                DERSequence sequenceSD = (DERSequence) taggedObject.getObject();
                SignedData data = SignedData.getInstance(sequenceSD);
                byte[] eContent = data.getEncapContentInfo().getContent()
                        .toASN1Primitive()
                        .getEncoded();
                // The encapsulated content is an octet string, and it holds a DER set of security
                // infos.
                ASN1OctetString octedString = ASN1OctetString.getInstance(eContent);
                ASN1Set content = ASN1Set.getInstance(octedString.getOctets());
                //dl sekvenca koja ima sekvence cije je prvo polje id
                ASN1SetParser contentParser = content.parser();
                ASN1Encodable object = contentParser.readObject();
                // Reads every element of the set until the parser returns null.
                while (object != null) {
                    object = contentParser.readObject();
                }
            }


        }
    }

    /**
     * Sends the terminal token as 7C L 85 L MAC. An eight-byte MAC gives 7C 0A 85 08 followed by
     * the MAC, 12 bytes in all. CLA 00 marks the last command of the PACE chain, where the earlier
     * steps use chaining CLA 10.
     */
    protected byte[] paceMutualAuthenticateAPDU(byte[] terminalMac,
                                                byte keyIdentifier) throws CardException, IOException {
        byte[] cData;


        byte cla = (byte) 0x00;
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x00;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(StringUtils.parseHexString("7C"));
        // One length byte is enough only while the MAC is shorter than 126 bytes.
        bos.write(2 + terminalMac.length);

        bos.write(StringUtils.parseHexString("85"));
        bos.write(terminalMac.length);
        bos.write(terminalMac);
        cData = bos.toByteArray();

        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData, 0x0100);
        ResponseAPDU rsp = channel.transmit(cmd);
        if (rsp.getSW() != 0x9000) {
            // The messages "25551" and "3" tell PIN or PUK failures apart from CAN failures. Only
            // the CAN path sets canError.
            if ((keyIdentifier == SecureChannelProtocol.PACE_PIN.getId()) || (keyIdentifier == SecureChannelProtocol.PACE_PUK.getId())) {
                throw new CardException("25551");

            } else {
                canError = true;
                throw new CardException("3");
            }
        }
        return rsp.getData();
    }

    /**
     * Sends the terminal's second public key as 7C L 83 L 04 X Y. With 32-byte coordinates that is
     * 7C 43 83 41 04 followed by 64 bytes, because the inner length is 1+64 = 0x41 and the outer
     * length is 1+1+1+64 = 0x43. It returns the card's point after a five-byte header, or null on
     * any status other than 9000.
     */
    protected byte[] paceKeyAgreementAPDU(ECPublicKey pk_dh_pcd)
            throws CardException, IOException {
        //generate nonce cKey and send
        byte[] cData;


        int pubKeySizeByte = (pk_dh_pcd.getParams().getOrder().bitLength() + 7) / 8;


        byte cla = (byte) 0x10;
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x00;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // WriteBERLength picks the length encoding, so keys over 127 bytes get a longer length
        // field. The outer length counts that field.
        byte[] keyLength = TLVTree.WriteBERLength(1 + pubKeySizeByte * 2);
        bos.write(StringUtils.parseHexString("7C"));
        bos.write(TLVTree.WriteBERLength(1 + keyLength.length + 1 + pubKeySizeByte * 2));

        bos.write(StringUtils.parseHexString("83"));
        bos.write(keyLength);

        // 04 is the uncompressed point prefix, followed by X and Y, each padded to pubKeySizeByte.
        bos.write(StringUtils.parseHexString("04"));
        bos.write(Utils.fetoOS(pk_dh_pcd.getW().getAffineX(), pubKeySizeByte));
        bos.write(Utils.fetoOS(pk_dh_pcd.getW().getAffineY(), pubKeySizeByte));
        cData = bos.toByteArray();

        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData, 0x0100);
        ResponseAPDU rsp = channel.transmit(cmd);

        if (rsp.getSW() != 0x9000) {
            return null;

        }
        // Offset 5 assumes single-byte lengths at positions 1 and 3 of the answer 7C L 84 L 04.
        byte[] pubKey = new byte[rsp.getData().length - 5];
        if (rsp.getData()[0] != 0x7C || rsp.getData()[2] != (byte) 0x84
                || rsp.getData()[4] != 0x04) {
            //TODO log unexpected error
        } else {
            System.arraycopy(rsp.getData(), 5, pubKey, 0, rsp.getData().length - 5);
        }
        return pubKey;

    }

    /**
     * Same layout as paceKeyAgreementAPDU, but with tag 81 for the terminal's mapping key. The
     * card's key is expected under tag 82, and any status other than 9000 throws.
     */
    protected byte[] paceMapNonceAPDU(ECPublicKey pk_map_pcd)
            throws IOException, CardException {

        int pubKeySizeByte = (pk_map_pcd.getParams().getOrder().bitLength() + 7) / 8;
        byte[] cData;

        byte cla = (byte) 0x10;
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x00;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] keyLength = TLVTree.WriteBERLength(1 + pubKeySizeByte * 2);
        bos.write(StringUtils.parseHexString("7C"));
        bos.write(TLVTree.WriteBERLength(1 + keyLength.length + 1 + pubKeySizeByte * 2));

        bos.write(StringUtils.parseHexString("81"));
        bos.write(keyLength);

        bos.write(StringUtils.parseHexString("04"));
        bos.write(Utils.fetoOS(pk_map_pcd.getW().getAffineX(), pubKeySizeByte));
        bos.write(Utils.fetoOS(pk_map_pcd.getW().getAffineY(), pubKeySizeByte));

        cData = bos.toByteArray();

        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData, 0x0000);
        ResponseAPDU rsp = channel.transmit(cmd);

        if (rsp.getSW() != 0x9000) {
            System.out.println("RSP SW: " + Integer.toHexString(rsp.getSW()));
            throw new CardException("PACE Step 2 (Mapping) failed");
            //SC may support PACE, but not that OID

        }

        byte[] pk_icc = new byte[rsp.getData().length - 5];
        if (rsp.getData()[0] != 0x7C || rsp.getData()[2] != (byte) 0x82
                || rsp.getData()[4] != 0x04) {
            //TODO log unexpected error
        } else {
            System.arraycopy(rsp.getData(), 5, pk_icc, 0, rsp.getData().length - 5);
        }

        return pk_icc;
    }

    /**
     * Selects an application by AID through sendCommandAPDU. Any status other than 9000 throws a
     * CardException whose message is the status in decimal, so 0x6A82 gives "27266". It never
     * returns false.
     */
    protected boolean selectEgov() throws CardException {
        String defaultAID = "4D4F4E54454E4547524F";
        byte[] cData;
        byte cla = (byte) 0x00;
        byte ins = (byte) 0xA4;
        byte p1 = (byte) 0x04;
        byte p2 = (byte) 0x00;

        cData = Hex.decode(defaultAID);
        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData);
        ResponseAPDU rsp = sendCommandAPDU(cmd);
        if (rsp.getSW() != 0x9000) {
            throw new CardException(rsp.getSW() + "");
        } else {
            return true;
        }


    }

    /**
     * Same pattern as selectEgov with another AID. readInfo calls it before reading
     * DOCUMENT_FILE_1.
     */
    protected boolean selectAID2() throws CardException {
        String defaultAID = "E828BD080FD25047656E65726963";

        byte[] cData;
        byte cla = (byte) 0x00;
        byte ins = (byte) 0xA4;
        byte p1 = (byte) 0x04;
        byte p2 = (byte) 0x00;

        cData = Hex.decode(defaultAID);
        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData);


        ResponseAPDU rsp = sendCommandAPDU(cmd);
        if (rsp.getSW() != 0x9000) {
            throw new CardException(rsp.getSW() + "");
        } else {
            return true;
        }
    }

    /**
     * Selected by StartPace before EF.CardAccess is read.
     */
    protected boolean selectMasterAID() throws CardException {
        String defaultAID = "F0496173456363526F6F74";

        byte[] cData;

        byte cla = (byte) 0x00;
        byte ins = (byte) 0xA4;
        byte p1 = (byte) 0x04;
        byte p2 = (byte) 0x00;

        cData = Hex.decode(defaultAID);
        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData);


        ResponseAPDU rsp = sendCommandAPDU(cmd);
        if (rsp.getSW() != 0x9000) {
            throw new CardException(rsp.getSW() + "");
        } else {
            return true;
        }
    }

    /**
     * Selects the master file 3F00 by identifier. readInfo does this before it releases the card
     * between CAN attempts.
     */
    protected boolean selectMasterDF() throws CardException {
        byte cla = (byte) 0x00;
        byte ins = (byte) 0xA4;
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x0C;
        String master = "3F00";


        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, HexString.parseHexString(master));
        ResponseAPDU rsp = sendCommandAPDU(cmd);
        if (rsp.getSW() != 0x9000) {

            throw new CardException(rsp.getSW() + "");
        } else {
            return true;
        }

    }

    /**
     * First PACE step: an empty 7C 00 dynamic-data object under chaining CLA 10. The answer 7C L
     * 80 L nonce loses its four header bytes, so a 20-byte answer 7C 12 80 10 yields a 16-byte
     * encrypted nonce.
     */
    protected byte[] paceEncryptedNonceAPDU() throws CardException {
        byte[] cData;

        byte cla = (byte) 0x10;
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x00;

        cData = StringUtils.parseHexString("7C00");

        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData, 0x100);
        ResponseAPDU rsp = channel.transmit(cmd);

        if (rsp.getSW() != 0x9000) {
            throw new CardException("PACE Step 1 (Encrypted Nonce) failed");

        }

        byte[] encrNonce = new byte[rsp.getData().length - 4];
        if (rsp.getData()[0] != 0x7C || rsp.getData()[2] != (byte) 0x80) {
            throw new CardException("PACE Step 1 (Encrypted Nonce) failed");
        } else {
            //Get nonce value, skipping the tag and length bytes
            System.arraycopy(rsp.getData(), 4, encrNonce, 0, rsp.getData().length - 4);
        }
        return encrNonce;
    }

    /**
     * Sends MSE:SET AT with 80 and the OID, 83 01 and the key reference, and 84 01 and the curve
     * identifier. For CAN and other keys, only 9000 is accepted. For PIN and PUK, 9000 and any
     * 63Cx are accepted, where ISO 7816 puts a counter in the low nibble, so 63C2 passes because
     * 63C2 & FFF0 = 63C0.
     */
    protected void paceManageSeAPDU(byte[] oIDBytes,
                                    byte keyIdentifier, byte ECdhParameterIdentifier)
            throws IOException, CardException {

        byte[] cData;

        byte cla = (byte) 0x00;
        byte ins = (byte) 0x22;
        byte p1 = (byte) 0xC1;
        byte p2 = (byte) 0xA4;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(StringUtils.parseHexString("80"));
        bos.write(oIDBytes.length);
        bos.write(oIDBytes);
        bos.write(StringUtils.parseHexString("8301"));
        bos.write(keyIdentifier);
        bos.write(StringUtils.parseHexString("8401"));
        bos.write(ECdhParameterIdentifier);

        cData = bos.toByteArray();

        CommandAPDU cmd = new CommandAPDU(cla, ins, p1, p2, cData);
        ResponseAPDU rsp = channel.transmit(cmd);
        if ((keyIdentifier != SecureChannelProtocol.PACE_PIN.getId()) && (keyIdentifier != SecureChannelProtocol.PACE_PUK.getId()) && (rsp.getSW() != 0x9000)) {
            throw new CardException("Manage Security Environment failed");
        } else {
            if (((keyIdentifier != SecureChannelProtocol.PACE_PIN.getId()) && (keyIdentifier != SecureChannelProtocol.PACE_PUK.getId()))
                    || ((rsp.getSW() & 0xFFF0) == 0x63C0) || (rsp.getSW() == 0x9000)) {

            } else {
                throw new CardException("Manage Security Environment failed");
            }
        }


    }

    /**
     * Selects a file by its two-byte identifier, sent big-endian, so 0x2001 goes out as 20 01. A
     * status other than 9000 throws.
     */
    protected byte[] selectFile(int name, int offset) throws CardException {

        byte command[] = new byte[]{(byte) (name >> 8), (byte) (name & 0xFF)};
        ResponseAPDU response = sendCommandAPDU(new CommandAPDU(0x00, 0xa4, 0x02, 0x0c, command, 250));
        if (response.getSW() != 0x9000)
            throw new CardException(String.format("Select failed: name=%s, status=%s", Utils.int2HexString(name), Utils.int2HexString(response.getSW())));
        return response.getData();
    }

    /**
     * Maps the codes that parseTlv_AID2_28 puts in its result to their tags. It is built as an
     * anonymous HashMap subclass, which is why it declares a serialVersionUID.
     */
    final static Map<Integer, LicnaKartaInfo.Tag> DOCUMENT_TAGMAPPER =
            new HashMap<Integer, LicnaKartaInfo.Tag>() {
                private static final long serialVersionUID = 1L;

                {
                    put(LicnaKartaInfo.Tag.DOC_REG_NO.getCode(), LicnaKartaInfo.Tag.DOC_REG_NO);
                    put(LicnaKartaInfo.Tag.ISSUING_DATE.getCode(), LicnaKartaInfo.Tag.ISSUING_DATE);
                    put(LicnaKartaInfo.Tag.EXPIRY_DATE.getCode(), LicnaKartaInfo.Tag.EXPIRY_DATE);
                    put(LicnaKartaInfo.Tag.ISSUING_AUTHORITY.getCode(), LicnaKartaInfo.Tag.ISSUING_AUTHORITY);


                    put(LicnaKartaInfo.Tag.SURNAME.getCode(), LicnaKartaInfo.Tag.SURNAME);
                    put(LicnaKartaInfo.Tag.GIVEN_NAME.getCode(), LicnaKartaInfo.Tag.GIVEN_NAME);

                }
            };

    /**
     * Both codes are listed, but parseTlvEgov produces only PERSONAL_NUMBER. DOC_REG_NO reaches
     * the builder only from the document map.
     */
    final static Map<Integer, LicnaKartaInfo.Tag> PERSONAL_TAGMAPPER =
            new HashMap<Integer, LicnaKartaInfo.Tag>() {
                private static final long serialVersionUID = 1L;

                {
                    put(LicnaKartaInfo.Tag.PERSONAL_NUMBER.getCode(), LicnaKartaInfo.Tag.PERSONAL_NUMBER);
                    put(LicnaKartaInfo.Tag.DOC_REG_NO.getCode(), LicnaKartaInfo.Tag.DOC_REG_NO);
                }
            };

    /**
     * Copies each entry whose code the mapper knows into the builder. It decodes the value as
     * UTF-8 and transliterates Cyrillic to Latin first. Entries mapped to Tag.NULL are dropped.
     * Entries with unknown codes and non-empty values are returned, so the caller can inspect
     * them.
     */
    protected static Map<Integer, byte[]> addAllToBuilder(LicnaKartaInfo.Builder builder,
                                                          Map<Integer, byte[]> rawTagMap, Map<Integer, LicnaKartaInfo.Tag> tagMapper) {

        Map<Integer, byte[]> unknownTags = new HashMap<Integer, byte[]>();
        for (Map.Entry<Integer, byte[]> entry : rawTagMap.entrySet()) {
            if (tagMapper.containsKey(entry.getKey())) {
                LicnaKartaInfo.Tag tag = tagMapper.get(entry.getKey());

                if (tag == LicnaKartaInfo.Tag.NULL) {
                    continue;
                }

                String value = StringUtils.fromCirilicaToLatinica(Utils.bytes2UTF8String(entry.getValue()));
                builder.addValue(tag, value);
            } else {
                if (entry.getValue().length > 0) {
                    unknownTags.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return unknownTags;
    }


    @Override
    public java.awt.Image readPhoto() throws CardException {

        try {
            logger.info("photo exclusive");
            // Exclusive access is taken here and always released in the finally block below.
            card.beginExclusive();

            byte[] bytes = null;

            BufferedImage image;
            try {
                InputStream in = new ByteArrayInputStream(bytes);
                image = ImageIO.read(in);
            } catch (IOException e) {
                throw new CardException("Photo reading error", e);
            }
            return image;
        } finally {
            card.endExclusive();
            logger.info("photo exclusive free");

        }

    }

    /**
     * Synchronized, so only one thread at a time can run the dialog and the PACE session. Each
     * PACE failure releases the card, shows the dialog again with a red message and retries. That
     * repeats until PACE succeeds or the dialog is closed with the window control. Without PACE,
     * only DOCUMENT_FILE_1 is read.
     */
    @Override
    public synchronized LicnaKartaInfo readInfo() throws CardException {
        Frame f=new Frame();
        // Reset on each call, so a dialog closed earlier does not skip PACE now.
        skipCAN=false;
        try {

            Dialog d=new Dialog(f,"Unesi CAN",true);
            d.setLayout(new FlowLayout());
            final TextField t=new TextField(6);

            final Button b=new Button("Unesi");
            d.setSize(200,80);
            d.setLocationRelativeTo(null);
            d.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    d.setVisible(false);
                    skipCAN =true;
                }
            });
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    paceString=new String(t.getText());
                    d.setVisible(false);
                }
            });
            d.add(t);
            d.add(b);
            // The dialog is modal, so this blocks until the button or the close control hides it.
            d.setVisible(true);

            logger.info("exclusive");
            card.beginExclusive();

            channel = card.getBasicChannel();
            byte[] paceKey=null;
            // The CAN text is turned into bytes with the platform charset.
            if(!skipCAN)
                 paceKey = paceString.getBytes();
            PACEInfo paceInfo = null;
            if(!skipCAN)
                paceInfo=StartPace(paceKey);
            Label l =new Label();
            l.setForeground(Color.RED);
            // The label is added once, before the retry loop, and the loop only changes its text.
            if(paceInfo==null) {
                d.add(l);

            }
            d.setSize(200,100);
            while (paceInfo == null&&!skipCAN) {
                try {
                    selectMasterDF();
                    // The card is released while the dialog waits for new input and taken again
                    // afterwards.
                    card.endExclusive();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A rejected mutual authentication sets canError, which shows the wrong-CAN
                // message. Any other failure shows the reader-error message.
                if(canError) {
                    l.setText("Pogresan CAN");
                    canError=false;
                }else {
                    l.setText("Greska citaca unesite ponovo CAN");
                }
                d.setVisible(true);
                card.beginExclusive();
                channel = card.getBasicChannel();
                paceKey = paceString.getBytes();

                if (!skipCAN)
                    paceInfo = StartPace(paceKey);
            }

            selectAID2();

            LicnaKartaInfo.Builder info = new LicnaKartaInfo.Builder();

            // The document file is read before the eGov application is selected, because each
            // select changes the current application.
            Map<Integer, byte[]> document = parseTlv_AID2_28(readElementaryFile(DOCUMENT_FILE_1, false));

            if(!skipCAN) {
                selectEgov();

                // Read only after a PACE session, and parseTlvEgov throws if the signature check
                // fails.
                Map<Integer, byte[]> personal = parseTlvEgov(readElementaryFile(DOCUMENT_FILE_2, false));
                addAllToBuilder(info, personal, PERSONAL_TAGMAPPER);
            }
            addAllToBuilder(info, document, DOCUMENT_TAGMAPPER);
            // The card type from getCardType is added to the builder as VRSTA.
            info.addValue(LicnaKartaInfo.Tag.VRSTA, getCardType());
            return info.build();

        } finally {
            // Resets the secure channel first, so no later exchange is wrapped with this session's
            // keys. Then the hidden frame is disposed and exclusive access released.
            SecureChannel.getInstance().reset();
            f.dispose();
            card.endExclusive();
            logger.info("exclusive free");

        }
    }

    @Override
    public boolean hasPhoto() {
        return false;
    }



}
