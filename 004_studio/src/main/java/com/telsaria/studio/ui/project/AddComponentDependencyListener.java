/*
 * Click listener whose only own step is to ask its owning layout to show the download descriptor
 * dialog; the app and the presentation action string are handed to the base class, which calls
 * afterCheckButtonClick.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.telsaria.studio.ui.pm.ComponentBaseProjectsLayout;
import com.vaadin.ui.Button;

/**
 * Button action that opens the owner's dependency dialog, once the platform version allows it.
 */
public class AddComponentDependencyListener extends PlatformVersionClickListener {
    final ComponentBaseProjectsLayout owner;

    public AddComponentDependencyListener(ComponentBaseProjectsLayout owner, App app, String presentationAction) {
        super(app, presentationAction);
        this.owner = owner;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        // The click event is not read; what the dialog offers is left entirely to the owner.
        owner.showDownloadDescriptorDialog();
    }
}
