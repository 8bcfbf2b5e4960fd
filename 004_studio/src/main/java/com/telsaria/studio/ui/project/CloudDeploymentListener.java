/*
 * Opens the cloud deployment design page, taken as a bean from the app, in the owner's page
 * container.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.vaadin.ui.Button;

class CloudDeploymentListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    CloudDeploymentListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The click stops here when the Gradle project properties are not loaded yet, and no page
        // bean is requested. The true flag is passed through unchanged.
        if (!owner.projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }
        owner.pageContainer.openPage(owner.app.getBean(DeploymentDesignPage.class));
    }
}
