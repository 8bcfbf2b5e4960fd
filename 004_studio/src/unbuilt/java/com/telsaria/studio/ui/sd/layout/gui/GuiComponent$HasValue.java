/*
 * Extends the editable contract with untyped get and set of a value, where the caller chooses the
 * getter's type.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface GuiComponent$HasValue extends GuiComponent$Editable {
    <T> T getValue();

    void setValue(Object value);
}
