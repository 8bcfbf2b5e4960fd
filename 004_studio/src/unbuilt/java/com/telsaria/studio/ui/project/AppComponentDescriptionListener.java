package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractButtonAction;
import com.vaadin.ui.Button;

/**
 * Opens the app component descriptor page. Clicks arrive through AbstractButtonAction's onClick,
 * not buttonClick.
 */
class AppComponentDescriptionListener extends AbstractButtonAction {

    final ProjectNavigatorContent owner;

    AppComponentDescriptionListener(ProjectNavigatorContent owner, App app, String requiredVersion) {
        super(app, requiredVersion);
        this.owner = owner;
    }

    @Override
    public void onClick(Button.ClickEvent event) {
        owner.openProjectSettings();
    }
}
