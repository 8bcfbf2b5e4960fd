package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

/**
 * Opens the deployment design page from the app's beans.
 */
public class DeployActionHandler extends PlatformVersionClickListener {

    final ProjectNavigatorContent editor;

    public DeployActionHandler(ProjectNavigatorContent editor, App app, String caption) {
        super(app, caption);
        this.editor = editor;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        // When the Gradle project properties are not loaded, the click is ignored and no page is opened or created.
        if (!editor.projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }
        DeploymentDesignPage wizardPage = editor.app.getBean(DeploymentDesignPage.class);
        editor.pageContainer.openPage(wizardPage);
    }
}
