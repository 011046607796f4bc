package com.drametix.pki.signature;

import java.util.HashMap;
import java.util.Map;

public class Algorithm {

    private static final Map<String, Algorithm> oidToObject = new HashMap<>();
    private static final Map<String, String> nameToOid = new HashMap<>();

    public static final Algorithm SHA1 = new Algorithm("1.3.14.3.2.26", "SHA1");
    public static final Algorithm SHA256 = new Algorithm("2.16.840.1.101.3.4.2.1", "SHA256");
    public static final Algorithm SHA384 = new Algorithm("2.16.840.1.101.3.4.2.2", "SHA384");
    public static final Algorithm SHA512 = new Algorithm("2.16.840.1.101.3.4.2.3", "SHA512");
    public static final Algorithm SHA224 = new Algorithm("2.16.840.1.101.3.4.2.4", "SHA224");
    public static final Algorithm SHA1withRSA = new Algorithm("1.2.840.113549.1.1.5", "SHA1withRSA");
    public static final Algorithm SHA256withRSA = new Algorithm("1.2.840.113549.1.1.11", "SHA256withRSA");
    public static final Algorithm SHA512withRSA = new Algorithm("1.2.840.113549.1.1.13", "SHA512withRSA");

    static {
        nameToOid.put("sha1", "1.3.14.3.2.26");
        nameToOid.put("sha-1", "1.3.14.3.2.26");
        oidToObject.put("1.3.14.3.2.26", SHA1);

        nameToOid.put("sha1withrsa", "1.2.840.113549.1.1.5");
        oidToObject.put("1.2.840.113549.1.1.5", SHA1withRSA);

        nameToOid.put("sha224", "2.16.840.1.101.3.4.2.4");
        nameToOid.put("sha-224", "2.16.840.1.101.3.4.2.4");
        oidToObject.put("2.16.840.1.101.3.4.2.4", SHA224);

        nameToOid.put("sha224withrsa", "1.2.840.113549.1.1.14");
        oidToObject.put("1.2.840.113549.1.1.14", new Algorithm("1.2.840.113549.1.1.14", "SHA224withRSA"));

        nameToOid.put("sha256", "2.16.840.1.101.3.4.2.1");
        nameToOid.put("sha-256", "2.16.840.1.101.3.4.2.1");
        oidToObject.put("2.16.840.1.101.3.4.2.1", SHA256);

        nameToOid.put("sha256withrsa", "1.2.840.113549.1.1.11");
        oidToObject.put("1.2.840.113549.1.1.11", SHA256withRSA);

        nameToOid.put("sha384", "2.16.840.1.101.3.4.2.2");
        nameToOid.put("sha-384", "2.16.840.1.101.3.4.2.2");
        oidToObject.put("2.16.840.1.101.3.4.2.2", SHA384);

        nameToOid.put("sha384withrsa", "1.2.840.113549.1.1.12");
        oidToObject.put("1.2.840.113549.1.1.12", new Algorithm("1.2.840.113549.1.1.12", "SHA384withRSA"));

        nameToOid.put("sha512", "2.16.840.1.101.3.4.2.3");
        nameToOid.put("sha-512", "2.16.840.1.101.3.4.2.3");
        oidToObject.put("2.16.840.1.101.3.4.2.3", SHA512);

        nameToOid.put("sha512withrsa", "1.2.840.113549.1.1.13");
        oidToObject.put("1.2.840.113549.1.1.13", SHA512withRSA);

        nameToOid.put("rsa", "1.2.840.113549.1.1.1");
        oidToObject.put("1.2.840.113549.1.1.1", new Algorithm("1.2.840.113549.1.1.1", "RSA"));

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
        return nameToOid.get(name.toLowerCase().trim()) != null
                ? oidToObject.get(nameToOid.get(name.toLowerCase().trim()))
                : null;
    }

    public static Algorithm getSignatureAlgForName(String name) {
        if (name.matches("[0-9\\.]+")) {
            throw new IllegalArgumentException("Algorithm name expected but received OID ([0-9.]+)");
        }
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
