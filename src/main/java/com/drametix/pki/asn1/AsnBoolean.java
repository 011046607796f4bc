package com.drametix.pki.asn1;

public class AsnBoolean extends AsnObject {
    /**
     * No initializer, because parse() has already set this from the super constructor.
     */
    private boolean value;

    /**
     * <p>Constructor for AsnBoolean.</p>
     *
     * @param val a boolean
     */
    public AsnBoolean(boolean val) {
        // True is encoded as 0xff and false as 0x00.
        super(AsnCode.ASN_BOOL, val ? new byte[]{(byte) 0xff} : new byte[]{0x00});
    }

    /**
     * <p>Constructor for AsnBoolean.</p>
     *
     * @param val a {@link java.lang.String} object
     */
    public AsnBoolean(String val) {
        // Only the exact string "00" gives false; any other text, such as "0", gives true.
        this(!val.equals("00"));
    }

    /**
     * <p>getValue.</p>
     *
     * @return a boolean
     */
    public boolean getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        // Any nonzero first byte reads as true; an empty raw array throws.
        value = getRawValue()[0] != 0;
    }
}
