/*
 * Button listener that calls closeProject on the ToolsPanel given at construction for every click;
 * the event is not read.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class CloseProjectClickListener implements Button.ClickListener {
    final ToolsPanel presenter;

    CloseProjectClickListener(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent e) {
        presenter.closeProject();
    }
}
