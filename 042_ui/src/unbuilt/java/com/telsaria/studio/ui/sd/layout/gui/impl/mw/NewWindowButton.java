/*
 * Adds to BaseMainButton a fixed grid icon and two style names set in the constructor, plus a
 * stored icon string for HasIcon.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

@VaadinComponent(Button.class)
@DisplayName("newWindowButton")
public class NewWindowButton extends BaseMainButton implements HasDescription, HasIcon {

    /**
     * Never applied to the button; the TH_LARGE icon set at construction stays in place whatever
     * this holds.
     */
    private String icon;

    public NewWindowButton() {
        setIcon(FontAwesome.TH_LARGE);
        addStyleName("borderless");
        addStyleName("cuba-newwindow-button");
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
