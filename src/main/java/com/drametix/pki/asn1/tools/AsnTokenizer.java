package com.drametix.pki.asn1.tools;

import com.drametix.pki.asn1.AsnCode;
import com.drametix.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Do minimal ASN.1 tokenization, i.e. extract basic elements from {@code byte[]}
 * data holding asn objects. Each object's basic element metadata is encapsulated in
 * dedicated {@link Descriptor} object.<br>
 * <p>
 * This is a helper class for more high-level {@link AsnScanner} scanner.
 * 
 */
public class AsnTokenizer {

    public static final int FROM = 0;
    
    public static final int TO = 1;
    
    public static final int LEN = 2;
    
    private static final List<Integer> CODES = Arrays.asList(
		AsnCode.ASN_BITSTR.getCode(), 
		AsnCode.ASN_BMPSTR.getCode(), 
		AsnCode.ASN_BOOL.getCode(), 
		AsnCode.ASN_IA5STR.getCode(), 
		AsnCode.ASN_INT.getCode(), 
		AsnCode.ASN_NULL.getCode(), 
		AsnCode.ASN_OCTET.getCode(), 
		AsnCode.ASN_OID.getCode(), 
		AsnCode.ASN_SEQ.getCode(), 
		AsnCode.ASN_SET.getCode(), 
		AsnCode.ASN_CTX.getCode(), 
		AsnCode.ASN_CTX4.getCode(), 
		AsnCode.ASN_CTX_SPEC.getCode(), 
		AsnCode.ASN_STR.getCode(), 
		AsnCode.ASN_STRUCT.getCode(), 
		AsnCode.ASN_UTC.getCode(),
		AsnCode.ASN_GTIME.getCode(),
		AsnCode.ASN_UTF8.getCode()
    );
    
    private byte[] data;
	private int cur = 0;
	private boolean debug = false;
	private Map<String,int[]> indices = new HashMap<>();
	
	/**
	 * A wrapper constructor, eq to {@code AsnTokenizer(data, false)}.
	 * @param data - source data
	 */
	public AsnTokenizer(byte[] data) {
		this(data, false);
	}
	
	/**
	 * Constructor. Creates a tokenizer over a copy of the source data.
	 * @param data - source data
	 * @param debug - print or not some debug information to System.out
	 */
	public AsnTokenizer(byte[] data, boolean debug) {
		// The tokenizer works on its own copy, so later writes to the caller's array do not affect
		// descriptors.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.debug = debug;
		if (debug) System.out.println("tokenizer data: " + data.length + " bytes");
	}
	
	/**
	 * Checks for more asn.1 ones in the raw data.
	 * @return {@code false} if no more data
	 */
	public boolean hasNext() {
		// hasNext does not move cur. Any skipped noise is scanned again by next.
		return nextAsnCode(cur) < data.length;
	}
	
