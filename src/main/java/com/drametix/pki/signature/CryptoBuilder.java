/*
 * Staged fluent API for signing with a keystore key, validating a signature and reading keystore
 * contents, with the cryptographic work delegated to JCrypto. Each static factory creates a fresh
 * CryptoBuilder, and every stage is an inner class that writes its argument into that outer
 * instance's fields and returns the next stage, so all stages of one chain share one state.
 * Signing runs getSignerBuilder, loadKeystore, setAlias, an algorithm stage, setPkeyPassword, a
 * data stage, a timestamp stage and sign. Validation runs getValidatorBuilder, setSignature,
 * setData or setNoData, then validate. Stage constructors are private, so outside callers cannot
 * skip a stage.
 */
package com.drametix.pki.signature;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.pki.utils.PkiUtils;
import com.drametix.types.Errors;
import com.drametix.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class CryptoBuilder {

    private CryptoBuilder() {
    }

    /**
     * Both arrays are filled by the validation chain as copies of the caller's arrays, so later
     * changes by the caller do not reach validate.
     */
    protected byte[] validationSignature = null;
    protected byte[] validationData = null;

    public final class InputDataStage {

        private InputDataStage() {
        }

        /**
         * A null array is handled as setNoData, which leaves validationData null for
         * JCrypto.validate.
         */
        public Validator setData(byte[] data) {
            if (data == null) {
                return this.setNoData();
            }
            validationData = new byte[data.length];
            System.arraycopy(data, 0, validationData, 0, data.length);
            return new Validator();
        }

        public Validator setNoData() {
            validationData = null;
            return new Validator();
        }
    }

    public class Validator {

        /**
         * Reads the shared fields at call time, so it checks whatever the preceding stages stored.
         */
        public boolean validate() throws CryptographyException {
            return JCrypto.validate(validationData, validationSignature);
        }
    }

    public final class ValidatorBuilder {

        private ValidatorBuilder() {
        }

        /**
         * A null signature throws NullPointerException here, before any state changes.
         */
        public final InputDataStage setSignature(byte[] signature) {
            validationSignature = new byte[signature.length];
            System.arraycopy(signature, 0, validationSignature, 0, signature.length);
            return new InputDataStage();
        }
    }

    /**
     * These fields are shared by the signing, inspection and listing chains. signerPass keeps the
     * caller's own char array, while signerData is always a fresh array.
     */
    protected KeyStore signerKeystore;
    protected String signerAlias = null;
    protected Algorithm signerAlgorithm = null;
    protected char[] signerPass = null;
    protected byte[] signerData = null;
    protected String signerTsa = null;

    public final class SignerBuilder {

        private SignerBuilder() {
        }

        /**
         * Only stores the keystore; nothing is read from it until a terminal method such as sign,
         * getInfo or getList runs.
         */
        public AliasStage loadKeystore(KeyStore ks) throws CryptographyException {
            signerKeystore = ks;
            return new AliasStage();
        }

        public Lister getLister(KeyStore ks) throws CryptographyException {
            signerKeystore = ks;
            return new Lister();
        }

    }

    public final class AliasStage {

        private AliasStage() {
        }

        public AlgorithmStage setAlias(String alias) {
            signerAlias = alias;
            return new AlgorithmStage();
        }

        public Inspector getInspector(String alias) {
            signerAlias = alias;
            return new Inspector();
        }
    }

    public final class AlgorithmStage {

        private AlgorithmStage() {
        }

        /**
         * The literal contains "with" and is registered in Algorithm, so the lookup succeeds and
         * the catch branch does not return null for it.
         */
        public PrivateKeyStage setDefaultAlgorithm() {
            try {
                return setAlgorithm("SHA256withRSA");
            } catch (CryptographyException ex) {
                return null;
            }
        }

        public PrivateKeyStage setAlgorithm(Algorithm algorithm) throws CryptographyException {
            // The field is assigned before the null check, so a failed call leaves signerAlgorithm
            // null, and the error message ends with the text "null".
            signerAlgorithm = algorithm;
            if (signerAlgorithm == null) {
                throw new CryptographyException(Errors.SIGN_UNKNOWN_ALG + algorithm);
            }
            return new PrivateKeyStage();
        }

        public PrivateKeyStage setAlgorithm(String algorithm) throws CryptographyException {
            if (algorithm == null) {
                throw new CryptographyException(Errors.SIGN_REQUIRED_ALG);
            }
            // Appends an RSA suffix when none is present; Algorithm.getForName matches it
            // case-insensitively. For example, "sha256" becomes "sha256withRsa" and resolves to
            // SHA256withRSA, while "md5" resolves to null and the overload above throws.
            if (!algorithm.toLowerCase().contains("with")) {
                algorithm += "withRsa";
            }
            return setAlgorithm(Algorithm.getForName(algorithm));
        }
    }

    public final class PrivateKeyStage {

        private PrivateKeyStage() {
        }

        public DataStage setPkeyPassword(char[] password) throws CryptographyException {
            signerPass = password;
            return new DataStage();
        }
    }

    public final class DataStage {

        private DataStage() {
        }

        public TimestampStage setDigest(byte[] digest) {
            signerData = new byte[digest.length];
            System.arraycopy(digest, 0, signerData, 0, digest.length);
            return new TimestampStage();
        }

        public TimestampStage setRawData(byte[] raw) throws CryptographyException {
            // Derives the digest name from the algorithm chosen in the earlier stage.
            // "SHA256withRSA" splits to "SHA256", which is lowercased and rewritten to "sha-256";
            // "SHA384withRSA" becomes "sha-384". SHA-1 names are passed unchanged.
            String algorithmName = signerAlgorithm.getName().split("with")[0];
            if (algorithmName.equalsIgnoreCase("sha1") || algorithmName.equalsIgnoreCase("sha-1")) {
            } else // sha224, sha256, sha384, sha 512
            {
                algorithmName = algorithmName.toLowerCase()
                        .replace("sha2", "sha-2")
                        .replace("sha3", "sha-3")
                        .replace("sha5", "sha-5");
            }
            // The hash replaces the raw input, so only the digest is kept for signing.
            signerData = PkiUtils.getHash(new ByteArrayInputStream(raw), algorithmName);
            return new TimestampStage();
        }
    }

    public final class TimestampStage {

        private TimestampStage() {
        }

        public Signer setNoTimestamp() {
            signerTsa = null;
            return new Signer();
        }

        public Signer setTimestampServer(String tsa) {
            signerTsa = tsa;
            return new Signer();
        }

    }

    public final class Signer {

        private Signer() {
        }

        public byte[] sign() throws CryptographyException {
            // The digest is passed on as the string that Utils.byteToHexString makes of it,
            // together with the algorithm's display name. The stage order guarantees that
            // signerAlgorithm is set by this point.
            return JCrypto.sign(signerKeystore, signerAlias, signerPass, Utils.byteToHexString(signerData), signerAlgorithm.getName(), signerTsa);
        }

    }

    public final class Inspector {

        private Inspector() {
        }

        public List<String> getInfo() throws CryptographyException {
            return JCrypto.info(signerKeystore, signerAlias);
        }
    }

    public final class Lister {

        private Lister() {
        }

        /**
         * Each entry from JCrypto.list has the form "alias: subject", with a colon and a space
         * after the alias.
         */
        public List<String> getList() throws CryptographyException {
            return JCrypto.list(signerKeystore);
        }

        public List<String> getAliases() throws CryptographyException {
            List<String> result = new ArrayList<>();
            for (String item : JCrypto.list(signerKeystore)) {
                // Index 0 is the text before the first colon.
                result.add(item.split(":")[0]);
            }
            return result;
        }

        public List<String> getCNs() throws CryptographyException {
            List<String> result = new ArrayList<>();
            for (String item : JCrypto.list(signerKeystore)) {
                // Index 1 is the text between the first and second colon and keeps the leading
                // space, so "a: CN=Test" gives " CN=Test".
                result.add(item.split(":")[1]);
            }
            return result;
        }
    }

    /**
     * Each call builds a new CryptoBuilder, so separate chains never share fields.
     */
    public static final ValidatorBuilder getValidatorBuilder() {
        return (new CryptoBuilder()).new ValidatorBuilder();
    }

    public static SignerBuilder getSignerBuilder() {
        return (new CryptoBuilder()).new SignerBuilder();
    }

    /**
     * Contract for the same operations expressed with keystore type and path strings, a String
     * password and String data, plus a byte-level sign that takes a PrivateKey directly.
     */
    public interface CryptoApi {

        List<String> info(String signerKeystoreType, String signerKeystorePath, String alias) throws CryptographyException;

        List<String> info(X509Certificate certificate) throws CryptographyException;

        List<String> list(String signerKeystoreType, String signerKeystorePath) throws CryptographyException;

        String sign(String signerKeystoreType, String signerKeystorePath, String alias, String password, String data, String algorithm, String tsa) throws CryptographyException;

        byte[] sign(byte[] signerData, PrivateKey key, String alg) throws CryptographyException;

        boolean validate(byte[] data, byte[] signature) throws CryptographyException;
    }
}
