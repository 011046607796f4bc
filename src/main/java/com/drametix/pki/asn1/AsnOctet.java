package com.drametix.pki.asn1;

import com.drametix.utils.Utils;

/**
 * The value is the raw content itself: getValue returns it as hex, and parse has nothing to
 * derive.
 */
public class AsnOctet extends AsnObject {

    /**
     * <p>Constructor for AsnOctet.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnOctet(byte[] value) {
        super(AsnCode.ASN_OCTET, value);
    }

    /**
     * <p>Constructor for AsnOctet.</p>
     *
     * @param value a {@link java.lang.String} object
     */
    public AsnOctet(String value) {
        // Takes hex text, two characters per byte.
        super(AsnCode.ASN_OCTET, Utils.hexStringToByte(value));
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return this.getHexString();
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        //nothing
    }
}
