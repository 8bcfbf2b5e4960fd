/*
 * Main-window element with the display name logoutButton, drawn as a Vaadin Label with fixed text.
 * It implements the HasDescription and HasIcon interfaces, and the icon is a plain string that is
 * stored and returned unchanged.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("logoutButton")
public class LogoutButton extends BaseMainLabel implements GuiComponent.HasDescription, GuiComponent.HasIcon {
    private String icon;

    public LogoutButton() {
        super();
        setValue("Logout button");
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