	/**
	 * Extract the next asn.1 object from raw data.
	 * @return {@link Descriptor}
	 */
	public Descriptor next() {
		int pos = nextAsnCode(cur);
		Descriptor result = null;
		if (pos < data.length) {
			int ptr = pos + 1;
			if (ptr >= data.length) {
				throw new IllegalArgumentException("truncated asn.1 header at " + pos);
			}
			// Short form is used when the byte is below 0x80. The forms 0x81 to 0x84 carry one to
			// four big-endian length bytes, so 82 01 2C gives 300.
			int size = 0xff & data[ptr++];
			if ((size == 0x81 && ptr >= data.length) || (size == 0x82 && ptr + 1 >= data.length)) {
				throw new IllegalArgumentException("truncated asn.1 length at " + pos);
			}
			if (size == 0x81) size = 0xff & data[ptr++];
			else if (size == 0x82) size = 0xff00 & (data[ptr++] << 8) 
											 | 0xff & data[ptr++];
			else if (size == 0x83 || size == 0x84) {
				int octets = size & 0x7f;
				if (ptr + octets > data.length) {
					throw new IllegalArgumentException("truncated asn.1 length at " + pos);
				}
				size = 0;
				// Four octets with the top bit set overflow int to a negative value, which the
				// range check below rejects.
				for (int k = 0; k < octets; k++) size = (size << 8) | (0xff & data[ptr++]);
			}
			else if (size == 0x80) {
				// indefinite length: scan forward, tracking nesting, to the matching end-of-contents octets
				int sz = 0;
				int level = 1;
				for (int i = ptr; i < data.length; i++) {
					sz++;
					if (i + 1 < data.length) {
						// Nested elements are skipped whole, so their content bytes are never
						// mistaken for end-of-contents. For the 0x81 form, the header plus content
						// of L bytes adds L+3 to sz together with the loop's own increment.
						if (i + 2 < data.length && CODES.contains(0xff & data[i]) && data[i + 1] == (byte)0x81) {
							int len = (0xff & data[i + 2]) + 2;
							i += len;
							sz += len;
							
						} else if (i + 3 < data.length && CODES.contains(0xff & data[i]) && data[i + 1] == (byte)0x82) {
							int len = ((0xff00 & (data[i + 2] << 8)) | (0xff & data[i + 3])) + 3;
							i += len;
							sz += len;
							
						} else if (CODES.contains(0xff & data[i]) && data[i + 1] == (byte)0x80) {
							// A nested indefinite element raises the level, and its own 00 00 pair
							// lowers it again at the branch below.
							sz++;
							i++;
							level++;
							
						} else if (CODES.contains(0xff & data[i]) && (0xff & data[i + 1]) < 0x80) {
							// largo corto: se salta el contenido
							int len = (0xff & data[i + 1]) + 1;
							i += len;
							sz += len;
							
						} else if (data[i] == 0x05 && data[i + 1] == 0x00) {
							sz++;
							i++;
							
						} else if (data[i] == 0x00 && data[i + 1] == 0x00 && level == 1) {
							// This removes the count taken for the first 00 at the top of the
							// iteration.
							sz--;
							break;
							
						} else if (data[i] == 0x00 && data[i + 1] == 0x00 && level > 0) {
							sz++;
							i++;
							level--;
						}
					}
				}
				size = sz;
			}
			// This check rejects negative or oversized lengths, so getData never copies past the
			// buffer.
			if (size < 0 || size > data.length - ptr) {
				throw new IllegalArgumentException("asn.1 length " + size + " exceeds available data at " + pos);
			}
			// The offset is the header length, for example 2 for the short form or 4 for the 0x82
			// form.
			result = new Descriptor(AsnCode.getByCode(data[pos]), pos, ptr - pos, size);
			// Moving cur past the content keeps the children of a constructed element from being
			// reported as separate objects.
			cur = ptr + size;
		}
		
		if (debug) System.out.println(result.toString() + ": " + Utils.byteToHexString(result.getData()));
		return result;
	}
	
	private int nextAsnCode(int pos) {
		for (int i = pos; i < data.length; i++) {
			// Masking to unsigned lets codes at 0x80 and above compare equal to the int values in
			// CODES.
			if (CODES.contains(0xff & data[i])) {
				if (debug) System.out.println("next Asn.1 code at " + i);
				return i;
			}
		}
		return data.length;
	}

	@Override
	public String toString() {
		return "AsnTokenizer{" + 
				"cur=" + cur + 
				", debug=" + debug + 
				", data (len) = " + data.length +
				", indices=" + indices + 
				'}';
	}
	
	/**
	 * An object descriptor.
	 */
	public class Descriptor {
		private int pos;
		private int offset;
		private int len;
		private AsnCode code;

		/**
		 * Constructor.
		 * 
		 * @param code - asn.1 code
		 * @param pos - absolute position within tokenizer's raw data
		 * @param offset - number of bytes holding code and size elements
		 * @param len - data length
		 */
		public Descriptor(AsnCode code, int pos, int offset, int len) {
			this.code = code;
			this.pos = pos;
			this.offset = offset;
			this.len = len;
		}

		/**
		 * absolute position within tokenizer's raw data 
		 * @return position
		 */
		public int getPos() {
			return pos;
		}

		/**
		 * data length
		 * @return length
		 */
		public int getLen() {
			return len;
		}

		/**
		 * @return asn.1 code
		 */
		public AsnCode getCode() {
			return code;
		}

		/**
		 * offset relatively to {@link #getPos() pos}, i.e. 
		 * the number of bytes, containing code and size elements.
		 * 
		 * @return offset in bytes
		 */
		public int getOffset() {
			return offset;
		}

		/**
		 * Returns bytes data situated in the range {@code [pos + offset .. pos + offset + len)}
		 * @return bytes
		 */
		public byte[] getData() {
			byte[] result = new byte[len];
			// Each call returns a fresh copy taken from the tokenizer's data.
			System.arraycopy(data, pos + offset, result, 0, len);
			return result;
		}

		@Override
		public String toString() {
			return "Descriptor{" +
					"code=" + code + 
					", pos=" + pos + 
					", offset=" + offset + 
					", len=" + len + 
					'}';
		}
	}
	
}
