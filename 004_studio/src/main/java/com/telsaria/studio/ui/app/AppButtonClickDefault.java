package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * Button listener that calls restart on the owner; the click event is ignored.
 */
class AppButtonClickDefault implements Button.ClickListener {
    final ToolsPanel owner;

    AppButtonClickDefault(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        owner.restart();
    }
}
