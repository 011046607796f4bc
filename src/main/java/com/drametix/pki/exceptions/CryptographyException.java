/*
 * Checked exception that JCrypto and CryptoBuilder throw when signing, validating or keystore
 * access fails. Its four constructors mirror those of Exception.
 */
package com.drametix.pki.exceptions;

public class CryptographyException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptographyException() {
        super();
    }

    public CryptographyException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CryptographyException(String msg) {
        super(msg);
    }

    public CryptographyException(Throwable cause) {
        super(cause);
    }
}
