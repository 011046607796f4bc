package com.drametix.pki.asn1;

import java.nio.charset.StandardCharsets;

public class AsnStringBMP extends AsnObject {
    private String value;

    /**
     * <p>Constructor for AsnStringBMP.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnStringBMP(byte[] raw) {
        super(AsnCode.ASN_BMPSTR, raw);
    }

    /**
     * <p>Constructor for AsnStringBMP.</p>
     *
     * @param str a {@link java.lang.String} object
     */
    public AsnStringBMP(String str) {
        // UTF-16BE uses two bytes per BMP character and four for a surrogate pair.
        this(str.getBytes(StandardCharsets.UTF_16BE));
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
        // An odd trailing byte decodes as a replacement character.
        value = new String(getRawValue(), StandardCharsets.UTF_16BE);
    }
}
