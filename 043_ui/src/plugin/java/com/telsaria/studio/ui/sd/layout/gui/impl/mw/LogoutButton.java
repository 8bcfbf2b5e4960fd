/*
 * Main window logout button: BaseMainButton with a sign out icon and two style names set when it
 * is built, plus the runtime class name it reports.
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
        // Style names are added on top of the Button's defaults rather than replacing them.
        addStyleName("borderless");
        addStyleName("cuba-logout-button");
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.LogoutButton";
    }
}
