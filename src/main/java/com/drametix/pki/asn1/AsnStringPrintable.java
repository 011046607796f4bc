package com.drametix.pki.asn1;

import java.nio.charset.Charset;

public class AsnStringPrintable extends AsnObject {
    private String value;

    /**
     * <p>Constructor for AsnStringPrintable.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnStringPrintable(byte[] raw) {
        super(AsnCode.ASN_STR, raw);
    }

    /**
     * <p>Constructor for AsnStringPrintable.</p>
     *
     * @param str a {@link java.lang.String} object
     */
    public AsnStringPrintable(String str) {
        // Characters outside ASCII become '?'; there is no check against the restricted
        // PrintableString set.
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
