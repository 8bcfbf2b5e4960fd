package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.VersionedClickListener;
import com.vaadin.ui.Button;

/**
 * Opens the owner's add dialog; the version is passed to VersionedClickListener.
 */
class AddDependencyClickHandler extends VersionedClickListener {

    final DependencyListLayout owner;

    AddDependencyClickHandler(DependencyListLayout owner, App app, String version) {
        super(app, version);
        this.owner = owner;
    }

    @Override
    public void onClick(Button.ClickEvent event) {
        owner.openAddDialog();
    }
}
