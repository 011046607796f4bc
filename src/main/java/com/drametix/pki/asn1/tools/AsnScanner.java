package com.drametix.pki.asn1.tools;

import com.drametix.pki.asn1.AsnBit;
import com.drametix.pki.asn1.AsnBoolean;
import com.drametix.pki.asn1.AsnCtx;
import com.drametix.pki.asn1.AsnCtx4;
import com.drametix.pki.asn1.AsnCtxSpec;
import com.drametix.pki.asn1.AsnGeneralizedTime;
import com.drametix.pki.asn1.AsnInteger;
import com.drametix.pki.asn1.AsnNull;
import com.drametix.pki.asn1.AsnObject;
import com.drametix.pki.asn1.AsnOctet;
import com.drametix.pki.asn1.AsnOid;
import com.drametix.pki.asn1.AsnSeq;
import com.drametix.pki.asn1.AsnSet;
import com.drametix.pki.asn1.AsnStringBMP;
import com.drametix.pki.asn1.AsnStringIA5;
import com.drametix.pki.asn1.AsnStringPrintable;
import com.drametix.pki.asn1.AsnStringUtf8;
import com.drametix.pki.asn1.AsnStruct;
import com.drametix.pki.asn1.AsnUtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans data to recover asn.1 objects (notably - asn.1 roots).
 */
public class AsnScanner {

	private AsnScanner() {
	}

	/**
	 * A wrapper method for {@link  AsnScanner#parse(byte[], boolean) parse(data, false)}.
	 * @param data - source data
	 * @return list of roots
	 */
	public static List<AsnObject> parse(byte[] data) {
		return parse(data, false);
	}

	/**
	 * Perform scanning of asn.1 objects within given raw data.<br>
	 * The method converts a raw byte image to ASN.1 objects. It recognizes
	 * not all asn.1 types, but a number of more popular ones.<br>
	 *
	 * @param data - source data
	 * @param debug - do or not print out some debug information to System.out
	 * @return list of roots
	 */
	public static List<AsnObject> parse(byte[] data, boolean debug) {
		// This value is used only for the debug timing.
		long t1 = System.currentTimeMillis();
		// The list is empty when the data holds no known code. An IllegalArgumentException from
		// the tokenizer propagates and discards the roots collected so far.
		List<AsnObject> roots = new ArrayList<>();
		AsnTokenizer tokenizer = new AsnTokenizer(data, debug);
		// Each descriptor is a top-level object. The tokenizer skips bytes that are not a known
		// code and steps over each object's content, so nested children appear only inside their
		// parent's data.
		while (tokenizer.hasNext()) {
			AsnTokenizer.Descriptor d = tokenizer.next();
			AsnObject obj = null;
			switch (d.getCode()) {
				case ASN_BITSTR 	: obj = new AsnBit(d.getData()); break;
				case ASN_BMPSTR 	: obj = new AsnStringBMP(d.getData()); break;
				// Only the first content byte is read, and any nonzero value means true. Empty
				// content throws ArrayIndexOutOfBoundsException.
				case ASN_BOOL 		: obj = new AsnBoolean(d.getData()[0] != 0); break;
				case ASN_IA5STR 	: obj = new AsnStringIA5(d.getData()); break;
				case ASN_INT 		: obj = new AsnInteger(d.getData()); break;
				case ASN_NULL 		: obj = new AsnNull(); break;
				case ASN_OCTET 		: obj = new AsnOctet(d.getData()); break;
				case ASN_OID 		: obj = new AsnOid(d.getData()); break;
				case ASN_SEQ 		: obj = new AsnSeq(d.getData()); break;
				case ASN_SET 		: obj = new AsnSet(d.getData()); break;
				case ASN_CTX 		: obj = new AsnCtx(d.getData()); break;
				case ASN_CTX4 		: obj = new AsnCtx4(d.getData()); break;
				case ASN_CTX_SPEC 	: obj = new AsnCtxSpec(d.getData()); break;
				case ASN_STR 		: obj = new AsnStringPrintable(d.getData()); break;
				case ASN_STRUCT 	: obj = new AsnStruct(d.getData()); break;
				case ASN_UTC 		: obj = new AsnUtc(d.getData()); break;
				case ASN_GTIME 		: obj = new AsnGeneralizedTime(d.getData()); break;
				case ASN_UTF8 		: obj = new AsnStringUtf8(d.getData()); break;
				// Every code listed in the tokenizer's CODES must have a case here. Adding a type
				// to one list without the other fails at this line.
				default: throw new AssertionError(d.getCode().name());
			}
			
			if (debug) System.out.println("new root: " + obj);
			roots.add(obj);
		}
		
		if (debug) {
			System.out.println(roots.size() + " asn.1 objects (roots) parsed");
			System.out.println("parsed: " + (System.currentTimeMillis() - t1) + " ms.");
		}
		return roots;
	}
}
