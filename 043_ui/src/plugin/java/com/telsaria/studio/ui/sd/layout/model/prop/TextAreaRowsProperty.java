/*
 * Integer "rows" property for AbstractTextArea with default 5, whose getter and setter names are
 * overridden to getComponentRows and setComponentRows.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTextArea;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;

public class TextAreaRowsProperty extends IntegerComponentProperty {

    public TextAreaRowsProperty() {
        super("rows", 5, AbstractTextArea.class);
    }

    @Override
    public String getGetterName() {
        return "getComponentRows";
    }

    @Override
    public String getSetterName() {
        return "setComponentRows";
    }
}
