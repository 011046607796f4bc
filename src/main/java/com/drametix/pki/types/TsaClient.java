/*
 * Requests an RFC 3161 timestamp token for a SHA-256 hash over HTTP, with retries. The constructor
 * reads the retry count and the pause from Config. getTimeStampToken builds one request and passes
 * it to requestToken on each attempt. requestToken POSTs the request, parses the reply and checks
 * it against that same request before returning the encoded token. Every failure surfaces as
 * CryptographyException, and the last one is thrown once all attempts are spent.
 */
package com.drametix.pki.types;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.types.Config;
import com.drametix.types.Errors;
import com.drametix.utils.Logger;
import com.drametix.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Cliente RFC 3161: pide el sello de tiempo de un hash SHA-256 a la TSA.
 */
public class TsaClient {

	private static final Logger LOG = Logger.getLogger(TsaClient.class);
	/** ms de espera de la conexión y de la respuesta de la TSA */
	private static final int TIMEOUT = 15000;

	private final String url;
	/**
	 * Defaults used when Config cannot be read: no retries, and one second between attempts.
	 */
	private int retries = 0;
	private int retriesSleep = 1000;

	public TsaClient(String url) {
		this.url = url;
		try {
			retries = Config.getInstance().getTsaRetries();
			retriesSleep = Config.getInstance().getTsaRetriesSleep();
		} catch (RuntimeException e) {
			LOG.debug("no config, TSA without retries");
		}
	}

	/**
	 * @param sha256Imprint hash SHA-256 a sellar
	 * @return el TimeStampToken codificado
	 */
	public byte[] getTimeStampToken(byte[] sha256Imprint) throws CryptographyException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		// The random 64-bit nonce is non-negative. The request is built once, so every retry sends
		// the same nonce, and the reply is validated against it.
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, sha256Imprint,
				new BigInteger(64, new SecureRandom()));
		CryptographyException last = null;
		// Runs retries + 1 attempts: with retries = 2, attempts 0, 1 and 2 run, with a pause
		// before the second and the third.
		for (int attempt = 0; attempt <= retries; attempt++) {
			if (attempt > 0) {
				// Only reached after a failed attempt, so last is already set.
				LOG.warn(String.format("TSA retry %d/%d: %s", attempt, retries, last.getMessage()));
				try {
					Thread.sleep(retriesSleep);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops retrying; the previous failure is then
					// thrown.
					Thread.currentThread().interrupt();
					break;
				}
			}
			try {
				return requestToken(request);
			} catch (CryptographyException e) {
				last = e;
			}
		}
		throw last;
	}

	private byte[] requestToken(TimeStampRequest request) throws CryptographyException {
		byte[] responseData;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream os = con.getOutputStream()) {
				os.write(request.getEncoded());
			}
			try (InputStream is = con.getInputStream()) {
				responseData = Utils.getBytes(is);
			}
		} catch (IOException e) {
			throw new CryptographyException(Errors.TST_SENDING_REQ + url, e);
		}
		try {
			TimeStampResponse response = new TimeStampResponse(responseData);
			// A reply without a token carries a failure status, which is reported with its code
			// and text.
			if (response.getTimeStampToken() == null) {
				throw new CryptographyException(Errors.SIGN_INCORRECT_FAILSTATUS + response.getStatus()
						+ ": " + response.getStatusString());
			}
			// Throws TSPException when the reply does not match the request, for example a
			// different imprint or nonce.
			response.validate(request);
			return response.getTimeStampToken().getEncoded();
		} catch (TSPException e) {
			throw new CryptographyException(Errors.TST_RESP_INCORRECT + e.getMessage(), e);
		} catch (IOException e) {
			throw new CryptographyException(Errors.TST_READING_REPONSE + url, e);
		}
	}
}
