/*
 * Exposes a component's icon as a localizable string property for HasIcon components, read and
 * written through the getIconString and setIconString accessors named here.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;

public class IconComponentProperty extends LocalizableStringComponentProperty {

    public IconComponentProperty() {
        super("icon", null, GuiComponent.HasIcon.class);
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
