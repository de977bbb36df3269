/*
 * Renders a BER-TLV byte array as an indented text dump. getTLV parses the bytes into a TLVTree,
 * then printTLV walks it depth first, writing each tag in uppercase hex, indenting children two
 * spaces per level, and decoding the values of a few universal tags (boolean, strings, time, OID)
 * while showing the rest as quoted hex. The TagNames map, filled once by the static block,
 * supplies the readable name shown after a known tag.
 */
package rs.syvilix.herc.util.PACE;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import rs.syvilix.herc.util.Utils;

public class 
TLVUtil 
{
	
	
	private final static int TAG_BOOLEAN       = 0x01;
	private final static int TAG_INTEGER       = 0x02;
	private final static int TAG_BITSTRING     = 0x03;
	private final static int TAG_OCTETSTRING   = 0x04;
	private final static int TAG_NULL          = 0x05;
	private final static int TAG_OID           = 0x06;
	private final static int TAG_UTF8STRING    = 0x0C;
	private final static int TAG_PRINTABLESTRING  = 0x13;
	private final static int TAG_UTCTIME          = 0x17;
	private final static int TAG_SEQUENCE         = 0x30;
	private final static int TAG_SET              = 0x31;
	
	
    private static HashMap<Integer, String> TagNames =
	new HashMap<Integer, String>();

	static {
		TagNames.put( TAG_BOOLEAN, "BOOLEAN" );
		TagNames.put( TAG_INTEGER, "INTEGER" );
		TagNames.put( TAG_BITSTRING, "BIT STRING" );
		TagNames.put( TAG_OCTETSTRING, "OCTET STRING" );
		TagNames.put( TAG_NULL, "NULL" );
		TagNames.put( TAG_OID, "OID" );
		TagNames.put( TAG_UTF8STRING, "UTF8String" );
		TagNames.put( TAG_PRINTABLESTRING, "PRINTABLE STRING" );
		TagNames.put( TAG_UTCTIME, "UTC TIME" );
		TagNames.put( TAG_SEQUENCE, "SEQUENCE" );
		TagNames.put( TAG_SET, "SET" );
	}
	
	
	public static String
	getTLV( byte[] tlvByte ) throws IOException
	{
		try {
			TLVTree t = new TLVTree( tlvByte );
			StringBuffer b = new StringBuffer();
			printTLV(t, 0, b );
			return b.toString();
		}
		catch (IOException e) {
			// Any parse error reaches the caller as this single message.
			throw new IOException( "incorrect TLV Structure" );
		}
	}
	
	
	static void
	printTLV( TLVTree t, int indent, StringBuffer b)
	{	
		// A newline goes before every node except the root, so the text has no leading line break.
		if (indent != 0) b.append( '\n' );
		for (int i=0; i<indent; i++) b.append( "  " );
		b.append( Integer.toString( t.getTag(), 16 ).toUpperCase() );
		String tagName = TagNames.get(t.getTag());
		// A constructed tag whose content was kept as a raw value, such as 0xFF0C, has no children
		// and falls through to the value branch.
		if (TLVTree.isConstructed( t.getTag() ) && 
				t.getChildren() != null)
		{
			if (tagName != null){
				b.append(' ');
				b.append(tagName);
			}
			for (TLVTree c: t.getChildren()) {
				printTLV(c, indent+1, b);
			}
			return;
		}
		// For example, tag 0x02 with one value byte starts as "2 (1):  INTEGER : ".
		b.append(" ("+t.getValue().length+"): ");
		if (tagName != null){
			b.append(' ');
			b.append(tagName);
			b.append(" : ");
		}
		switch (t.getTag()) {
		case TAG_BOOLEAN:
			// Prints true only for exactly one 0xFF byte; any other content prints false.
			b.append(Utils.IsEqualByteArray(t.getValue(), new byte[]{(byte)0xFF}));
			break;
		case TAG_UTF8STRING:
			b.append( '"' );
			try {
				b.append( new String(t.getValue(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			b.append( '"' );
			break;
		case TAG_UTCTIME:
		case TAG_PRINTABLESTRING:
			b.append( '"' );
			// These bytes are decoded with the platform default charset.
			b.append( new String(t.getValue()));
			b.append( '"' );
			break;
		case TAG_OID:
			printOID(t.getValue(), b);
			break;
			
		default:
			b.append( '\'' );
			b.append( Utils.byteArrayToHexString( t.getValue() ));
			b.append( '\'' );
		}
	}

	
	static String
	printOID( byte enc[], StringBuffer b )
	{
		// The first sub-identifier packs two arcs as 40*X+Y, X at most 2. For example, 0x2A gives
		// 1.2 and 0x88 0x37 (1079) gives 2.999.
		int i = 0, first = 0;
		do {
			first = first << 7 | (enc[i] & 0x7F);
		} while ((enc[i++] & 0x80) == 0x80 && i < enc.length);
		int arc = Math.min(first / 40, 2);
		b.append(arc);
		b.append('.');
		b.append(first - 40 * arc);
		for (; i < enc.length;)
		{
			b.append('.');
			if((enc[i] & 0x80) == 0){
				/* short form */
				b.append(enc[i++]);
			} else
			{
				// long form, decode..
				int val = 0;
				// Each byte adds 7 bits until one without the high bit, so 0x86 0x48 gives
				// 6*128+72 = 840.
				do{
					val =  (val << 7 | (enc[i++] & 0x7F));
				} while(i < enc.length && ((enc[i-1] & 0x80) == 0x80));
				b.append(val);
			}
		}
		// Returns the whole buffer contents, not just the OID text.
		return b.toString();
	}
	
}
