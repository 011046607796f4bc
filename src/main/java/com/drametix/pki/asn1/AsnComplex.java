/*
 * Parses the content bytes of a constructed ASN.1 value into a list of typed child objects, and
 * prints the resulting tree. The AsnObject constructor calls parse(), which walks the content with
 * AsnTokenizer and builds one child per token. Whenever a child is itself a sequence, set, context
 * or struct type, the same path runs again for it. The child list is shared with the subclasses,
 * whose getValue methods wrap it, and with AsnObject.toDer, which re-encodes the children in list
 * order.
 */
package com.drametix.pki.asn1;

import com.drametix.pki.asn1.tools.AsnTokenizer;

import java.util.ArrayList;
import java.util.List;

public class AsnComplex extends AsnObject {
    /**
     * It has no initializer because parse() assigns it while the superclass constructor is still
     * running; a field initializer would run after that and replace the parsed list.
     */
    protected List<AsnObject> childs;

    /**
     * <p>Constructor for AsnComplex.</p>
     *
     * @param code  a {@link com.drametix.pki.asn1.AsnCode} object
     * @param value an array of {@link byte} objects
     */
    protected AsnComplex(AsnCode code, byte[] value) {
        super(code, value);
    }

    /**
     * <p>getChild.</p>
     *
     * @param index a int
     * @return a {@link com.drametix.pki.asn1.AsnObject} object
     */
    public AsnObject getChild(int index) {
        // Indexes follow token order in the content bytes; an out-of-range index throws
        // IndexOutOfBoundsException from the list.
        return childs.get(index);
    }

    /**
     * <p>addChild.</p>
     *
     * @param item a {@link com.drametix.pki.asn1.AsnObject} object
     */
    public void addChild(AsnObject item) {
        // Appends at the end, and toDer re-encodes children in this order.
        childs.add(item);
    }

    /**
     * <p>getChildCount.</p>
     *
     * @return a int
     */
    public int getChildCount() {
        return childs.size();
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        // A fresh list on each call means calling parse() again rebuilds the children instead of
        // appending duplicates.
        childs = new ArrayList<>();
        AsnTokenizer tokenizer = new AsnTokenizer(getRawValue());
        while (tokenizer.hasNext()) {
            AsnTokenizer.Descriptor token = tokenizer.next();
            AsnObject obj = null;

            switch (token.getCode()) {
                case ASN_BITSTR:
                    obj = new AsnBit(token.getData());
                    break;
                case ASN_BOOL:
                    // Any nonzero first content byte gives true; empty content throws here.
                    obj = new AsnBoolean(!(token.getData()[0] == 0));
                    break;
                case ASN_INT:
                    obj = new AsnInteger(token.getData());
                    break;
                case ASN_OCTET:
                    obj = new AsnOctet(token.getData());
                    break;
                case ASN_NULL:
                    // The token's content is ignored, and the child always carries a single zero
                    // byte.
                    obj = new AsnNull();
                    break;
                case ASN_OID:
                    obj = new AsnOid(token.getData());
                    break;
                case ASN_UTF8:
                    obj = new AsnStringUtf8(token.getData());
                    break;
                case ASN_STR:
                    obj = new AsnStringPrintable(token.getData());
                    break;
                case ASN_IA5STR:
                    obj = new AsnStringIA5(token.getData());
                    break;
                case ASN_UTC:
                    obj = new AsnUtc(token.getData());
                    break;
                case ASN_GTIME:
                    obj = new AsnGeneralizedTime(token.getData());
                    break;
                case ASN_BMPSTR:
                    obj = new AsnStringBMP(token.getData());
                    break;
                case ASN_SEQ:
                    // Constructing a nested complex object runs its own parse(), so the whole
                    // subtree is built before this child is added.
                    obj = new AsnSeq(token.getData());
                    break;
                case ASN_SET:
                    obj = new AsnSet(token.getData());
                    break;
                case ASN_CTX:
                    obj = new AsnCtx(token.getData());
                    break;
                case ASN_CTX4:
                    obj = new AsnCtx4(token.getData());
                    break;
                case ASN_CTX_SPEC:
                    obj = new AsnCtxSpec(token.getData());
                    break;
                case ASN_STRUCT:
                    obj = new AsnStruct(token.getData());
                    break;
                default:
                    // Codes without a case, such as ASN_INDEF, stop parsing with an AssertionError
                    // that names the code.
                    throw new AssertionError(token.getCode().name());

            }
            addChild(obj);

        }
    }

    /** {@inheritDoc} */
    public String toString() {
        StringBuilder result = new StringBuilder();

        for (AsnObject obj : childs) {
            result.append('\n').append(obj.toString(2));
        }

        // The number is the raw content size in bytes, half the hex length; 10 content bytes print
        // "Seq 10" followed by one line per child.
        return String.format("%s %s %s", getCode().getTag(), getHexString().length() / 2, result.toString());
    }

    /** {@inheritDoc} */
    public String toString(int tab) {
        StringBuilder prefix = new StringBuilder();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tab; i++) {
            prefix.append(' ');
        }
        for (AsnObject obj : childs) {
            // Each child line starts with this object's prefix and then the child's own
            // indentation from toString(tab + 2), so indentation grows faster than two spaces per
            // level.
            result.append('\n').append(prefix).append(obj.toString(tab + 2));
        }

        return String.format("%s%s %s %s", prefix.toString(), getCode().getTag(), getHexString().length() / 2, result.toString());
    }
}
