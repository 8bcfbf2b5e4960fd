/*
 * Button listener whose afterCheckButtonClick hook asks the owning layout to show its
 * download-descriptor dialog, while the app and version go unchanged to the
 * PlatformVersionClickListener superclass.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.telsaria.studio.ui.pm.ComponentBaseProjectsLayout;
import com.vaadin.ui.Button;

/**
 * Opens the owner's add dialog; the version is passed to PlatformVersionClickListener.
 */
class AddDependencyClickHandler extends PlatformVersionClickListener {

    /**
     * Layout whose dialog is opened on click; it is set once in the constructor.
     */
    final ComponentBaseProjectsLayout owner;

    AddDependencyClickHandler(ComponentBaseProjectsLayout owner, App app, String version) {
        super(app, version);
        this.owner = owner;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        owner.showDownloadDescriptorDialog();
    }
}
