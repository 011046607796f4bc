/*
 * Converts object identifiers between dotted decimal text and their ASN.1 content bytes. The
 * String constructor encodes the text with toAsn, while the byte constructor takes the bytes as
 * given. In both cases, parse() runs from the AsnObject constructor and decodes the bytes with
 * toOid into the oid field that getValue returns.
 */
package com.drametix.pki.asn1;

import java.io.ByteArrayOutputStream;

public class AsnOid extends AsnObject {
    private String oid;

    /**
     * <p>Constructor for AsnOid.</p>
     *
     * @param oid a {@link java.lang.String} object
     */
    public AsnOid(String oid) {
        super(AsnCode.ASN_OID, toAsn(oid));
    }

    /**
     * <p>Constructor for AsnOid.</p>
     *
     * @param rawOid an array of {@link byte} objects
     */
    public AsnOid(byte[] rawOid) {
        super(AsnCode.ASN_OID, rawOid);

    }

    private static byte[] toAsn(String oid) {
        String[] ns = oid.split("\\.");
        int[] numbers = new int[ns.length];
        for (int i = 0; i < ns.length; i++) {
            numbers[i] = Integer.parseInt(ns[i]);
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // The first two arcs share one byte as first*40+second, so "1.2" gives 42.
        result.write(numbers[0] * 40 + numbers[1]);
        for (int i = 2; i < numbers.length; i++) {
            int n = numbers[i];
            // Later arcs are written in base 128 with the high bit set on every byte but the last;
            // 840 becomes 0x86 0x48 (6*128+72), and arcs from 16384 take three bytes.
            if (n >= 16384) {
                int dig = 0x80 | (n / 16384);
                int dig2 = 0x80 | ((n % 16384) / 128);
                int mod = n % 128;
                result.write(dig);
                result.write(dig2);
                result.write(mod);
            } else
            if (n >= 128) {
                int dig = 0x80 | (n / 128);
                int mod = n % 128;
                result.write(dig);
                result.write(mod);
            } else {
                result.write(n);
            }
        }
        return result.toByteArray();
    }

    /**
     * <p>toOid.</p>
     *
     * @param asn an array of {@link byte} objects
     * @return a {@link java.lang.String} object
     */
    public static String toOid(byte[] asn) {
        StringBuilder res = new StringBuilder();
        int i = 1;
        // Reverses the first-byte packing, so 42 gives "1.2".
        res.append((0xff & asn[0]) / 40).append('.').append((0xff & asn[0]) % 40);

        while (i < asn.length) {
            int b1 = (0xff & asn[i++]);
            // A set high bit means another byte follows, so 0x86 0x48 gives 6*128+72 = 840. A
            // second continuation byte gives a*16384+b*128+c. Content that ends in the middle of
            // an arc reads past the array and throws.
            if (b1 >= 128) {
                int b2 = 0xff & asn[i++];
                b1 = (b1 & 0x7f) * 128;

                if (b2 >= 128) {
                    int b3 = 0xff & asn[i++];
                    b2 = (b2 & 0x7f) * 128;
                    b1 *= 128;
                    res.append('.').append(b1 + b2 + b3);
                } else {
                    res.append('.').append(b1 + b2);
                }
            } else {
                res.append('.').append(b1);
            }
        }
        return res.toString();
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return oid;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        this.oid = toOid(this.getRawValue());
    }
}
