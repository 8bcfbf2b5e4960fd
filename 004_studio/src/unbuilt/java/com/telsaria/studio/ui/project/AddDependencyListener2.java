package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractButtonAction;
import com.vaadin.ui.Button;

/**
 * Button action that opens the owner's dependency selection dialog.
 */
class AddDependencyListener2 extends AbstractButtonAction {
    final DependenciesLayout owner;

    AddDependencyListener2(DependenciesLayout owner, App app, String presentationAction) {
        super(app, presentationAction);
        this.owner = owner;
    }

    @Override
    public void performAction(Button.ClickEvent event) {
        owner.openDependencyDialog();
    }
}
