/*
 * Action button that opens the deployment design page through the owner's screen navigator, but
 * only after the owner's permission check, called with true, passes. When the check fails, the
 * click does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionButton;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.vaadin.ui.Button;

class ValidatedOpenAction extends ActionButton {
    final ProjectNavigatorContent owner;

    ValidatedOpenAction(
        ProjectNavigatorContent owner,
        App app, String caption
    ) {
        super(app, caption);
        this.owner = owner;
    }

    @Override
    public void onClick(Button.ClickEvent event) {
        if (owner.permissions.check(true)) {
            owner.screenNavigator.open(
                    owner.app.getBean(DeploymentDesignPage.class)
            );
        }
    }
}
