/*
 * Mutable holder for one signer's material. The signing inputs are the data, TSA URL, alias,
 * private key and certificate chain; the result fields are the signer identifier, the digest and
 * signature algorithm Oids, the signed and unsigned attribute maps and the signature bytes.
 * Getters and setters store and return the same array and map objects without copying, so a change
 * made through a returned reference is seen by every holder of it. The certificate can be set only
 * through setChain.
 */
package com.drametix.pki.signature;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class SignatureInfo {

    private byte[] data;
    private String tsaUrl;

    private String alias;

    private PrivateKey privateKey;
    private X509Certificate certificate;
    private Certificate[] chain;

    private IssuerAndSerialnumber sid;
    private Oid digestAlgorithm;
    /**
     * Both attribute maps start as empty HashMaps. Their setters replace the map outright and
     * accept null.
     */
    private Map<String, Object> signedAttrs = new HashMap<>();
    private Oid signatureAlgorithm;
    private byte[] signature;
    private Map<String, Object> unsignedAttrs = new HashMap<>();

    public IssuerAndSerialnumber getSid() {
        return this.sid;
    }

    public void setSid(IssuerAndSerialnumber sid) {
        this.sid = sid;
    }

    public Oid getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    public void setDigestAlgorithm(Oid digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public Map<String, Object> getSignedAttrs() {
        return this.signedAttrs;
    }

    public void setSignedAttrs(Map<String, Object> signedAttrs) {
        this.signedAttrs = signedAttrs;
    }

    public Oid getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    public void setSignatureAlgorithm(Oid signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public Map<String, Object> getUnsignedAttrs() {
        return this.unsignedAttrs;
    }

    public void setUnsignedAttrs(Map<String, Object> unsignedAttrs) {
        this.unsignedAttrs = unsignedAttrs;
    }

    /**
     * Identifies a certificate by its DER-encoded issuer name and its serial number.
     */
    public static class IssuerAndSerialnumber {

        byte[] encodedIssuerDN;
        BigInteger serialnumber;

        public IssuerAndSerialnumber(Principal issuerDN, BigInteger serialnumber) {
            // The issuer's getName string is parsed by X500Principal and re-encoded, so the stored
            // bytes come from that string form. A name X500Principal cannot parse throws
            // IllegalArgumentException.
            encodedIssuerDN = (new X500Principal(issuerDN.getName())).getEncoded();
            this.serialnumber = serialnumber;
        }

        public byte[] getEncodedIssuerDN() {
            return encodedIssuerDN;
        }

        public BigInteger getSerialnumber() {
            return serialnumber;
        }

    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public void setChain(Certificate[] chain) {
        // The first chain element becomes the signing certificate. An empty array throws
        // ArrayIndexOutOfBoundsException, a null array NullPointerException and a non-X.509 first
        // element ClassCastException, each before either field changes.
        this.certificate = (X509Certificate) chain[0];
        this.chain = chain;
    }

}
