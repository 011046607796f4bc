/*
 * Builds and checks detached CMS (PKCS#7) signatures over a digest the caller has already
 * computed, using Bouncy Castle. sign takes the private key and certificate chain from a KeyStore
 * and places the caller's hex digest into the signed messageDigest attribute. If a TSA URL is
 * given, it also asks that TSA for a timestamp over the signature value and attaches it as an
 * unsigned attribute. validate reverses this: it rebuilds CMSSignedData around a digest rather
 * than the content, verifies each signer against its embedded certificate, and then checks any
 * attached timestamp token. The Bouncy Castle provider is registered under "BC" when the class
 * loads, and the verifier requests it by that name.
 */
package com.drametix.pki.types;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.signature.Algorithm;
import com.drametix.pki.utils.PkiUtils;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class CmsSigner {
    private static final Logger LOG = Logger.getLogger(CmsSigner.class);

    static {
        // Registers Bouncy Castle only when no provider named "BC" exists yet, so loading the
        // class twice or alongside other BC users never adds a duplicate entry.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public CmsSigner() {
    }

    /**
     * Produces a detached signature: hexString is the hex form of the content digest, not the
     * content, and the result is the DER/BER encoding of a SignedData with no encapsulated
     * content. alg is a JCA signature name such as SHA256withRSA, and tsa may be null to skip
     * timestamping.
     */
    public static final byte[] sign(KeyStore ks, String alias, char[] pkPassword, String hexString, String alg, String tsa) throws CryptographyException {
        PrivateKey privatekey = null;
        try {
            privatekey = (PrivateKey) ks.getKey(alias, pkPassword);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new CryptographyException(Errors.SIGN_GETTING_PRIVATE_KEY + alias, ex);
        }
        // getKey returns null when the alias is missing or is not a key entry, and that case gets
        // the same error as a failed lookup.
        if (privatekey == null) {
            throw new CryptographyException(Errors.SIGN_GETTING_PRIVATE_KEY + alias);
        }
        // The checks below run in order, and the first match wins. An Apple keychain leaves the
        // provider null. A Windows store, a provider that offers a Signature service for alg, or a
        // PKCS#11 provider keeps the keystore's own provider, whose key objects may only work
        // there. Every other case falls back to a new Bouncy Castle instance.
        Provider provider = null;

        LOG.debug("ks provider: " + ks.getProvider());

        // Selección del provider de firma según el origen del keystore
        if ((ks.getProvider() != null) && (ks.getProvider().getName().equalsIgnoreCase("apple"))) {
            LOG.debug("Provider = null for Apple Keychain");
            provider = null;
        } else if (ks.getType().toLowerCase().contains("windows")) {
            LOG.debug("use current provider for Windows");
            provider = ks.getProvider();
        } else if (((ks.getProvider() != null)) && (ks.getProvider().getService("Signature", alg) != null)) {
            LOG.debug("use current provider for SHA-256");
            provider = ks.getProvider();
        } else if ((ks.getProvider() != null) && (ks.getProvider().getName().toLowerCase().contains("pkcs11"))) {
            LOG.debug("use current provider for PKCS#11");
            provider = ks.getProvider();
        } else {
            LOG.debug("use BC provider");
            provider = new BouncyCastleProvider();
        }
        LOG.debug("Provider = " + provider);

        try {
            X509Certificate x509 = (X509Certificate) ks.getCertificate(alias);
            // Digests are computed with the lightweight BC calculators, independent of the signing
            // provider chosen above.
            SignerInfoGeneratorBuilder sigInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider());
            // The table already holds messageDigest, so DefaultSignedAttributeTableGenerator keeps
            // the supplied value instead of hashing the absent content. The signature therefore
            // covers the caller's digest.
            sigInfoGeneratorBuilder.setSignedAttributeGenerator(getSignedAttributes(Utils.hexStringToByte(hexString)));
            // With no TSA URL the SignerInfo gets no unsigned attributes at all.
            if (tsa != null) {
                sigInfoGeneratorBuilder.setUnsignedAttributeGenerator(getUnsignedAttributes(new TsaClient(tsa)));
            }

            // The key may live in a token or OS store, so the content signer is built on the
            // provider picked above rather than on BC.
            ContentSigner sigGen = new JcaContentSignerBuilder(alg).setProvider(provider).build(privatekey);
            SignerInfoGenerator sigInfoGen = sigInfoGeneratorBuilder.build(sigGen, new X509CertificateHolder(x509.getEncoded()));

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The whole chain for the alias is embedded, so a verifier can find the signer
            // certificate by SID, as validate does.
            generator.addCertificates(new JcaCertStore(Arrays.asList(ks.getCertificateChain(alias))));
            generator.addSignerInfoGenerator(sigInfoGen);

            // CMSAbsentContent with encapsulate=false yields a detached structure. The verifier
            // must therefore supply the same digest, through the precomputed-hash map in validate.
            return generator.generate(new CMSAbsentContent(), false).getEncoded();
        } catch (Exception e) {
            LOG.error(Errors.APP_GENERAL_EXC + e);
            throw new CryptographyException("Error mientras se firmaba: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the raw digest bytes as the single value of the CMS messageDigest attribute. The
     * default generator then adds its standard attributes around it.
     */
    private static DefaultSignedAttributeTableGenerator getSignedAttributes(final byte[] data) {
        Attribute attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(data)));

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(attr);

        return new DefaultSignedAttributeTableGenerator(new AttributeTable(v));
    }

    /**
     * Returns a generator that Bouncy Castle calls after signing, when the signature bytes are
     * known, so the timestamp can cover the finished signature value.
     */
    private static CMSAttributeTableGenerator getUnsignedAttributes(final TsaClient tsaClient) {
        return new CMSAttributeTableGenerator() {
            @Override
            public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                try {
                    if (tsaClient == null) {
                        return null;
                    }
                    // The SIGNATURE parameter holds the raw signature bytes of this SignerInfo,
                    // which RFC 3161 signature timestamps hash as their message imprint.
                    byte[] signature = (byte[]) parameters.get(CMSAttributeTableGenerator.SIGNATURE);
                    // The imprint is always SHA-256 here, whatever digest alg uses.
                    byte[] messageImprint = PkiUtils.getHash(new ByteArrayInputStream(signature), Algorithm.SHA256.getName());

                    TimeStampToken timestamp = new TimeStampToken(new CMSSignedData(tsaClient.getTimeStampToken(messageImprint)));
                    // Rejects a token whose imprint differs from the hash just sent, for example a
                    // reply meant for another request.
                    if (!Arrays.equals(messageImprint, timestamp.getTimeStampInfo().getMessageImprintDigest())) {
                        throw new CMSAttributeTableGenerationException("TimeStampToken invalid");
                    }

                    // The token's full ContentInfo encoding is stored as the
                    // signatureTimeStampToken attribute, which validate later reads back by the
                    // same OID.
                    Attribute timestampAttr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(timestamp.getEncoded())));
                    ASN1EncodableVector attrs = new ASN1EncodableVector();
                    attrs.add(timestampAttr);
                    return new AttributeTable(attrs);
                } catch (Exception e) {
                    throw new CMSAttributeTableGenerationException("Failed to generate timestamp", e);
                }
            }
        };
    }

    /**
     * data must be the content digest, not the content itself, because it feeds CMSSignedData's
     * precomputed-hash constructor. A null data falls back to the digest stored inside the
     * signature. Any signer that fails, or any attached timestamp that fails, ends the call with
     * an exception. Returning normally means every signer passed.
     */
    public final static void validate(byte[] data, byte[] signature) throws CMSException, NoSuchProviderException, NoSuchAlgorithmException, CertStoreException, OperatorCreationException, CertificateException, CryptographyException {
        Map<String, byte[]> hash = new HashMap<>();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // With no data, the messageDigest attribute of the first signer is reused as the expected
        // digest.
        if (data == null) {
            LOG.warn("VERIFYING SIGNATURE WITHOUT 'DATA'");
            data = CmsSigner.getDigest(signature);
        }

        ContentInfo contentInfo = CmsSigner.readContentInfo(new ASN1InputStream(signature));
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        // Only the first SignerInfo's digest OID is read. The single map entry is keyed by it, so
        // other signers must use the same digest algorithm to find their hash.
        String digestOid = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0)).getDigestAlgorithm().getAlgorithm().getId();
        hash.put(digestOid, data);
        // For example, with SHA-256 the map holds the SHA-256 OID mapped to the 32 digest bytes,
        // and BC compares them against each signer's messageDigest attribute.
        CMSSignedData cmsSd = new CMSSignedData(hash, signature);

        SignerInformationStore signers = cmsSd.getSignerInfos();
        Iterator<?> it = signers.getSigners().iterator();
        JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC");
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            // Picks the certificate embedded in the signature whose issuer and serial or key
            // identifier match this signer. If no certificate matches, valid stays false.
            Iterator<?> certIt = cmsSd.getCertificates().getMatches(signer.getSID()).iterator();
            boolean valid = false;
            try {
                // An expired or not-yet-valid signer certificate, or a digest mismatch, is turned
                // into valid = false. Other verification exceptions propagate out of the method as
                // declared.
                valid = certIt.hasNext() && signer.verify(verifier.build((X509CertificateHolder) certIt.next()));
            } catch (CMSVerifierCertificateNotValidException e) {
                // certificado fuera de su periodo de validez al firmar: la firma no es válida
                valid = false;
            } catch (CMSSignerDigestMismatchException e) {
                valid = false;
            }
            if (!valid) {
                throw new CryptographyException("Error verificando la firma del signerInformation: " + signer.getSID());
            }
            try {
                AttributeTable unsignedAttrs = signer.getUnsignedAttributes();
                if (unsignedAttrs != null) {
                    LOG.debug("verifying timestamp ...");
                    Attribute att = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                    // Takes the first value of the attribute, re-encoded, as the token's CMS
                    // bytes. With no such attribute, the signer passes without a timestamp check.
                    byte[] encodedTsp = att == null ? null : att.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
                    if (encodedTsp != null) {
                        TimeStampToken token = new TimeStampToken(new CMSSignedData(encodedTsp));
                        Store<?> tspCerts = token.getCertificates();
                        Collection<?> certCol = tspCerts.getMatches(token.getSID());
                        // The TSA certificate must be embedded in the token itself. An empty match
                        // leaves next() with nothing to return.
                        X509CertificateHolder cert = (X509CertificateHolder) certCol.iterator().next();

                        // Checks the TSA's signature over the token before validate also checks
                        // the TSA certificate's timestamping usage and validity at the token's
                        // time.
                        if (!token.isSignatureValid(verifier.build(cert))) {
                            throw new CryptographyException("Error verificando la firma del timestamp, SID snumber: " + token.getSID().getSerialNumber());
                        }
                        // A failure here raises TSPValidationException, which the catch below maps
                        // to its own message.
                        token.validate(verifier.build(cert));
                        // el sello debe ser el de esta firma: su imprint es el hash del valor firmado
                        byte[] imprint = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId())
                                .digest(signer.getSignature());
                        // Recomputes the imprint with the token's own algorithm over this signer's
                        // signature bytes. This ties the token to this signature and mirrors the
                        // SHA-256 imprint that sign requests.
                        if (!Arrays.equals(imprint, token.getTimeStampInfo().getMessageImprintDigest())) {
                            throw new CryptographyException("El timestamp no corresponde a la firma, SID snumber: " + token.getSID().getSerialNumber());
                        }
                        LOG.debug("timestamp ok");
                    }
                } else {
                    LOG.debug("no timestamp to verify");
                }
            } catch (TSPValidationException e) {
                throw new CryptographyException("Error verificando timestamp, SID snumber", e);
            } catch (Exception e) {
                // Any other failure in the timestamp block is rewrapped here, including the
                // CryptographyExceptions thrown above, which become the cause.
                throw new CryptographyException("Error en verificación de timestamp", e);
            }
        }
    }

    /**
     * Reads a single ASN.1 object and maps read or structure errors to CMSException, so callers
     * see one exception type for malformed signatures.
     */
    private final static ContentInfo readContentInfo(final ASN1InputStream in) throws CMSException {
        // read the input, making sure we lift out any CMS bits.
        try {
            final ASN1Primitive o = in.readObject();
            return ContentInfo.getInstance(o);
        } catch (final IOException e) {
            throw new CMSException("IOException reading content.", e);
        } catch (final ClassCastException e) {
            throw new CMSException("Malformed content.", e);
        } catch (final IllegalArgumentException e) {
            throw new CMSException("Malformed content.", e);
        }
    }

    /**
     * Returns the messageDigest signed attribute of the first signer, or null when the signature
     * has no signers. Bytes that fail to parse as CMS raise CryptographyException.
     */
    public static byte[] getDigest(final byte[] signature) throws CryptographyException {
        final byte[] result;
        try {
            final CMSSignedData cmsSd = new CMSSignedData(signature);
            SignerInformationStore signers = cmsSd.getSignerInfos();
            Iterator<?> it = signers.getSigners().iterator();
            if (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();

                // get the message digest
                ASN1OctetString octet = ASN1OctetString.getInstance(signer.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getAttrValues().getObjectAt(0));
                
                result = octet.getOctets();
            } else {
                result = null;
            }
        } catch (final CMSException e) {
            throw new CryptographyException("CMSExc reading signature", e);
        }
        return result;
    }

    /**
     * Re-encodes only the first ASN.1 object in berData using DER rules. For example, an
     * indefinite-length BER SignedData comes back with definite lengths.
     */
    public static byte[] berToDER(final byte[] berData) throws IOException {
        try (final ByteArrayInputStream bIn = new ByteArrayInputStream(berData)) {
            try (final ASN1InputStream asnIn = new ASN1InputStream(bIn)) {
                final ASN1Primitive aDERObject = asnIn.readObject();
                return aDERObject.getEncoded("DER");
            }
        }
    }
}
