/*
 * Binds a text area's column count, named "cols" with default 0, and gives the accessor names
 * explicitly as getColumns and setColumns.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;

public class TextAreaColumnsComponentProperty extends IntegerComponentProperty {
    public TextAreaColumnsComponentProperty() {
        super("cols", 0, TextArea.class);
    }

    @Override
    public String getGetterName() {
        return "getColumns";
    }

    @Override
    public String getSetterName() {
        return "setColumns";
    }
}
