/*
 * Handles a callback request by taking the first PasswordCallback and filling it with a PIN typed
 * into a modal Swing option dialog. The dialog's label is the callback's prompt, or "PIN: " when
 * the prompt is null. Only the OK choice sets the password. Cancelar, or closing the window,
 * leaves the callback unset, and callbacks of other types are skipped without error.
 */
package com.drametix.pki.utils;

import com.drametix.utils.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class GraphicPinDialog implements CallbackHandler {
	
	private static final Logger LOG = Logger.getLogger(GraphicPinDialog.class);
	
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
			JPanel panel = new JPanel();
			JLabel label = new JLabel(passCallback.getPrompt() != null ? passCallback.getPrompt() : "PIN: ");
			JPasswordField pass = new JPasswordField(10);
			panel.add(label);
			panel.add(pass);
			String[] options = new String[] { "OK", "Cancelar" };

			// This hidden JDialog, set always-on-top, is the owner of the option dialog and is
			// disposed as soon as showOptionDialog returns.
			JDialog dialog = new JDialog();
			dialog.setAlwaysOnTop(true);
			int option = JOptionPane.showOptionDialog(dialog, panel, "Password",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, options, options[0]);
			dialog.dispose();

			// showOptionDialog returns an index into options, so 0 is OK, 1 is Cancelar and -1
			// (CLOSED_OPTION) means the window was closed.
			if (option == 0) { // pressing OK button
				LOG.debug("PIN: ***");
				passCallback.setPassword(pass.getPassword());
			}
        }
    }

}
