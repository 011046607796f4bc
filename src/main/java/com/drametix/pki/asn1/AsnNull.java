package com.drametix.pki.asn1;

public class AsnNull extends AsnObject {

    private static final String VALUE = AsnObject.ASN_NULL;

    /**
     * <p>Constructor for AsnNull.</p>
     */
    public AsnNull() {
        // The single zero byte is written in place of the length, so toDer emits 05 00.
        super(AsnCode.ASN_NULL, new byte[]{0});
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {

    }
}
