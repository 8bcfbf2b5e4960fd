package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;

/**
 * The localizable "caption" of a component. The accessors are getComponentCaption and
 * setComponentCaption of GuiComponent.HasCaption, named apart from Component's own getCaption.
 */
public class CaptionComponentProperty extends LocalizableStringComponentProperty {

    public static final String CAPTION = "caption";

    public CaptionComponentProperty() {
        super(CAPTION, null, GuiComponent.HasCaption.class);
    }

    @Override
    public String getSetterName() {
        return prefixName("setComponent", getProperty());
    }

    @Override
    public String getGetterName() {
        return prefixName("getComponent", getProperty());
    }
}
