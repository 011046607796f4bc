package com.drametix.edit.types;

import com.drametix.utils.Logger;

/**
 * Modela una máquina de estados finitos del ciclo de edición de un documento.
 * Los estados de cierre son finales y ya no aceptan más eventos.
 */
public class EditState {
    
    public static final Logger LOG = Logger.getLogger(EditState.class);
    
    public enum STATE {
        VOID,               //Asignación inicial. Aún no se sabe el estado del archivo
        EDITING,            //Se ha lanzado el editor y se está editando el documento
        SAVED_EXTERNAL,     //El servidor ha forzado un salvado
        SAVED_INTERNAL,     //El usuario ha forzado un guardado
        SAVED_AUTO,         //El sistema ha forzado un guardado automático
        CLOSED_EXTERNAL_SAVED, //Hubo primero un guardado y luego el servidor forzó el cierre
        CLOSED_EXTERNAL,       //El servidor forzó un cierre
        CLOSED_SAVED,          //Hubo primero un guardado y luego el usuario forzó el cierre
        CLOSED_AFTER_SAVE,     //El usuario forzó el guardado y el cierre en un mismo paso
        CLOSED,                //El cliente cierra directamente
        ERROR_COMM,         //Ocurrio un error en la comunicación con el núcleo o servidor
        ERROR               //Ocurrio un error en la comunicación con el editor
    }
    
    public enum EVENT {
        EXTERNAL_OPEN,
        EXTERNAL_SAVE,
        EXTERNAL_CLOSE,
        INTERNAL_SAVE,
        INTERNAL_SAVE_AND_CLOSE,
        INTERNAL_AUTO_SAVE,
        INTERNAL_CLOSE,
        ERROR
    }

    /**
     * Starts in VOID. The error text is only set by error events and is not cleared when the state
     * later leaves an error state.
     */
    private STATE currState = STATE.VOID;
    private String error    = null;
    
    /**
     * Accepted from any state, including closed ones. A null e throws after the state has already
     * changed.
     */
    public STATE errorCommEvent(Exception e) {
        STATE old = this.currState;
        this.currState = STATE.ERROR_COMM; this.error = e.toString();
        LOG.debug(String.format("%s(%s) -> %s", old, error, currState));
        return this.currState;
    }
    
    public STATE errorEvent(Exception e) {
        STATE old = this.currState;
        // Only this path rewrites backslashes, e.g. "C:\docs\a.txt" becomes "C:/docs/a.txt".
        this.currState = STATE.ERROR; this.error = e.toString().replace("\\", "/");
        LOG.debug(String.format("%s(%s) -> %s", old, error, currState));
        return this.currState;
    }
    
    /**
     * Returns the resulting state; an event with no branch, such as ERROR or a repeated
     * EXTERNAL_OPEN, leaves it unchanged.
     */
    public STATE event(EVENT evt) { 
        STATE old = this.currState;
    
        // Closed states ignore every event. Error states are not final, so later events can move
        // out of them. Closing from EDITING gives CLOSED or CLOSED_EXTERNAL; from any saved or
        // error state it gives the _SAVED variant.
        if(!isFinalState() || isStartState()) {

            // From VOID only EXTERNAL_OPEN has an effect; every other event keeps VOID.
            if(STATE.VOID == this.currState){
                if(EVENT.EXTERNAL_OPEN == evt) {this.currState = STATE.EDITING;}
            }
            else if (EVENT.EXTERNAL_SAVE == evt)
                this.currState = STATE.SAVED_EXTERNAL;
    
            else if (EVENT.INTERNAL_SAVE == evt)
                this.currState = STATE.SAVED_INTERNAL;
            
            else if (EVENT.INTERNAL_SAVE_AND_CLOSE == evt)
                this.currState = STATE.CLOSED_AFTER_SAVE;
            
            else if(EVENT.INTERNAL_AUTO_SAVE == evt) 
                this.currState = STATE.SAVED_AUTO;
    
            else if (EVENT.INTERNAL_CLOSE == evt)
                this.currState = STATE.EDITING == currState ? STATE.CLOSED : STATE.CLOSED_SAVED;
            
            else if (EVENT.EXTERNAL_CLOSE == evt)
                this.currState = STATE.EDITING == currState ? STATE.CLOSED_EXTERNAL : STATE.CLOSED_EXTERNAL_SAVED;

        }
        LOG.debug(String.format("%s(%s) -> %s", old, evt, currState));
        
        return this.currState;
    }
    
    public boolean isFinalState() {
        return STATE.CLOSED == this.currState || STATE.CLOSED_AFTER_SAVE == currState || 
                STATE.CLOSED_EXTERNAL == currState || STATE.CLOSED_EXTERNAL_SAVED == currState || STATE.CLOSED_SAVED == currState;
    }

    public boolean isStartState() {
        return STATE.VOID == currState;
    }
    
    public boolean isErrorState() {
        return STATE.ERROR == this.currState || STATE.ERROR_COMM == this.currState;
    }
    
    public STATE getCurrentState() {
        return this.currState;
    }
    
    @Override
    public String toString() {
        // Only error states append the stored text, e.g. "ERROR: java.io.IOException: x".
        return isErrorState() ? this.currState.toString()+": "+error : this.currState.toString();
    }
    
}
