/*
 * Static entry points behind CryptoBuilder that describe one keystore entry, list all entries,
 * produce a signature or check one. Signing and validation delegate to CmsSigner, and signatures
 * pass through berToDER before being returned. Checked keystore and library failures are rethrown
 * as CryptographyException, except that a failed validation yields false.
 */
package com.drametix.pki.signature;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.types.CmsSigner;
import com.drametix.pki.utils.PkiUtils;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public class JCrypto {

    private static final Logger LOG = Logger.getLogger(JCrypto.class);

    public static final List<String> info(KeyStore ks, String alias) throws CryptographyException {

        // Returns an empty list with a warning when the alias holds no certificate. Otherwise it
        // returns PkiUtils.getCertificateInfo's list with one hasPrivateKey entry added.
        List<String> result = new ArrayList<>();
        try {
            X509Certificate c = (X509Certificate) ks.getCertificate(alias);

            if (c != null) {

                result = PkiUtils.getCertificateInfo(c);

                try {
                    // Probes the key with an empty password. An UnrecoverableKeyException means a
                    // key entry exists but cannot be read that way, so it is recorded as present.
                    // On NoSuchAlgorithmException no hasPrivateKey entry is added.
                    result.add("hasPrivateKey:" + (ks.getKey(alias, "".toCharArray()) != null));
                } catch (UnrecoverableKeyException e) {
                    LOG.warn("UKExc for " + alias + " (asumming has private key): " + e);
                    result.add("hasPrivateKey: true");
                } catch (NoSuchAlgorithmException e) {
                    LOG.warn("NSAExc for " + alias + ": " + e);
                }

            } else {
                LOG.warn("Given alias does not contain a certificate: " + alias);
            }
            return result;
        } catch (KeyStoreException ex) {
            throw new CryptographyException(Errors.SIGN_UNKNOWN_ALIAS + alias, ex);
        }
    }

    public static final List<String> list(KeyStore ks) throws CryptographyException {

        List<String> result = new ArrayList<>();
        try {
            // Each entry is formatted "alias: subject DN", with double quotes escaped by a
            // backslash. Any failure, including an alias whose certificate is missing or not
            // X.509, aborts the whole list with a CryptographyException.
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                String res = String.format("%s: %s", alias, ((X509Certificate) ks.getCertificate(alias)).getSubjectDN().getName());
                res = res.replace("\"", "\\\"");
                result.add(res);
            }
            return result;
        } catch (Exception ex) {
            throw new CryptographyException(Errors.SIGN_ACCESSING_KEYSTORE, ex);
        }
    }

    public static final byte[] sign(KeyStore ks, String alias, char[] pkPassword, String hexString, String alg, String tsa) throws CryptographyException {
        try {
            // berToDER converts CmsSigner's output to DER before it is returned, and its
            // IOException becomes a CryptographyException.
            return CmsSigner.berToDER(CmsSigner.sign(ks, alias, pkPassword, hexString, alg, tsa));
        } catch (IOException e) {
            throw new CryptographyException("IOExc derifying signature", e);
        }
    }

    public static final boolean validate(byte[] data, byte[] signature) throws CryptographyException {
        try {
            // Returning normally means the signature is valid. A CryptographyException from
            // CmsSigner.validate becomes false, while the listed provider, certificate and CMS
            // errors are rethrown, so callers can tell a failed check from a failure to check.
            CmsSigner.validate(data, signature);
            return true;
        } catch (NoSuchProviderException | NoSuchAlgorithmException | CertStoreException | OperatorCreationException | CertificateException | CMSException e) {
            throw new CryptographyException("EXC validating signature ", e);
        } catch (CryptographyException e) {    //KO
            return false;
        }
    }
}
