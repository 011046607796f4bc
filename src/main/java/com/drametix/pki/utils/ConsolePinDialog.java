/*
 * Handles a callback request by taking the first PasswordCallback and filling it with a PIN typed
 * at the console, with echo off. Other callback types are skipped without error, and nothing is
 * set when none is a PasswordCallback.
 */
package com.drametix.pki.utils;

import com.drametix.utils.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class ConsolePinDialog implements CallbackHandler {
	
	private static final Logger LOG = Logger.getLogger(ConsolePinDialog.class);
	
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		LOG.debug("getting PIN ...");

		PasswordCallback passCallback = null;
        for (Callback cb : callbacks) {
            if (cb instanceof PasswordCallback) {
				LOG.debug("passwordCallback retrieved");
                passCallback = (PasswordCallback) cb;
				break;
            }
        }

		if (passCallback != null) {
			System.out.println("Ingrese su PIN:");
			// readPassword returns a char array, so the PIN goes straight into the callback and is
			// never held in a String.
			passCallback.setPassword(System.console().readPassword("Ingrese us PIN: "));
        }
	}
	
}
