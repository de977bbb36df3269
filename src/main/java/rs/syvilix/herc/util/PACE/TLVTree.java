package rs.syvilix.herc.util.PACE;

import java.io.IOException;
import java.util.Vector;

import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.util.Utils;

/*
 * This is a class for manipulating a data structure in BER-TLV format.
 * 
 * In summary:
 * The TLV is represented as an object containing a number of tags. A tree can
 * be built from a byte array of raw TLV data, from a tag and a byte array 
 * containing the value (which presupposes that the tag is a primitive tag and 
 * length bytes can be prepended), or from a tag and one or more child TLVs.
 * 
 * Internally the tree is represented as one of two forms: a value type is 
 * represented with a byte array holding an as yet unparsed value. the 
 * alternative is a node type, where there are child TLVs.
 * 
 */

public class
	TLVTree 
{
	private final int m_Tag; 
	
	/*
	 * structure can take one of two forms, an irreducible value stored in an unparsed byte array 
	 * or a number of children (and a tag).
	 */
	private byte [] m_Value ;
	private Vector<TLVTree> m_Children ;
	
	protected static class IntWrapper
	{ public IntWrapper(int set){value = set;}
	  public int value; 
	}

	/*
	 * An empty TLV with tag 0 and an empty value.
	 */
	public
	TLVTree()
	{
		m_Tag = 0;
		m_Value = new byte[0];
	}

	/*
	 * reads a BER encoded length from a byte array starting at the offset contained in the 
	 * offset object. it returns the next unused byte array index in the offset.value parameter.
	 */
	public static int
	ReadBERLength(
		byte [] data, 
		IntWrapper offset
		) throws IOException
		
	{
		int result;
		
		if (!(data.length > offset.value))
		{
			throw new IOException("TLV structure invalid: length byte not available");
		}		
		// A non-negative signed byte is the short form, 0..0x7F, and is the length itself.
		if ((result = data[offset.value]) >= 0)
		{
			offset.value++;
			return result;
		}
		// Long form: the low seven bits count the length bytes that follow, big-endian. 0x82 0x01
		// 0x02 gives 0x0102 = 258. 0x80 gives a count of zero, so the length is 0.
		int NoOfLengthBytes = 0x7F & data[offset.value];
		offset.value++;
		result = 0;
		for (;NoOfLengthBytes>0;)
		{
			int nextbyte ;

			if (!(data.length > offset.value))
			{
				throw new IOException("TLV structure invalid: length byte not available");
			}		
			if ((nextbyte=data[offset.value++])<0) nextbyte+=256;
			// Checked before the shift so the result stays a non-negative int. A fifth significant
			// byte throws instead of wrapping negative.
			if (result > (Integer.MAX_VALUE >> 8))
			{
				throw new IOException("TLV structure invalid: length too large");
			}
			result<<=8;
			result |= nextbyte;
			NoOfLengthBytes--;
		} // end of for (NoOfLengthBytes)
		return result;
	}

	
	/*
	 * reads a TLV Tag from a byte array starting at the offset. It
	 * returns the tag as an int, and updates the offset to the byte 
	 * after the last used byte
	 */
	
	static int 
	ReadTag(byte [] data, IntWrapper offset) throws IOException {
		int thisbyte; 
		
		if (!(data.length > offset.value))
		{
			throw new IOException("TLV structure invalid: length byte not available");
		}		

		// Bytes are signed in Java, so 256 is added to get 0..255 before the tag bits are tested.
		if ((thisbyte = data[offset.value++]) < 0) 
		{
			thisbyte+=256;
		}
		// Tags longer than two bytes are not handled. Only one extra byte is read after a 0x1F
		// low-bit pattern.
		if (isTwoByteTag(thisbyte)) 
		{
			int nextbyte ;
			if (!(data.length > offset.value))
			{
				throw new IOException("TLV structure invalid: tag byte not available");
			}
			if ((nextbyte=data[offset.value++])<0) nextbyte+=256;
			thisbyte <<= 8;
			thisbyte |= nextbyte;
		} // end of if (isTwoByteTag)
		return thisbyte;
	} // end of ReadTag

	
	/*
	 * WriteBERLength takes an int and returns a BER formatted length encoding
	*/
	public static byte [] 
	WriteBERLength(int nLen) 
	{
		int nByteCount=1;
		int nCheckVal = 0;
		
		// Widens a mask one byte at a time until it covers nLen. 0x1234 stops at 0xFFFF with
		// nByteCount 2, giving 82 12 34.
		for (nCheckVal = 0;(nCheckVal |= 0xFF)<nLen; nCheckVal <<= 8)
		{
			nByteCount++;
		}
		// Values up to 0x7F use the single short-form byte. 0x80..0xFF still need 81 xx.
		if (nByteCount==1 && nLen <= 0x7F)
		{
			byte [] Result = {(byte) (nLen & 0x7F)};
			return Result;
		}
		
		byte [] Result = new byte[nByteCount+1];
		Result[0] = (byte) (0x80 + nByteCount);
		for (int i=0;i<nByteCount; i++)
		{
			// Fills from the end backwards, so the most significant byte lands right after the
			// count byte.
			Result[nByteCount-i] = (byte)(nLen & 0xFF);
			nLen >>= 8;
		}
		return Result;
		
	} // end of WriteBERLength
	 
	
	/*
	 * returns a one byte or two bytes representation of a tag depending on whether
	 * the tag is a one or two byte tag 
	 */
	public static byte []
	TagToBytes(int Tag) 
	{
		if (isTwoByteTag(Tag))
		{
			byte [] result = {(byte) ((Tag & 0xFF00)>>8 & 0xFF),
							  (byte) ((Tag & 0x00FF)>>0 & 0xFF)
							 };
			return result;
		}
		byte [] result = {(byte) ((Tag & 0x00FF)>>0 & 0xFF)}; 
		return result;
	}
	
	/*
	 * returns whether the first byte of a tag (the high byte of a two byte tag)
	 * announces a subsequent tag byte.
	 */
	public static boolean
	isTwoByteTag(int Tag)
	{
		int x = Tag;
		// A two-byte tag is tested by its high byte. A one-byte tag is tested as it stands.
		if ((x & 0xFF00)>0) x >>= 8; 
		if ((x & 0x1F) == 0x1F) return true;
		return false;
	}
	
	/*
	 * returns whether a tag is a primitive tag (one or two-byte) or a constructed tag.
	 */
	public static boolean
	isConstructed(int Tag)
	{ 
		int x = Tag;
		if ((x & 0xFF00)>0) x >>= 8; 
		if ((x & 0x20) == 0x20) return true;
		return false;
	}
	
	
	public
	TLVTree (
		byte [] data
		) throws IOException
	{ 
		this(data,new IntWrapper(0)); 
	} 
	
	
	/*
	 * reads the toplevel of a TLV structure stored as a byte array structure
	 * The algorithm recursively calls itself until all the structure has been 
	 *	transformed into a tree structure of byte array TLVs
	*/ 
	public
	TLVTree(
		byte [] data,
		IntWrapper offset /* will be modified to index after end of this */
		) throws IOException
	{
		if (!(data.length > offset.value))
		{
    		throw new IOException("TLV Structure Invalid: no more bytes to read tags");
		}
		m_Tag = ReadTag(data, offset);
		int dataLength = ReadBERLength(data, offset);
		// Rejects a length that overruns the buffer before anything is copied. The negative check
		// catches nothing ReadBERLength can return, but costs nothing.
		if (dataLength < 0 || dataLength > data.length - offset.value)
		{
    		throw new IOException("TLV Structure Invalid: not enough bytes to read data");
		}
		// tag 0xFF0C is kept as a raw value even though it is marked constructed
		if (!isConstructed(m_Tag) || m_Tag == 0xFF0C)
		{
			m_Value = new byte[dataLength];
			System.arraycopy(data, offset.value, m_Value, 0, dataLength);
		    offset.value+=dataLength;
			return;
		} // prim
		
		// process constructed tag recursively
		
		m_Children = new Vector<TLVTree>();
		// Children are read until the parent's declared end. A child that runs past it still
		// advances offset, and the loop just stops.
		int MySequenceEnd = offset.value + dataLength; 
		for (	
				;offset.value<MySequenceEnd;
				)
		{ 
			// Recursion depth follows nesting depth in the input.
			TLVTree t = new TLVTree(data,offset);
			m_Children.add(t);
		}  // end of for (;;)
	} // end of TLVTree( ) constructor
	
	/*
	 * A constructor which initializes a new TLV object using a 
	 * byte array value.
	 */
	public
	TLVTree(int Tag, byte [] Value) // For primitive tag values
	{
		m_Tag = Tag;
		// The array is stored by reference, so later changes by the caller show through.
		m_Value = Value;
	} // constructor(tag,value);
	
	/*
	 * Constructor that builds up a TLV structure using Child TLV-s 
	 */
	public
	TLVTree(int Tag, TLVTree [] Children)
	{
		m_Tag = Tag;
		m_Children = new Vector<TLVTree>();
		for (int i = 0; i<Children.length; i++) m_Children.add(Children[i]);
	} 
	
	/*
	 * Constructor that builds a TLV structure using a single TLV
	 */
	public
	TLVTree(int Tag, TLVTree child)
	{
		m_Tag = Tag;
		m_Children = new Vector<TLVTree>();
		m_Children.add(child);
	} 
	
	/*
	 * Creates a byte array representation of the TLV object
	 */
	public byte[]
	toBytes()
	{ 
		byte  [][] localResult ;
		int    nTotalLength = 0;
		byte [] Result ;
		int nOffset = 0;
		
		// Must mirror the parsing rule, or 0xFF0C would be re-encoded from children it never had.
		if (isConstructed(m_Tag) && m_Tag != 0xFF0C)
		{
			/*
			 * Process TLVs that are constructed
			 */
			if (m_Children == null) m_Children = new Vector<TLVTree>();
			// Slots 0 and 1 hold tag and length. They are filled after the children, because the
			// length is their summed size.
			localResult = new byte[m_Children.size()+2][];
			for (int i=0;i<m_Children.size();i++) {
				localResult[i+2] = m_Children.elementAt(i).toBytes();
				nTotalLength += localResult[i+2].length;
			}
			localResult[0] = TagToBytes(m_Tag);
			localResult[1] = WriteBERLength(nTotalLength);
				
			nTotalLength += localResult[0].length;
			nTotalLength += localResult[1].length;
		} // Constructed case
		else if (m_Value == null)
		{
			/*
			 * null element -- just write the n(0x00) e.g NULL TLV
			 * 
			 */
			localResult = new byte[3][];
			// A missing value is written as a zero-length TLV, tag followed by 00.
			nTotalLength = 0;
			localResult[0] = TagToBytes(m_Tag);
			localResult[1] = WriteBERLength(nTotalLength);
			localResult[2] = new byte[0];
			nTotalLength += localResult[0].length;
			nTotalLength += localResult[1].length;
		} // null Case
		else
		{
			/*
			 * process TLVs which are simple: tag, length and value
			 * 
			 */
			localResult = new byte[3][];
			nTotalLength = m_Value.length;
			localResult[0] = TagToBytes(m_Tag);
			localResult[1] = WriteBERLength(nTotalLength);
			localResult[2] = m_Value;
			nTotalLength += localResult[0].length;
			nTotalLength += localResult[1].length;
		} // Simple case

		/*
		 * copy all the parts of the byte array together , return that array.
		 */

		Result = new byte[nTotalLength];
		nOffset = 0;

		for (int i=0;i<localResult.length;i++){
			System.arraycopy(localResult[i],0,Result,nOffset,localResult[i].length);
			nOffset+= localResult[i].length;
		}
		return Result;
	} // end of TLVTree.toBytes()
	
	@Override
	public
	String toString(){
		String s = "<";
		s += Utils.byteArrayToHexString(TagToBytes(m_Tag)) + ", ";
		// A constructed tag kept as a raw value (0xFF0C, or built from a value) has no children.
		if (isConstructed(m_Tag) && m_Children != null){
			s+= "(";
			for (int i=0; i<m_Children.size(); i++){
				if (i>0){
					s+= ", ";
				}
				s+= m_Children.elementAt(i).toString();
			}
			s+=")";
		} else {
			s+= Utils.byteArrayToHexString(m_Value);
		}
		s += ">";
		return s;
	}
	
	public int 
	getTag() 
	{
		return m_Tag;
	}

	public Vector<TLVTree>
	getChildren() 
	{
		return m_Children;
	}
	
	public byte[]
	getValue() 
	{
		return m_Value;
	}

	public void
	setValue(byte[] value) 
	{
		m_Value = value;
	}
	
	static boolean
	Test() throws IOException
	{
		if (isConstructed(0x80)) return false;
		if (isConstructed(0x8000)) return false;
		if (!isConstructed(0x20)) return false;
		if (!isConstructed(0x3F23)) return false;
		
		if (isTwoByteTag(0x60)) return false;
		if (isTwoByteTag(0x6000)) return false;
		if (!isTwoByteTag(0x9F)) return false;
		if (!isTwoByteTag(0x9F27)) return false;
		
		TagToBytes(0x80);
		TagToBytes(0x9F23);
		
		byte[]x1={0x7F};
		IntWrapper X = new IntWrapper(0);
		
		ReadBERLength(x1,X);
		
		byte[]x2={(byte)0x81,(byte)0x80};
		IntWrapper Y = new IntWrapper(0);
		ReadBERLength(x2,Y);
		
		byte[]x3={(byte)0x82,01,02};
		IntWrapper Z = new IntWrapper(0);
		ReadBERLength(x3,Z);
		
		TLVTree t1,t2,t3;
		t1 = new TLVTree(0x80,StringUtils.parseHexString("0102030405"));
		t2 = new TLVTree(StringUtils.parseHexString("50020000"));
		t3 = new TLVTree(StringUtils.parseHexString("A00750020304510100"));
		TLVTree [] tx = {t1,t2,t3};
		
		return true;
	}
	
	
	private TLVTree
	getSubTreeFromTagPath(byte [] tagPath,IntWrapper nOffset)
	{
		int nChildOffset = -1;
		// Reached when the wildcard was the last path byte, so this node is the answer.
		if (nOffset.value == tagPath.length) return this;
		try
		{
			for (;;)
			{
				if (nOffset.value >= tagPath.length)
				{
					/*
					 * if we have come to the end of the string and there is no * then we should
					 * have a result
					 */
					return m_Children.get(nChildOffset);
				}
				// 0xFF is never a leading tag byte in a path, because it would be read as the
				// separator first.
				if (tagPath[nOffset.value]==(byte)0xFF)
				{
					/*
					 * Wild card case pass on to next tag
					 */
					if (nChildOffset == -1) return null;
					nOffset.value++; 
					return ((m_Children.get(nChildOffset)).getSubTreeFromTagPath(tagPath,nOffset));
				}
				/*
				 * otherwise we expect the child to equal the expected value
				 */
				if (m_Children == null || ++nChildOffset >= m_Children.size()) return null;
				if (ReadTag(tagPath,nOffset) != (m_Children.get(nChildOffset)).m_Tag) return null;
			}
		} catch (IOException IOException)
		{
			// A truncated path makes ReadTag throw, and that is reported as no match.
			return null; // if invalid tag path is used
		}
	}
	/*
	 * Will navigate through a TLV tree using a TagPath.
	 * 
	 * Tag Paths are byte arrays containing concatenated tags, with 0xFF used as a wild card 
	 * separating a tag from the tags of its children.
	 */
	public static TLVTree
	getSubTreeFromTagPath(byte [] tagPath, TLVTree t)
	{
		// Path layout: root tag, then FF, then child tags, with FF before descending further.
		// Example: 7F21 FF 5F20.
		if (tagPath.length == 0 ) return null;
		IntWrapper i = new IntWrapper(0);
		try{
			// If the root tag is truncated, the exception is printed and there is no match.
			if (ReadTag(tagPath,i) != t.m_Tag)return null;
		} catch(IOException e) { e.printStackTrace(); return null; }
		if (i.value==tagPath.length) return t;
		if (tagPath[i.value]!=(byte)0xFF) return null;
		i.value++;
		return t.getSubTreeFromTagPath(tagPath,i);
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) callers do
	 * not use it.
	 */
	public boolean equals(TLVTree other) {
		if (other==null) return false;
		if (m_Tag!=other.m_Tag) return false;
		if (isConstructed(m_Tag) && (m_Children != null || other.m_Children != null)){
			if (m_Children == null || other.m_Children == null || m_Children.size()!=other.m_Children.size()) return false;
			for (int i=0; i<m_Children.size(); i++){
				if (!m_Children.get(i).equals(other.m_Children.get(i))) return false;
			}
			return true;
		} else {
			// Two null values compare equal here without going to the byte comparison.
			if ((m_Value==null) && (other.m_Value==null)) return true;
			return Utils.IsEqualByteArray(m_Value, other.m_Value);
		}
		
	}
}
