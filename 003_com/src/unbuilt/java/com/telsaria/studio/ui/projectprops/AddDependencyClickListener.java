/*
 * After the base class has handled the button click, asks the owning OtherComponentsLayout to open
 * its add dialog.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;

class AddDependencyClickListener extends PlatformVersionClickListener {
    final OtherComponentsLayout owner;

    AddDependencyClickListener(OtherComponentsLayout owner, App app, String webUrl) {
        super(app, webUrl);
        this.owner = owner;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        owner.openAddDialog();
    }
}
