/*
 * Generate-UI-component button handler: once the Gradle project properties are loaded, it fetches
 * a ComponentGenerationPage bean from the app and opens it in the owner's page container.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.uicomponent.ComponentGenerationPage;
import com.vaadin.ui.Button;

public class GenerateUiComponentListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    public GenerateUiComponentListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // While properties are not loaded the click ends here, before any page bean is requested.
        if (!owner.projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }
        ComponentGenerationPage page = owner.app.getBean(ComponentGenerationPage.class);

        owner.pageContainer.openPage(page);
    }
}
