/*
 * Holds a UTC time as its raw ASCII digits plus a trailing zone byte, and returns it as text, as a
 * Date, or as a slash-separated display string. parse() is called from the AsnObject constructor
 * and fills date, which getValue and getDateValue read. getValueUtcFormatted reads the raw bytes
 * directly.
 */
package com.drametix.pki.asn1;

import com.drametix.pki.exceptions.CryptographyRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AsnUtc extends AsnObject {
    private String date;

    /**
     * <p>Constructor for AsnUtc.</p>
     *
     * @param raw an array of {@link byte} objects
     */
    public AsnUtc(byte[] raw) {
        super(AsnCode.ASN_UTC, raw);
    }

    /**
     * <p>Constructor for AsnUtc.</p>
     *
     * @param utcDate a {@link java.lang.String} object
     */
    public AsnUtc(String utcDate) {
        super(AsnCode.ASN_UTC, readDate(utcDate));
    }

    /**
     * Each char becomes one byte and 'Z' (0x5a) is appended, so "240102030405" yields 13 bytes.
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
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Removes the " Z" that parse() added and reads the two-digit year through the seconds
            // as UTC; SimpleDateFormat's rule for two-digit years decides the century.
            return format.parse(date.substring(0, date.length() - 2));
        } catch (ParseException ex) {
            throw new CryptographyRuntimeException("Date format incorrect: expected yyMMddHHmmss Z", ex);
        }
    }

    /**
     * <p>getValueUtcFormatted.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getValueUtcFormatted() {
        byte[] value = getRawValue();
        // The first eight bytes give year, month, day and hour, as in "24/01/02 03".
        String datetime = String.format("%c%c/%c%c/%c%c %c%c",
                value[0], value[1],
                value[2], value[3],
                value[4], value[5],
                value[6], value[7]);

        // Minutes and seconds are appended only when present and not the Z byte, so "2401020304Z"
        // shows "24/01/02 03:04 Z" and "240102030405Z" shows "24/01/02 03:04:05 Z".
        if (value.length > 9 && value[8] != 'Z') {
            datetime += ":" + String.format("%c%c",
                    value[8], value[9]);
        }

        if (value.length > 11 && value[10] != 'Z') {
            datetime += ":" + String.format("%c%c",
                    value[10], value[11]);
        }

        if (value.length > 13 && value[12] == '.') {
            // Exactly three fraction digits are taken after a dot at index 12.
            datetime += "." + String.format("%c%c%c",
                    value[13], value[14], value[15]);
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
        // The final raw byte is dropped and " Z" is always appended, giving for example
        // "240102030405 Z".
        date = result.substring(0, result.length() - 1) + " Z";
    }

}
