/*
 * Once the inherited platform-version check has run, opens the project's screen with id
 * "loginWindow" in the screen editor. When the project has none, it first creates an extended
 * login window through the screen service.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;

class LoginWindowClickListener extends PlatformVersionClickListener {

    final ScreensNavigator owner;

    LoginWindowClickListener(ScreensNavigator screensNavigator, App app, String caption) {
        super(app, caption);
        owner = screensNavigator;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent clickEvent) {
        Screen loginWindow = owner.project.getScreen("loginWindow");
        if (loginWindow == null) {
            // The second argument is true only here, for a screen that was just created rather
            // than taken from the project.
            owner.openScreenEditor(owner.screenService.createExtLoginWindow(), true);
        } else {
            owner.openScreenEditor(loginWindow, false);
        }
    }

}
