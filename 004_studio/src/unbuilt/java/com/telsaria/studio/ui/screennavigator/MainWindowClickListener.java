package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.backend.screens.ControllerUtils;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractButtonAction;
import com.vaadin.ui.Button;

class MainWindowClickListener extends AbstractButtonAction {

    final ScreensNavigator owner;

    MainWindowClickListener(ScreensNavigator screensNavigator, App app, String caption) {
        super(app, caption);
        owner = screensNavigator;
    }

    @Override
    public void onClick(Button.ClickEvent clickEvent) {
        // Opens the project's screen with id "mainWindow". If none exists, a new one is created,
        // and only then is the second argument true.
        Screen mainWindow = ControllerUtils.findScreen(owner.project, "mainWindow");
        if (mainWindow == null) {
            owner.openScreenEditor(owner.screenService.createMainWindowScreen(), true);
        } else {
            owner.openScreenEditor(mainWindow, false);
        }
    }

}
