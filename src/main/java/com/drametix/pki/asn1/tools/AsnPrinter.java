/*
 * Prints an ASN.1 object tree to standard output, one line per node, indented two spaces per
 * nesting level. The public entry prints a complex root's tag and size at column zero, then passes
 * each child to the private recursive method at column two; a simple root goes straight to that
 * method at column zero. The recursive method chooses how to render a value from the node's code:
 * OIDs as dotted value plus hex, octet and bit strings as wrapped hex dumps, text types quoted,
 * integers as signed decimal, times formatted, and anything else as a byte array. Indentation
 * comes from getPrefix, which ignores its second argument.
 */
package com.drametix.pki.asn1.tools;

import com.drametix.pki.asn1.AsnCode;
import com.drametix.pki.asn1.AsnComplex;
import com.drametix.pki.asn1.AsnGeneralizedTime;
import com.drametix.pki.asn1.AsnObject;
import com.drametix.pki.asn1.AsnOid;
import com.drametix.pki.asn1.AsnUtc;
import com.drametix.utils.Utils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Prints ASN.1 objects in more human readable form.<br>
 * <p>
 * Each object is printed on its own line as tag, size and value, indented
 * by its depth in the tree. Octet and bit strings are printed as hex dumps.
 */
public class AsnPrinter {

	private AsnPrinter() {
	}
	
	/**
	 * Prints the given object tree to System.out.
	 * 
	 * @param root root object to print
	 */
	public static void toOutputStream(AsnObject root) {
		if (root.isComplex()) {
			// A size of zero prints as an empty string, so the line ends with the tag followed by
			// a space.
			System.out.println(
					String.format("%s %s", 
							root.getCode().getTag(), 
							root.getSize() == 0 ? "" : root.getSize()
					)
			);
			for (int i = 0; i < ((AsnComplex)root).getChildCount(); i++) {
				toOutputStream(((AsnComplex)root).getChild(i), 2);
			}
		} else {
			toOutputStream(root, 0);
		}
	}
	
	private static void toOutputStream(AsnObject object, int col) {
		if (object.isComplex()) {
			printPrefix(col, ((AsnComplex)object).getChildCount() > 1);
			// Context-specific nodes show their numeric code as two hex digits in brackets, e.g.
			// code 160 prints as [a0]; all other nodes use their tag name.
			String tag = object.getCode().getTag().equals(AsnCode.ASN_CTX_SPEC.getTag()) ?
					"[" + String.format("%02x", object.getCode().getCode()) + "]"
					: object.getCode().getTag();
			System.out.println(
					String.format("%s %s", 
							tag, 
							object.getSize() == 0 ? "" : object.getSize()
					)
			);
			for (int i = 0; i < ((AsnComplex)object).getChildCount(); i++) {
				toOutputStream(((AsnComplex)object).getChild(i), col + 2);
			}
		} else {
			printPrefix(col, false);

			String pvalue = null;
			String tag = object.getCode().getTag();
			byte[] value = object.getRawValue();
			int code = object.getCode().getCode();
			
			if (code == AsnCode.ASN_OID.getCode()) {
				pvalue = ((AsnOid)object).getValue() + " (" + Utils.byteToHexString(value) + ")";
				
			} else if (code == AsnCode.ASN_OCTET.getCode() || code == AsnCode.ASN_BITSTR.getCode()) {
				pvalue = Utils.byteToHexString(value);
				StringBuilder sb = new StringBuilder();
				// hex dump: each line holds 8 groups of 4 hex digits
				for (int i = 0; i < pvalue.toCharArray().length;){
					sb.append('\n');
					sb.append(getPrefix(col + 2, true));
					for (int k = 0; k < 8; k++) {
						if (i < pvalue.toCharArray().length) sb.append(pvalue.toCharArray()[i++]);
						if (i < pvalue.toCharArray().length) sb.append(pvalue.toCharArray()[i++]);
						if (i < pvalue.toCharArray().length) sb.append(pvalue.toCharArray()[i++]);
						if (i < pvalue.toCharArray().length) sb.append(pvalue.toCharArray()[i++]);
						if (i < pvalue.toCharArray().length) sb.append(' ');
					}
				}
				// Each chunk starts with a newline, so the dump begins on the line after the tag
				// and size; a 40-character hex string yields one line of eight groups and a second
				// line of two.
				pvalue = sb.toString();
			} else if (
					code == AsnCode.ASN_STR.getCode() || 
					code == AsnCode.ASN_UTF8.getCode() ||
					code == AsnCode.ASN_IA5STR.getCode()) {
				pvalue = "'" + new String(value) + "'";
				
			} else if (code == AsnCode.ASN_BOOL.getCode()) {
				// Any nonzero first byte counts as true; an empty value makes the index throw.
				pvalue = "'" + (value[0] != 0) + "'";
				
			} else if (code == AsnCode.ASN_INT.getCode()) {
				// The bytes are read as signed two's complement, so ff prints -1 and 00 ff prints
				// 255; an empty array throws NumberFormatException.
				pvalue = new BigInteger(value).toString();
				
			} else if (code == AsnCode.ASN_UTC.getCode()) {
				pvalue = "'" + ((AsnUtc)object).getValueUtcFormatted() + "'"
						+ " (" + object.getHexString() + ')';
				
			} else if (code == AsnCode.ASN_GTIME.getCode()) {
				pvalue = "'" + ((AsnGeneralizedTime)object).getValueUtcFormatted() + "'"
						+ " (" + object.getHexString() + ')';
				
			} else if (code == AsnCode.ASN_NULL.getCode()) {
				pvalue = "";
				
			} else if (code == AsnCode.ASN_CTX_SPEC.getCode()) {
				tag = "[" + String.format("%02x", object.getCode().getCode()) + "]";
				
			} else {
				pvalue = Arrays.toString(value);
			}
			
			System.out.println(
					String.format(
							"%s %s %s", 
							tag, 
							object.getSize() == 0 ? "" : object.getSize(),
							pvalue
					)
			);
		}
	}
	
	private static String getPrefix(int col, boolean hasChilds) {
		StringBuilder sb = new StringBuilder();
        for (int k = 0; k < col; k++) sb.append(' ');
		return sb.toString();
	}
	
	private static void printPrefix(int col, boolean hasChilds) {
		System.out.print(getPrefix(col, hasChilds));
	}	
	
}
