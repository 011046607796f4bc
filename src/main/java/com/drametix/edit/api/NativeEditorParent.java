package com.drametix.edit.api;

import com.drametix.edit.types.EditorConfig;

import java.awt.Component;

import javax.swing.JFrame;

/**
 * Clase base que provee a las plataformas de edición los siguientes mecanismos:
 *  - Adicionar el componente de la interfaz gráfica del editor.
 *  - Manejar los respectivos eventos del editor.
 */
public abstract class NativeEditorParent extends JFrame {

    /**
     * JFrame is Serializable, so a fixed id keeps serialized forms compatible across changes to
     * this class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Receives the editor's visual component so this frame can host it.
     */
    public abstract void addEditor(Component editor);

    public abstract String openEvent();

    public abstract String saveEvent();
    
    public abstract String autoSaveEvent();
    
    public abstract String externalSaveEvent();
    
    public abstract String closeEvent();
    
    public abstract String externalCloseEvent();

    public abstract String saveAndCloseEvent();
    
    public abstract EditorConfig getEditorConfig();

    public abstract void errorEvent(Exception e);
    
    public abstract void errorCommEvent(Exception e);

}
