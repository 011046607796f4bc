package com.drametix.pki.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AsnSet extends AsnComplex {

    /**
     * <p>Constructor for AsnSet.</p>
     *
     * @param value an array of {@link byte} objects
     */
    public AsnSet(byte[] value) {
        super(AsnCode.ASN_SET, value);
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.util.Set} object
     */
    public Set<AsnObject> getValue() {
        // Returns a snapshot, not a view. Order is lost, and since equals isn't overridden,
        // children with equal content stay distinct.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(childs.toArray(new AsnObject[0]))));
    }
}
