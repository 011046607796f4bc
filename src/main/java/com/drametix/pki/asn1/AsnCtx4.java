package com.drametix.pki.asn1;

import java.util.Collections;
import java.util.List;

public class AsnCtx4 extends AsnComplex {

    /**
     * <p>Constructor for AsnCtx4.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnCtx4(byte[] value) {
        super(AsnCode.ASN_CTX4, value);
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<AsnObject> getValue() {
        // Read-only view; it still reflects children added later through addChild.
        return Collections.unmodifiableList(childs);
    }

}
