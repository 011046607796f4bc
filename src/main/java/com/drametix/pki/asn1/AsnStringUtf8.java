package com.drametix.pki.asn1;

import java.nio.charset.StandardCharsets;

public class AsnStringUtf8 extends AsnObject {
    private String value;

    /**
     * <p>Constructor for AsnStringUtf8.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnStringUtf8(byte[] raw) {
        super(AsnCode.ASN_UTF8, raw);
    }

    /**
     * <p>Constructor for AsnStringUtf8.</p>
     *
     * @param value a {@link java.lang.String} object
     */
    public AsnStringUtf8(String value) {
        // Any String round-trips through UTF-8, including characters outside the BMP.
        this(value.getBytes(StandardCharsets.UTF_8));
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
        // Malformed byte sequences decode as replacement characters rather than throwing.
        value = new String(getRawValue(), StandardCharsets.UTF_8);
    }
}
