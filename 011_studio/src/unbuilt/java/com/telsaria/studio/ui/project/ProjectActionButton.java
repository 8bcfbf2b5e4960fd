/*
 * Action button for the project navigator, built from the app and a locale string, whose click
 * asks the navigator to confirm and generate a UI component.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionButton;
import com.vaadin.ui.Button;

class ProjectActionButton extends ActionButton {
    final ProjectNavigatorContent window;

    ProjectActionButton(ProjectNavigatorContent window, App app, String locale) {
        super(app, locale);
        this.window = window;
    }

    @Override
    public void onClick(Button.ClickEvent event) {
        window.confirmAndGenerateUiComponent();
    }
}
