package com.drametix.pki.asn1;

import com.drametix.utils.Utils;

/**
 * Abstract AsnObject class.
 */
public abstract class AsnObject {
    public static final String ASN_BOOL = "01";
    public static final String ASN_INT = "02";
    public static final String ASN_BIT = "03";
    public static final String ASN_OCTET = "04";
    public static final String ASN_OID = "06";
    public static final String ASN_UTF8 = "0c";
    public static final String ASN_STR = "13";
    public static final String ASN_UTC = "17";
    public static final String ASN_SEQ = "30";
    public static final String ASN_SET = "31";
    public static final String ASN_CONSTRUCTED = "a0";
    public static final String ASN_CTX = "a1";
    public static final String ASN_NULL = "0500";

    public static final String ASN_END_INDEF = "0000";
    public static final String ASN_INDEFINITE = "80";

    /**
     * These are long-form length prefixes, followed by one or two length bytes.
     */
    public static final String ASN_1B_SIZE = "81";
    public static final String ASN_2B_SIZE = "82";

    private AsnCode code;
    private int size;
    private byte[] raw;

    /**
     * <p>Constructor for AsnObject.</p>
     *
     * @param code a {@link com.drametix.pki.asn1.AsnCode} object.
     * @param value an array of {@link byte} objects.
     */
    protected AsnObject(AsnCode code, byte[] value) {
        this.code = code;
        this.size = value.length;
        // The array is kept without copying. Later changes by the caller alter hex and DER output,
        // but not the values parse() already derived.
        this.raw = value;
        // Runs last, after raw is set but before any subclass field initializers. Fields that
        // parse() sets must not have initializers.
        parse();
    }

    /**
     * <p>Getter for the field <code>code</code>.</p>
     *
     * @return a {@link com.drametix.pki.asn1.AsnCode} object.
     */
    public AsnCode getCode() {
        return code;
    }

    /**
     * <p>Getter for the field <code>size</code>.</p>
     *
     * @return a int.
     */
    public int getSize() {
        return size;
    }

    /**
     * <p>getAsnSize.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getAsnSize() {
        String size = null;
        // Short form below 128; "81" plus one byte for 128 to 255; "82" plus two bytes from 256.
        // For example, 300 gives "82012c".
        if (raw.length < 128) {
            size = String.format("%02x", raw.length);
        } else {
            if (raw.length >= 256) {
                size = ASN_2B_SIZE + String.format("%04x", raw.length);
            } else {
                size = ASN_1B_SIZE + String.format("%02x", raw.length);
            }
        }
        return size;
    }

    /**
     * <p>getRawValue.</p>
     *
     * @return an array of {@link byte} objects.
     */
    public byte[] getRawValue() {
        return raw;
    }

    /**
     * <p>getHexString.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getHexString() {
        return Utils.byteToHexString(raw);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Output is the tag, the byte count and the hex content.
        return String.format("%s %s %s",
                this.code.getTag(), this.getHexString().length() / 2, this.getHexString());
    }

    /**
     * <p>toString.</p>
     *
     * @param tab a int.
     * @return a {@link java.lang.String} object.
     */
    public String toString(int tab) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tab; i++) {
            result.append(' ');
        }
        // Prefixes tab spaces to the one-line form.
        return result.toString() + this.toString();
    }

    /**
     * <p>parse.</p>
     */
    public abstract void parse();

    /**
     * <p>toDer.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String toDer() {
        StringBuilder result = new StringBuilder();
        result.append(Utils.byteToHexString(
                new byte[]{(byte) this.code.getCode()}));
        // Constructed types re-encode their current children, so added children are included. The
        // length is the content's hex length / 2.
        if (this.isComplex()) {
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < ((AsnComplex) this).getChildCount(); i++) {
                content.append(((AsnComplex) this).getChild(i).toDer());
            }
            result.append(getAsnSize(content.toString()));
            result.append(content);
        } else {
            // The raw zero byte of a NULL already serves as its length.
            if (this.code != AsnCode.ASN_NULL) {
                result.append(this.getAsnSize());
            }
            result.append(Utils.byteToHexString(this.getRawValue()));

        }
        return result.toString();
    }

    /**
     * <p>toDerFromRaw.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String toDerFromRaw() {
        // Always writes the stored raw bytes, even for constructed types, so children added after
        // parsing are left out.
        StringBuilder result = new StringBuilder();
        result.append(Utils.byteToHexString(
                new byte[]{(byte) this.code.getCode()}));
        if (this.code != AsnCode.ASN_NULL) {
            result.append(this.getAsnSize());
        }
        result.append(Utils.byteToHexString(this.getRawValue()));
        return result.toString();
    }

    /**
     * <p>isComplex.</p>
     *
     * @return a boolean.
     */
    public boolean isComplex() {
        // toDer re-encodes children only for these types.
        return this instanceof AsnSeq ||
                this instanceof AsnSet ||
                this instanceof AsnCtx ||
                this instanceof AsnCtxSpec ||
                this instanceof AsnStruct;
    }

    /**
     * <p>getAsnSize.</p>
     *
     * @param data a int.
     * @return a {@link java.lang.String} object.
     */
    public static String getAsnSize(int data) {

        // Same length rules as the instance getAsnSize(); for example, 200 gives "81c8".
        String size = null;
        if (data < 128) {
            size = String.format("%02x", data);
        } else {
            if (data >= 256) {
                size = ASN_2B_SIZE + String.format("%04x", data);
            } else {
                size = ASN_1B_SIZE + String.format("%02x", data);
            }
        }
        return size;
    }

    /**
     * <p>getAsnSize.</p>
     *
     * @param data a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getAsnSize(String data) {
        // Takes hex text, two characters per byte.
        return getAsnSize(data.length() / 2);
    }

    /**
     * <p>getValueFromStringObject.</p>
     *
     * @param obj a {@link com.drametix.pki.asn1.AsnObject} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getValueFromStringObject(AsnObject obj) {
        // Returns null for non-string types and for a null obj.
        String result = null;
        if (obj instanceof AsnStringBMP) {
            result = ((AsnStringBMP) obj).getValue();
        } else
        if (obj instanceof AsnStringIA5) {
            result = ((AsnStringIA5) obj).getValue();
        } else
        if (obj instanceof AsnStringPrintable) {
            result = ((AsnStringPrintable) obj).getValue();
        } else
        if (obj instanceof AsnStringUtf8) {
            result = ((AsnStringUtf8) obj).getValue();
        }

        return result;
    }
}
