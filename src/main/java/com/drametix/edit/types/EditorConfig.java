/*
 * Holds two switches for the editor's save buttons, both on by default, and lets them be set from
 * string key/value pairs. The set method turns a short code into a property through
 * PROPERTY_NAMES.getFromCode and the text value into a boolean, then calls the matching setter.
 */
package com.drametix.edit.types;

public class EditorConfig {
    
    public enum PROPERTY_NAMES {
        
        SAVE_BUTTON_ENABLED("sbe"),
        SAVE_AND_CLOSE_BUTTON_ENABLED("sacbe");

        private String code;
        
        PROPERTY_NAMES(String code) { this.code = code;}
        
        public String getCode() {
            return this.code;
        }
        
        /**
         * Matches the code without regard to case, so "SBE" and "sbe" give the same constant, and
         * any other code gives null; a null code would throw from toLowerCase, which set avoids by
         * checking first.
         */
        public static PROPERTY_NAMES getFromCode(String code) {
            PROPERTY_NAMES res = null;
            
            switch(code.toLowerCase()) {
            
                case "sbe":
                    res = PROPERTY_NAMES.SAVE_BUTTON_ENABLED;
                    break;
                case "sacbe":
                    res = PROPERTY_NAMES.SAVE_AND_CLOSE_BUTTON_ENABLED;
                    break;
                default:
                    res = null;
            }
            
            return res;
        }
        
    };
    
    /**
     * Both flags start true, so a key that is never set leaves its button enabled.
     */
    private boolean saveButtonEnabled = true;
    private boolean saveAndCloseButtonEnabled = true;
    
    public boolean isSaveButtonEnabled() {
        return saveButtonEnabled;
    }
    public void setSaveButtonEnabled(boolean saveButtonEnabled) {
        this.saveButtonEnabled = saveButtonEnabled;
    }
    public boolean isSaveAndCloseButtonEnabled() {
        return saveAndCloseButtonEnabled;
    }
    public void setSaveAndCloseButtonEnabled(boolean saveAndCloseButtonEnabled) {
        this.saveAndCloseButtonEnabled = saveAndCloseButtonEnabled;
    }
    
    public void set(String key, String val) {
        // A null key or value, and an unknown code just below, leave the config unchanged instead
        // of failing.
        if(null == key || null == val) return;
        
        PROPERTY_NAMES prop = PROPERTY_NAMES.getFromCode(key);
        if(null == prop) return;
        
        // Boolean.parseBoolean accepts "true" in any case and isOne adds "1"; anything else, such
        // as "yes" or "0", gives false, so set("sacbe", "0") disables that button.
        boolean value = Boolean.parseBoolean(val) || isOne(val);
        if(PROPERTY_NAMES.SAVE_AND_CLOSE_BUTTON_ENABLED == prop)
            setSaveAndCloseButtonEnabled(value);
        
        else if(PROPERTY_NAMES.SAVE_BUTTON_ENABLED == prop)
            setSaveButtonEnabled(value);
        
    }
    
    // Valores no numéricos (p. ej. "false") se interpretan como falso
    private static boolean isOne(String val) {
        // Integer.parseInt also accepts "+1" or "01", which count as one.
        try {
            return Integer.parseInt(val) == 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
}
