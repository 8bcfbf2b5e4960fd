/*
 * Exposes the dialog "height" attribute of DialogMode as a string property with an empty default,
 * read and written through getDialogHeight and setDialogHeight.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class DialogHeightComponentProperty extends StringComponentProperty {

    public DialogHeightComponentProperty() {
        super("height", "", DialogMode.class);
    }

    @Override
    public String getGetterName() {
        return "getDialogHeight";
    }

    @Override
    public String getSetterName() {
        return "setDialogHeight";
    }

    @Override
    public int getPositionIndex() {
        // The index is 20, against 10 for the dialog width property, which keeps the two in a
        // fixed relative order.
        return 20;
    }
}
