package com.drametix.pki.asn1;

import java.nio.charset.Charset;

public class AsnStringIA5 extends AsnObject {
    private String value;

    /**
     * <p>Constructor for AsnStringIA5.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnStringIA5(byte[] raw) {
        super(AsnCode.ASN_IA5STR, raw);
    }

    /**
     * <p>Constructor for AsnStringIA5.</p>
     *
     * @param str a {@link java.lang.String} object
     */
    public AsnStringIA5(String str) {
        // Characters outside ASCII are encoded as '?' and cannot be recovered.
        this(str.getBytes(Charset.forName("us-ascii")));
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        // Bytes from 0x80 upward decode as replacement characters.
        value = new String(getRawValue(), Charset.forName("us-ascii"));
    }
}
