/*
 * Boolean property closePopupOnOutsideClick, true by default, offered for PopupButton components.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class ClosePopupOnOutsideClickProperty extends BooleanComponentProperty {
    public ClosePopupOnOutsideClickProperty() {
        super("closePopupOnOutsideClick", true, PopupButton.class);
    }

    /**
     * Hides the property for RelatedEntities and its subclasses even where the base check accepts
     * them.
     */
    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !RelatedEntities.class.isAssignableFrom(componentClass);
    }

}
