/*
 * Exposes the boolean togglePopupVisibilityOnClick layout property, with default true, for
 * PopupButton components.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class PopupButtonTogglePopupVisibilityOnClickProperty extends BooleanComponentProperty {
    public PopupButtonTogglePopupVisibilityOnClickProperty() {
        super("togglePopupVisibilityOnClick", true, PopupButton.class);
    }

    /**
     * Returns fixed accessor names that differ from the attribute name
     * togglePopupVisibilityOnClick.
     */
    public String getGetterName() {
        return "isButtonClickTogglesPopupVisibility";
    }

    public String getSetterName() {
        return "setButtonClickTogglesPopupVisibility";
    }
}
