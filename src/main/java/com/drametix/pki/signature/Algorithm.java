/*
 * Registry of digest and RSA signature algorithms, each an immutable pair of a display name and an
 * OID string. Lookup uses two static maps: lowercase aliases map to an OID, and each OID maps to
 * the single Algorithm instance for it, so a name lookup goes name, then OID, then object. Entries
 * are filled once in the static block when the class loads. The constructor is private, so callers
 * get instances only through the public constants or the three lookup methods.
 */
package com.drametix.pki.signature;

import java.util.HashMap;
import java.util.Map;

public class Algorithm {

    private static final Map<String, Algorithm> oidToObject = new HashMap<>();
    private static final Map<String, String> nameToOid = new HashMap<>();

    public static final Algorithm SHA1 = new Algorithm(Oid.OID_SHA1, "SHA1");
    public static final Algorithm SHA256 = new Algorithm(Oid.OID_SHA256, "SHA256");
    public static final Algorithm SHA384 = new Algorithm(Oid.OID_SHA384, "SHA384");
    public static final Algorithm SHA512 = new Algorithm(Oid.OID_SHA512, "SHA512");
    public static final Algorithm SHA224 = new Algorithm(Oid.OID_SHA224, "SHA224");
    public static final Algorithm SHA1withRSA = new Algorithm(Oid.OID_SHA1_WITH_RSA, "SHA1withRSA");
    public static final Algorithm SHA256withRSA = new Algorithm(Oid.OID_SHA256_WITH_RSA, "SHA256withRSA");
    public static final Algorithm SHA512withRSA = new Algorithm(Oid.OID_SHA512_WITH_RSA, "SHA512withRSA");

    static {
        // The static block runs after the constants above because static initializers run in text
        // order; placed above them, it would store null values. SHA224withRSA, SHA384withRSA and
        // RSA exist only as map entries created here, not as constants.
        nameToOid.put("sha1", Oid.OID_SHA1);
        nameToOid.put("sha-1", Oid.OID_SHA1);
        oidToObject.put(Oid.OID_SHA1, SHA1);

        nameToOid.put("sha1withrsa", Oid.OID_SHA1_WITH_RSA);
        oidToObject.put(Oid.OID_SHA1_WITH_RSA, SHA1withRSA);

        nameToOid.put("sha224", Oid.OID_SHA224);
        nameToOid.put("sha-224", Oid.OID_SHA224);
        oidToObject.put(Oid.OID_SHA224, SHA224);

        nameToOid.put("sha224withrsa", Oid.OID_SHA224_WITH_RSA);
        oidToObject.put(Oid.OID_SHA224_WITH_RSA, new Algorithm(Oid.OID_SHA224_WITH_RSA, "SHA224withRSA"));

        nameToOid.put("sha256", Oid.OID_SHA256);
        nameToOid.put("sha-256", Oid.OID_SHA256);
        oidToObject.put(Oid.OID_SHA256, SHA256);

        nameToOid.put("sha256withrsa", Oid.OID_SHA256_WITH_RSA);
        oidToObject.put(Oid.OID_SHA256_WITH_RSA, SHA256withRSA);

        nameToOid.put("sha384", Oid.OID_SHA384);
        nameToOid.put("sha-384", Oid.OID_SHA384);
        oidToObject.put(Oid.OID_SHA384, SHA384);

        nameToOid.put("sha384withrsa", Oid.OID_SHA384_WITH_RSA);
        oidToObject.put(Oid.OID_SHA384_WITH_RSA, new Algorithm(Oid.OID_SHA384_WITH_RSA, "SHA384withRSA"));

        nameToOid.put("sha512", Oid.OID_SHA512);
        nameToOid.put("sha-512", Oid.OID_SHA512);
        oidToObject.put(Oid.OID_SHA512, SHA512);

        nameToOid.put("sha512withrsa", Oid.OID_SHA512_WITH_RSA);
        oidToObject.put(Oid.OID_SHA512_WITH_RSA, SHA512withRSA);

        nameToOid.put("rsa", Oid.OID_RSA_ENC);
        oidToObject.put(Oid.OID_RSA_ENC, new Algorithm(Oid.OID_RSA_ENC, "RSA"));

    }

    private Algorithm(String oid, String name) {
        this.name = name;
        this.oid = oid;
    }

    /**
     * Obtiene el algoritmo del nombre dado
     *
     * @param name
     * @return
     */
    public static Algorithm getForName(String name) {
        // Both lookups use the lowercased, trimmed name, so " Sha256 " finds SHA256. An unknown
        // name gives null, and a null name throws NullPointerException.
        return nameToOid.get(name.toLowerCase().trim()) != null
                ? oidToObject.get(nameToOid.get(name.toLowerCase().trim()))
                : null;
    }

    public static Algorithm getSignatureAlgForName(String name) {
        // The OID check runs on the raw name, before any suffix is added.
        if (name.matches("[0-9\\.]+")) {
            throw new IllegalArgumentException("Algorithm name expected but received OID ([0-9.]+)");
        }
        // A name without "with" gets "withRSA" appended, so "SHA256" becomes "SHA256withRSA". By
        // the same rule "sha-256" becomes "sha-256withrsa", which has no entry, so null is
        // returned.
        if (!name.toLowerCase().contains("with")) {
            name += "withRSA";
        }
        return nameToOid.get(name.toLowerCase().trim()) != null
                ? oidToObject.get(nameToOid.get(name.toLowerCase().trim()))
                : null;
    }

    /**
     * Obtiene el algoritmo del oid dado
     *
     * @param oid
     * @return
     */
    public static Algorithm getForOid(String oid) {
        // Only strings of digits and dots pass this check. A well-formed OID with no entry, such
        // as Oid.OID_SHA512_224, returns null.
        if (!oid.matches("[0-9\\.]+")) {
            throw new IllegalArgumentException("OID ([0-9.]+) number expected but received name");
        }
        return oidToObject.get(oid);
    }

    private String name;

    public String getName() {
        return name;
    }

    private String oid;

    public String getOid() {
        return oid;
    }
}
