/*
 * Button listener that calls closeProject on the owning ToolsPanel for every click; the click
 * event itself is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class AppButtonClickAction implements Button.ClickListener {
    final ToolsPanel owner;

    AppButtonClickAction(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        owner.closeProject();
    }
}
