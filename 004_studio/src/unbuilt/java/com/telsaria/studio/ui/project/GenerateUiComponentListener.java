package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.project.uicomponent.GenerateUiComponentPage;
import com.vaadin.ui.Button;

/**
 * Opens the UI component generator once project properties are ready. The page is fetched as a
 * bean on each click.
 */
class GenerateUiComponentListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    GenerateUiComponentListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!owner.permissions.checkPropertiesReady(true)) {
            return;
        }
        GenerateUiComponentPage page = owner.app.getRequiredBean(GenerateUiComponentPage.class);

        owner.navigation.openPage(page);
    }
}
