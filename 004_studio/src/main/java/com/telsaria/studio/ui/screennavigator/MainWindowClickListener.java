/*
 * Once the inherited platform-version check has run, opens the project's screen with id
 * "mainWindow" in the screen editor. When the project has none, it first creates an extended main
 * window through the screen service.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;

class MainWindowClickListener extends PlatformVersionClickListener {

    final ScreensNavigator owner;

    MainWindowClickListener(ScreensNavigator screensNavigator, App app, String caption) {
        super(app, caption);
        owner = screensNavigator;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent clickEvent) {
        Screen mainWindow = owner.project.getScreen("mainWindow");
        if (mainWindow == null) {
            // The second argument is true only here, for a screen that was just created rather
            // than taken from the project.
            owner.openScreenEditor(owner.screenService.createExtMainWindow(), true);
        } else {
            owner.openScreenEditor(mainWindow, false);
        }
    }

}
