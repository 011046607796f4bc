/*
 * Static helpers over JOptionPane that show warning and error dialogs and keep the editor's
 * user-facing message texts. The preguntar methods show a two-button Cerrar/Cancelar warning and
 * report whether the first button was picked, while avisar and notificar show a single message
 * with no answer. The message texts are static fields shared by every caller; only the start and
 * end warnings have setters.
 */
package com.drametix.edit.types;

import java.awt.Component;

import javax.swing.JOptionPane;

public class MessageDialog extends JOptionPane{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * endWarningMessage and errorMessage copy the start text once when the class loads, so a later
     * setStartWarningMessage does not change them.
     */
    private static String questionSaveChanges = "Si continúa va a perder su trabajo.\n¿Desea cerrar de todos modos?";
    private static String startWarningMessage = "Hubo un problema en el servidor, por favor reintente la operación.";
    private static String endWarningMessage = startWarningMessage;
    private static String errorMessage = startWarningMessage;
    
    /**
     * Index 0 is both the first button and the default choice.
     */
    public static final Object[] OPTION_DIALOG_OPTS = new Object[] {"Cerrar", "Cancelar"};
    
    public static boolean preguntar(Component parent, String msg) {
        // showOptionDialog returns the index of the chosen button, so OK_OPTION (0) means Cerrar;
        // Cancelar gives 1 and closing the window gives CLOSED_OPTION (-1), both read as false.
        return JOptionPane.showOptionDialog(
                parent, msg, "Advertencia", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, OPTION_DIALOG_OPTS, OPTION_DIALOG_OPTS[0])
                == JOptionPane.OK_OPTION;
    }
    
    /**
     * Same dialog without a parent component, so Swing places it over a default frame.
     */
    public static boolean preguntar(String msg) {
        return JOptionPane.showOptionDialog(
                null, msg, "Advertencia", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, OPTION_DIALOG_OPTS, OPTION_DIALOG_OPTS[0]) 
                == JOptionPane.OK_OPTION;
    }
    
    public static void avisar(String msg) {
        // Shows a warning with a single OK button and blocks until it is dismissed.
        JOptionPane.showMessageDialog(null, msg, "Aviso", JOptionPane.WARNING_MESSAGE);
    }
    
    public static void notificar(String msg) {
        // Like avisar, but titled Error and shown with the error icon.
        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * @return the questionSaveChanges
     */
    public static String getQuestionSaveChanges() {
        return questionSaveChanges;
    }

    /**
     * @return the startWarningMessage
     */
    public static String getStartWarningMessage() {
        return startWarningMessage;
    }

    /**
     * @param warningMessage the warningMessage to set
     */
    public static void setStartWarningMessage(String warningMessage) {
        // The field is static, so the new text applies to every later caller.
        MessageDialog.startWarningMessage = warningMessage;
    }

    /**
     * @return the endWarningMessage
     */
    public static String getEndWarningMessage() {
        return endWarningMessage;
    }

    /**
     * @param warningMessage the endWarningMessage to set
     */
    public static void setEndWarningMessage(String warningMessage) {
        MessageDialog.endWarningMessage = warningMessage;
    }
    
    /**
     * @return the errorMessage
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

}
