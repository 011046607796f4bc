package com.drametix.edit.api;

import java.io.File;

/**
 * Operaciones del editor sobre un documento.
 * Su respectiva implementación debe hacer uso del {@link NativeEditorParent} 
 * que se recibe para controlar eventos producto de operaciones del usuario.
 */
public abstract class NativeEditorApi {
    
    protected NativeEditorParent appParent;
    protected File document;
    
    protected NativeEditorApi(NativeEditorParent parent, File document) {
        this.appParent = parent;
        this.document = document;
    }
    
    public abstract String openDocument();
    
    public abstract String saveDocument();
    
    /**
     * Returns a success flag, unlike the other operations, which return a String.
     */
    public abstract boolean saveAsPdf();
    
    /**
     * Relative files resolve against the working directory; a null document makes this throw
     * NullPointerException.
     */
    public String getDocumentPath() {
        return this.document.getAbsolutePath();
    }
    
    public abstract String closeDocument();
    
    public abstract String saveAndCloseDocument();
    
    public abstract boolean isEditorResponsive();
    
}
