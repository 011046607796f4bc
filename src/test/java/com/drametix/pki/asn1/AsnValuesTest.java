/*
 * Parses hex-encoded ASN.1 values with AsnScanner and checks the Java values the typed objects
 * give back for bit strings, BMP strings and UTC times.
 */
package com.drametix.pki.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametix.pki.asn1.tools.AsnScanner;
import com.drametix.utils.Utils;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class AsnValuesTest {

    private static AsnObject parse(String hex) {
        // Only the first parsed object is used; each hex string holds a single value.
        return AsnScanner.parse(Utils.hexStringToByte(hex)).get(0);
    }

    @Test
    void bitStringBmpStringAndUtcTimeValues() {
        assertEquals(1, ((AsnBit) parse("03020780")).getLength(), "one byte with 7 unused bits holds 1 bit");
        assertEquals("ña", ((AsnStringBMP) parse("1e0400f10061")).getValue());

        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone shows the decoded instant does not depend on it; the finally
        // block restores the previous default so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
        try {
            AsnUtc utc = (AsnUtc) parse("170d3235303130313132303030305a"); // 250101120000Z
            assertEquals(Instant.parse("2025-01-01T12:00:00Z"), utc.getDateValue().toInstant());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
