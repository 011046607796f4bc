/*
 * Returns the console PIN handler when the JVM has a console, and the Swing dialog handler
 * otherwise.
 */
package com.drametix.pki.utils;

import javax.security.auth.callback.CallbackHandler;

public final class PinDialogFactory {

	private PinDialogFactory(){
		
	}
	
	public static CallbackHandler getInstance() {
		return System.console() != null ? new ConsolePinDialog() : new GraphicPinDialog();
	}
	
}
