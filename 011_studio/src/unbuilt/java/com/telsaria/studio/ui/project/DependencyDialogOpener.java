/*
 * Action button that opens the owner layout's add-dependency dialog on each click, handing its
 * context string to ActionButton unchanged.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionButton;
import com.vaadin.ui.Button;

class DependencyDialogOpener extends ActionButton {
    final OtherComponentsLayout owner;

    DependencyDialogOpener(OtherComponentsLayout otherComponentsLayout, App app, String context) {
        super(app, context);
        this.owner = otherComponentsLayout;
    }

    @Override
    public void handleClick(Button.ClickEvent event) {
        owner.showAddDialog();
    }

}
