package com.drametix.pki.asn1;

/**
 * Maps each tag byte to a short name; the name is what toString and getByTag use.
 */
public enum AsnCode {
    ASN_BOOL(0x01, "Bool"),
    ASN_INT(0x02, "Integer"),
    ASN_BITSTR(0x03, "Bit"),
    ASN_OCTET(0x04, "Octet"),
    ASN_NULL(0x05, "Null"),
    ASN_OID(0x06, "Oid"),
    ASN_UTF8(0xc, "Utf8"),
    ASN_STR(0x13, "String"),
    ASN_IA5STR(0x16, "IAscii"),
    ASN_UTC(0x17, "Time"),
    ASN_GTIME(0x18, "GeneralizedTime"),
    ASN_BMPSTR(0x1e, "Unicode"),
    ASN_SEQ(0x30, "Seq"),
    ASN_SET(0x31, "Set"),
    ASN_STRUCT(0xa0, "Struct"),
    ASN_CTX(0xa1, "Ctx"),
    ASN_CTX4(0xa4, "Ctx4"),
    ASN_INDEF(0x80, "Indef"),
    ASN_CTX_SPEC(0xa3, "CSpec");

    private int code;
    private String tag;

    AsnCode(int code, String tag) {
        this.code = code;
        this.tag = tag;
    }

    /**
     * <p>getByCode.</p>
     *
     * @param n a int
     * @return a {@link com.drametix.pki.asn1.AsnCode} object
     */
    public static AsnCode getByCode(int n) {
        for (AsnCode code : AsnCode.values()) {
            // Codes are narrowed to signed bytes, so 0xa0 matches n = -96, not 160.
            if ((byte) code.getCode() == n) {
                return code;
            }
        }
        // Unknown codes fall back to ASN_CTX_SPEC rather than failing.
        return AsnCode.ASN_CTX_SPEC;
    }

    /**
     * <p>getByTag.</p>
     *
     * @param t a {@link java.lang.String} object
     * @return a {@link com.drametix.pki.asn1.AsnCode} object
     */
    public static AsnCode getByTag(String t) {
        for (AsnCode code : AsnCode.values()) {
            // Exact, case-sensitive match; a null t throws.
            if (code.getTag().compareTo(t) == 0) {
                return code;
            }
        }
        return AsnCode.ASN_CTX_SPEC;
    }


    /**
     * <p>Getter for the field <code>code</code>.</p>
     *
     * @return a int
     */
    public int getCode() {
        return code;
    }

    /**
     * <p>Getter for the field <code>tag</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getTag() {
        return tag;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The code prints in decimal, for example "Seq(48)".
        return tag + "(" + code + ")";
    }
}
