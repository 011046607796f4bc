package com.drametix.pki.asn1;

import java.util.Collections;
import java.util.List;

public class AsnSeq extends AsnComplex {

    /**
     * <p>Constructor for AsnSeq.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnSeq(byte[] value) {
        super(AsnCode.ASN_SEQ, value);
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
