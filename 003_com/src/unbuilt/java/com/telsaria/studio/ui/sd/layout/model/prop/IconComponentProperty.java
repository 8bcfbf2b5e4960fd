/*
 * Exposes the localizable "icon" string for HasIcon components through the getIconString and
 * setIconString accessors, in place of default accessor names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;

public class IconComponentProperty extends LocalizableStringComponentProperty {

    public IconComponentProperty() {
        super("icon", null, HasIcon.class);
    }

    @Override
    public String getGetterName() {
        return "getIconString";
    }

    @Override
    public String getSetterName() {
        return "setIconString";
    }
}
