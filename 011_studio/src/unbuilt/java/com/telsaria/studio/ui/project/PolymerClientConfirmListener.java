/*
 * Action button whose click asks the owning navigator to create an update window. It passes the
 * names "polymer client" and "polymerClient", a localized confirmation message and the button
 * given at construction.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionButton;
import com.vaadin.ui.Button;

class PolymerClientConfirmListener extends ActionButton {
    final Button button;
    final ProjectNavigatorContent owner;

    PolymerClientConfirmListener(ProjectNavigatorContent owner,
                                 App app, String caption, Button button) {
        super(app, caption);
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onClick(Button.ClickEvent event) {
        owner.createUpdateWindow("polymer client", "polymerClient",
                owner.messages.getMessage("ProjectNavigatorContent.polymerModuleConfirmation."),
                button);
    }
}
