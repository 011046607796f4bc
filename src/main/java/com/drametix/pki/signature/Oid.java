/*
 * OID string constants for RSA signature, digest, CMS attribute and X.500 name types, plus a small
 * value class that pairs an OID string with its encoded form. getInstance builds the pair from an
 * Algorithm's OID or from a raw string, and the private constructor computes the encoding once
 * through toAsn. toAsn turns the dotted text into the content bytes of an OBJECT IDENTIFIER and
 * returns them through Utils.byteToHexString.
 */
package com.drametix.pki.signature;

import com.drametix.utils.Utils;

import java.io.ByteArrayOutputStream;

public class Oid {

    public static final String OID_RSA_ENC = "1.2.840.113549.1.1.1";
    public static final String OID_SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
    public static final String OID_SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    public static final String OID_SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
    public static final String OID_SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    public static final String OID_SHA224_WITH_RSA = "1.2.840.113549.1.1.14";
    public static final String OID_SHA512_224_WITH_RSA = "1.2.840.113549.1.1.15";
    public static final String OID_SHA512_256_WITH_RSA = "1.2.840.113549.1.1.16";

    public static final String OID_DATA = "1.2.840.113549.1.7.1";
    public static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";

    public static final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    public static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    public static final String OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
    public static final String OID_CMS_ALG_PROTECT = "1.2.840.113549.1.9.52";

    public static final String OID_SIGNING_CERT = "1.2.840.113549.1.9.16.2.12";
    public static final String OID_POLICY = "1.2.840.113549.1.9.16.2.15";
    public static final String OID_ID_AA_TIMESTAMP = "1.2.840.113549.1.9.16.2.14";

    public static final String OID_SHA1 = "1.3.14.3.2.26";
    public static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final String OID_SHA384 = "2.16.840.1.101.3.4.2.2";
    public static final String OID_SHA512 = "2.16.840.1.101.3.4.2.3";
    public static final String OID_SHA224 = "2.16.840.1.101.3.4.2.4";
    public static final String OID_SHA512_224 = "2.16.840.1.101.3.4.2.5";
    public static final String OID_SHA512_256 = "2.16.840.1.101.3.4.2.6";

    public static final String OID_CN = "2.5.4.3";
    public static final String OID_SERIALNUMBER = "2.5.4.5";
    public static final String OID_COUNTRY = "2.5.4.6";
    public static final String OID_CITY = "2.5.4.7";
    public static final String OID_STATE = "2.5.4.8";
    public static final String OID_STREET = "2.5.4.9";
    public static final String OID_ORG = "2.5.4.10";
    public static final String OID_ORG_UNIT = "2.5.4.11";
    public static final String OID_T = "2.5.4.12";
    public static final String OID_TEL = "2.5.4.20";

    private String oid;
    private String asn;

    public static final Oid getInstance(Algorithm alg) {
        return new Oid(alg.getOid());
    }

    public static final Oid getInstance(String oid) {
        return new Oid(oid);
    }

    private Oid(String oid) {
        this.oid = oid;
        // Encoding happens here, so a malformed string fails at construction: a non-number throws
        // NumberFormatException, and fewer than two components throw
        // ArrayIndexOutOfBoundsException.
        this.asn = Oid.toAsn(oid);
    }

    public String getOid() {
        return this.oid;
    }

    public String getAsn() {
        return this.asn;
    }

    /**
     * Converts an OID to ASN
     *
     * @param oid
     * @return asn
     */
    public static String toAsn(String oid) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // Integer.decode reads a leading 0 as octal and a 0x prefix as hex, so components are
        // parsed under those rules, not as plain decimal.
        String[] numbers = oid.split("\\.");
        /*
            The first digit is multiplied by forty and the result is added to the second digit, this combination of the first two numbers is encoded in a single byte
            All subsequent numbers are encoded in base 128, with the high bit set on every byte but the last
         */
        result.write(Integer.decode(numbers[0]) * 40 + Integer.decode(numbers[1]));
        // Only content bytes are produced, with no tag or length. For 1.2.840.113549 the first
        // byte is 1*40+2 = 42 (0x2A), and the loop adds the rest.
        for (int i = 2; i < numbers.length; i++) {
            int n = Integer.decode(numbers[i]);
            // Three-byte form for values of 16384 and above. For 113549: 113549/16384 = 6, giving
            // 0x86; 15245/128 = 119, giving 0xF7; 113549 % 128 = 13, giving 0x0D.
            if (n >= 128 * 128) {    //size 3
                int dig2 = (128 | n / (128 * 128));
                int dig1 = (128 | (n % (128 * 128)) / 128);
                int dig0 = n % 128;
                result.write(dig2);
                result.write(dig1);
                result.write(dig0);

            } else if (n >= 128) {
                // Two-byte form for values from 128 to 16383, with the high bit set on the leading
                // byte only. For 840: 128|6 = 0x86, then 840 % 128 = 72 = 0x48.
                int dig0 = n % 128;
                int dig1 = 128 | n / 128;
                result.write(dig1);
                result.write(dig0);

            } else {
                // Values below 128 fit in one byte with the high bit clear.
                result.write(n);

            }

        }
        // For 1.2.840.113549 the bytes passed on are 2A 86 48 86 F7 0D.
        return Utils.byteToHexString(result.toByteArray());
    }

}
