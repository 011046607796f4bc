/*
 * Holds a generalized time as its raw ASCII digit bytes plus a trailing zone byte, and returns it
 * as text, as a Date, or as a slash-separated display string. parse() runs from the AsnObject
 * constructor and stores the digits followed by " Z" in date, which getValue and getDateValue then
 * read. getValueUtcFormatted works on the raw bytes instead.
 */
package com.drametix.pki.asn1;

import com.drametix.pki.exceptions.CryptographyRuntimeException;
import com.drametix.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AsnGeneralizedTime extends AsnObject {
    private String date;

    /**
     * <p>Constructor for AsnGeneralizedTime.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnGeneralizedTime(byte[] raw) {
        super(AsnCode.ASN_GTIME, raw);
    }

    /**
     * <p>Constructor for AsnGeneralizedTime.</p>
     *
     * @param utcDate a {@link java.lang.String} object
     */
    public AsnGeneralizedTime(String utcDate) {
        super(AsnCode.ASN_GTIME, readDate(utcDate));
    }

    /**
     * Copies each char as one byte and appends 'Z' (0x5a), so "20240102030405" becomes 15 bytes; a
     * char above 0xFF loses its high bits in the cast.
     */
    private static byte[] readDate(String dateDigits) {
        byte[] result = new byte[dateDigits.length() + 1];
        int i = 0;

        for (char c : dateDigits.toCharArray()) {
            result[i++] = (byte) c;
        }
        result[i] = 0x5a;
        return result;
    }

    /**
     * <p>getValue.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValue() {
        return date;
    }

    /**
     * <p>getDateValue.</p>
     *
     * @return a {@link java.util.Date} object
     */
    public Date getDateValue() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strips the " Z" that parse() appended and reads the remaining digits as UTC, so
            // "20240102030405 Z" gives that instant in UTC.
            return format.parse(date.substring(0, date.length() - 2));
        } catch (ParseException ex) {
            throw new CryptographyRuntimeException("Date format incorrect: expected yyyyMMddHHmmss Z", ex);
        }
    }

    /**
     * <p>getValueUtcFormatted.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValueUtcFormatted() {
        byte[] value = getRawValue();
        // Needs at least ten bytes, which give year, month, day and hour as "2024/01/02 03".
        String datetime = String.format("%c%c%c%c/%c%c/%c%c %c%c",
                value[0], value[1],
                value[2], value[3],
                value[4], value[5],
                value[6], value[7],
                value[8], value[9]);

        // Minutes and seconds are added only when present and not the Z byte, so "2024010203Z"
        // shows "2024/01/02 03 Z" and "20240102030405Z" shows "2024/01/02 03:04:05 Z".
        if (value.length > 11 && value[10] != 'Z') {
            datetime += ":" + String.format("%c%c",
                    value[10], value[11]);
        }

        if (value.length > 13 && value[12] != 'Z') {
            datetime += ":" + String.format("%c%c",
                    value[12], value[13]);
        }

        if (value.length > 15 && value[14] == '.') {
            // The fraction takes every byte after the dot except the last, so "20240102030405.25Z"
            // adds ".25".
            datetime += "." + new String(value, 15, value.length - 16, StandardCharsets.US_ASCII);
        }

        // The last raw byte is shown as the zone letter whatever it holds.
        datetime = datetime + ' ' + (char) value[value.length - 1];
        return datetime;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() {
        StringBuilder result = new StringBuilder();
        byte[] data = getRawValue();
        for (byte ch : data) {
            result.append((char) ch);
        }
        // Drops the final raw byte and appends " Z" whatever that byte was.
        date = result.substring(0, result.length() - 1) + " Z";
    }

    /**
     * <p>main.</p>
     *
     * @param args an array of {@link java.lang.String} objects
     */
    public static void main(String[] args) {
        // Prints the display form of an AsnUtc built from a hex literal.
        System.out.println(new AsnUtc(Utils.hexStringToByte("3139303731363134303731305a")).getValueUtcFormatted());
    }
}
