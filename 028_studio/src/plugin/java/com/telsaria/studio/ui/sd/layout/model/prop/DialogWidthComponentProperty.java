/*
 * Exposes the dialog "width" attribute of DialogMode as a string property with an empty default,
 * read and written through getDialogWidth and setDialogWidth.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class DialogWidthComponentProperty extends StringComponentProperty {

    public DialogWidthComponentProperty() {
        super("width", "", DialogMode.class);
    }

    @Override
    public String getGetterName() {
        return "getDialogWidth";
    }

    @Override
    public String getSetterName() {
        return "setDialogWidth";
    }

    @Override
    public int getPositionIndex() {
        // The index is 10, against 20 for the dialog height property, which keeps the two in a
        // fixed relative order.
        return 10;
    }
}
