package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.DynamicPluginGenerationPage;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

/**
 * DynamicPluginGenerationPage is opened as a navigator page, not as a window, and only when project
 * properties are ready.
 */
public class GenerateDynamicPluginListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    public GenerateDynamicPluginListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!owner.projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }
        DynamicPluginGenerationPage dialog = owner.app.getBean(DynamicPluginGenerationPage.class);
        owner.pageContainer.openPage(dialog);
    }
}
