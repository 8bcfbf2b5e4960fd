/*
 * Adds to BaseMainButton a fixed sign-out icon and two style names set at construction, plus an
 * icon string kept for HasIcon.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

@VaadinComponent(Button.class)
@DisplayName("logoutButton")
public class LogoutButton extends BaseMainButton implements HasDescription, HasIcon {

    /**
     * Stored only: setIconString never calls setIcon, so the FontAwesome icon from the constructor
     * stays shown whatever string is set.
     */
    private String icon;

    public LogoutButton() {
        setIcon(FontAwesome.SIGN_OUT);
        addStyleName("borderless");
        addStyleName("cuba-logout-button");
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
