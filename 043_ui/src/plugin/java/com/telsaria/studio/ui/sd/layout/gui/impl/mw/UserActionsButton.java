/*
 * User actions button: BaseMainButton with the same sign out icon and style names as LogoutButton,
 * reporting its own runtime class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

@VaadinComponent(Button.class)
@DisplayName("userActionsButton")
public class UserActionsButton extends BaseMainButton {

    public UserActionsButton() {
        setIcon(FontAwesome.SIGN_OUT);
        addStyleName("borderless");
        // Same style names as LogoutButton, so the two buttons look the same.
        addStyleName("cuba-logout-button");
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.UserActionsButton";
    }
}
