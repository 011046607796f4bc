/*
 * Turns a keystore location into a loaded KeyStore, hashes a stream, and flattens an X.509
 * certificate into "name:value" lines. loadKeystore picks the store type from the path string
 * alone: the Windows and Apple names open the operating-system stores, a path ending in .so, .dll
 * or .dylib is configured as a SunPKCS11 provider whose PIN is asked for through
 * PinDialogFactory's callback handler, and any other path is read as a keystore file with the
 * password. Failures come out as CryptographyException, with a message made of an Errors constant
 * followed by the path, library or algorithm.
 */
package com.drametix.pki.utils;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class PkiUtils {

	private static final Logger LOG = Logger.getLogger(PkiUtils.class);

	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private PkiUtils() {
	}

	/**
	 * Carga el keystore: almacenes de Windows o Apple, librería PKCS#11 (PIN por {@link PinDialogFactory})
	 * o archivo PKCS#12/JKS con su password.
	 */
	public static KeyStore loadKeystore(String kspath, String kspass) throws CryptographyException {
		try {
			if (kspath.equalsIgnoreCase("windows-my") || kspath.equalsIgnoreCase("windows-root")) {
				// Upper-casing turns "windows-my" into "WINDOWS-MY", the SunMSCAPI type name; the
				// OS stores are loaded with no stream and no password.
				KeyStore ks = KeyStore.getInstance(kspath.toUpperCase(), "SunMSCAPI");
				ks.load(null, null);
				return ks;
			}
			if (kspath.equalsIgnoreCase("apple")) {
				KeyStore ks = KeyStore.getInstance("KeychainStore");
				ks.load(null, null);
				return ks;
			}
			// Matching runs on the lower-cased path, so "P11.DLL" is also taken as a PKCS#11
			// library.
			if (kspath.toLowerCase().matches(".*\\.(so|dll|dylib)$")) {
				return loadPkcs11(kspath);
			}
			// This KeyStore.getInstance overload detects the file format itself; a null kspass
			// throws here and is wrapped below.
			return KeyStore.getInstance(new File(kspath), kspass.toCharArray());
		} catch (CryptographyException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptographyException(Errors.SIGN_LOADING_KEYSTORE + kspath, e);
		}
	}

	private static KeyStore loadPkcs11(String library) throws CryptographyException {
		// The provider name is the file name with non-word characters removed, for example
		// "opensc-pkcs11.so" gives "openscpkcs11so".
		String name = new File(library).getName().replaceAll("\\W", "");
		// The leading "--" makes SunPKCS11 read the argument as configuration text rather than as
		// a file name.
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=" + name + "\nlibrary=" + library);
		LOG.debug("PKCS#11 provider: " + provider.getName());
		try {
			return KeyStore.Builder.newInstance("PKCS11", provider,
					new KeyStore.CallbackHandlerProtection(PinDialogFactory.getInstance())).getKeyStore();
		} catch (Exception e) {
			// The PIN failure codes are often nested inside wrapper exceptions, so the text of
			// every cause in the chain is joined and searched.
			String causes = "";
			for (Throwable t = e; t != null; t = t.getCause()) {
				causes += t + " ";
			}
			if (causes.contains("CKR_PIN_INCORRECT")) {
				throw new CryptographyException(Errors.SIGN_PKCS11_INCORRECT_PIN + library, e);
			}
			if (causes.contains("no password")) {
				throw new CryptographyException(Errors.SIGN_PKCS11_NULL_PIN + library, e);
			}
			throw new CryptographyException(Errors.SIGN_CANNOT_LOAD_PKCS11 + library, e);
		}
	}

	/**
	 * Hash de los datos con el algoritmo dado ("sha1", "sha-256", "SHA256", ...).
	 */
	public static byte[] getHash(InputStream data, String algorithm) throws CryptographyException {
		try {
			// Normalises the name, so "sha256", "SHA256" and "sha-256" all become "SHA-256", and
			// "sha1" becomes "SHA-1"; names not starting with SHA pass through upper-cased.
			MessageDigest md = MessageDigest.getInstance(algorithm.toUpperCase().replaceFirst("^SHA-?", "SHA-"));
			// The whole stream is read into memory before hashing.
			return md.digest(Utils.getBytes(data));
		} catch (IOException e) {
			throw new CryptographyException(Errors.SIGN_HASH_ERROR, e);
		} catch (Exception e) {
			throw new CryptographyException(Errors.SIGN_UNKNOWN_ALG + algorithm, e);
		}
	}

	/**
	 * Datos del certificado, una línea "nombre:valor" por dato.
	 */
	public static List<String> getCertificateInfo(X509Certificate cert) throws CryptographyException {
		List<String> result = new ArrayList<>();
		result.add("subject:" + cert.getSubjectX500Principal().getName());
		result.add("issuer:" + cert.getIssuerX500Principal().getName());
		// The serial number is written in hexadecimal, without a prefix.
		result.add("serialNumber:" + cert.getSerialNumber().toString(16));
		result.add("notBefore:" + cert.getNotBefore().toInstant());
		result.add("notAfter:" + cert.getNotAfter().toInstant());
		result.add("sigAlgName:" + cert.getSigAlgName());
		boolean[] usage = cert.getKeyUsage();
		if (usage != null) {
			List<String> usages = new ArrayList<>();
			// Bit i maps to the i-th KeyUsage name; bits past the nine known names are dropped,
			// and an all-false array still yields an empty "keyUsage:" line.
			for (int i = 0; i < usage.length && i < KEY_USAGES.length; i++) {
				if (usage[i]) {
					usages.add(KEY_USAGES[i]);
				}
			}
			result.add("keyUsage:" + String.join(",", usages));
		}
		try {
			if (cert.getExtendedKeyUsage() != null) {
				// Extended key usages are listed as dotted OID strings, comma-separated.
				result.add("extendedKeyUsage:" + String.join(",", cert.getExtendedKeyUsage()));
			}
		} catch (CertificateParsingException e) {
			throw new CryptographyException(Errors.SIGN_ACCESSING_CERT_FIELDS, e);
		}
		return result;
	}
}
