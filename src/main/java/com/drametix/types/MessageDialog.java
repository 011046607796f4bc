package com.drametix.types;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialogos de mensajes
 * 
 *
 */
public class MessageDialog extends JOptionPane {

	private static final long serialVersionUID = 3112922633036625059L;
	/**
	 * The order matters. Index 0 is the default button and the only answer preguntar treats as
	 * true.
	 */
	protected static final Object[] OPTION_DIALOG_OPTS = { "Cerrar", "Cancelar" };

    /**
     * @param requestor
     * @param texto
     * @return true if the user chose the first option ("Cerrar")
     */
    public static boolean preguntar(Component requestor, String texto) {
		int cierre = showOptionDialog(requestor, texto, "Advertencia", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, MessageDialog.OPTION_DIALOG_OPTS, MessageDialog.OPTION_DIALOG_OPTS[0]);
		// Closing the dialog without choosing returns CLOSED_OPTION (-1), so it counts the same as
		// "Cancelar".
		return cierre==0;
	}
    
    /**
     * @param texto
     * @return true if the user chose the first option ("Cerrar")
     */
    public static boolean preguntar(String texto) {
		int cierre = showOptionDialog(null, texto, "Advertencia", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, MessageDialog.OPTION_DIALOG_OPTS, MessageDialog.OPTION_DIALOG_OPTS[0]);
		return cierre==0;
	}

	/**
     * @param texto
     */
    public static void avisar(String texto) {
        showMessageDialog(null, texto, "Aviso", JOptionPane.WARNING_MESSAGE);
    }

	/**
     * @param texto
     */
    public static void notificar(String texto) {
    	showMessageDialog(null, texto, "Error", JOptionPane.ERROR_MESSAGE);
	}
    

}
