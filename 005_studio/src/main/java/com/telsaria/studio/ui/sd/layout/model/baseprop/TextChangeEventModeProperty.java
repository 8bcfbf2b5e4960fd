package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;

public class TextChangeEventModeProperty extends SelectComponentProperty {

    public TextChangeEventModeProperty() {
        // Default LAZY, null selection allowed, strict options. Only these TextArea and TextField
        // classes accept it.
        super("textChangeEventMode",
              "LAZY",
              new String[] {"LAZY", "TIMEOUT", "EAGER"},
              TextArea.class, TextField.class);
    }

    /** Uses the componentTextChangeEventMode accessor instead of the property name. */
    @Override
    public String getGetterName() {
        // The XML attribute is still named textChangeEventMode. Only the accessors differ.
        return prefixName("get", "componentTextChangeEventMode");
    }
    
    /** Uses the componentTextChangeEventMode accessor instead of the property name. */
    @Override
    public String getSetterName() {
        return prefixName("set", "componentTextChangeEventMode");
    }
}
