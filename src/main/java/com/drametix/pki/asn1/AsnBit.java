package com.drametix.pki.asn1;

import com.drametix.utils.Utils;

/**
 * Holds a BIT STRING; the first raw byte counts the unused trailing bits of the last content byte.
 */
public class AsnBit extends AsnObject {
    private int unused; // sin inicializador: los asigna parse(), llamado desde el constructor de AsnObject
    private int length;

    /**
     * <p>Constructor for AsnBit.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnBit(byte[] value) {
        super(AsnCode.ASN_BITSTR, value);
    }

    /**
     * <p>Constructor for AsnBit.</p>
     *
     * @param value a {@link java.lang.String} object
     */
    public AsnBit(String value) {
        super(AsnCode.ASN_BITSTR, Utils.hexStringToByte(value));
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return this.getHexString();
    }

    /**
     * <p>Getter for the field <code>unused</code>.</p>
     *
     * @return a int
     */
    public int getUnused() {
        return unused;
    }

    /**
     * <p>Getter for the field <code>length</code>.</p>
     *
     * @return a int
     */
    public int getLength() {
        return length;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        // Example: raw 06 6e 5d c0 gives unused 6 and length 3*8-6 = 18 bits. An empty raw array
        // throws here.
        this.unused = getRawValue()[0];
        this.length = (getRawValue().length - 1) * 8 - unused;
    }
}
