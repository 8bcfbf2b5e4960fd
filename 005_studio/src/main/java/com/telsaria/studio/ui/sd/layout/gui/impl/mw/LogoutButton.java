/*
 * A borderless button with the sign-out icon and its own style name; the icon is set on Vaadin
 * directly, not through setIconString.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

@VaadinComponent(Button.class)
@DisplayName("logoutButton")
public class LogoutButton extends BaseMainButton {

    public LogoutButton() {
        setIcon(FontAwesome.SIGN_OUT);
        addStyleName("borderless");
        addStyleName("cuba-logout-button");
    }
}
