package com.drametix.pki.asn1;

import java.math.BigInteger;

public class AsnInteger extends AsnObject {
    private BigInteger value;

    /**
     * <p>Constructor for AsnInteger.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnInteger(byte[] value) {
        super(AsnCode.ASN_INT, value);
    }

    /**
     * <p>Constructor for AsnInteger.</p>
     *
     * @param value a {@link java.lang.String} object
     */
    public AsnInteger(String value) {
        // Takes decimal text; toByteArray gives minimal two's complement, so 128 becomes 00 80.
        super(AsnCode.ASN_INT, new BigInteger(value).toByteArray());
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        // Raw is read as big-endian two's complement; an empty array throws NumberFormatException.
        this.value = new BigInteger(getRawValue());
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.math.BigInteger} object
     */
    public BigInteger getValue() {
        return value;
    }

    /**
     * <p>getIntValue.</p>
     *
     * @return a {@link java.lang.Integer} object
     */
    public Integer getIntValue() {
        // Throws NumberFormatException when the value is outside int range.
        return Integer.parseInt(value.toString());
    }
}
