package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * Forwards a button click to presenter.openProject; the event is ignored.
 */
class OpenProjectClickListener implements Button.ClickListener {
    final ToolsPanel presenter;

    OpenProjectClickListener(ToolsPanel p) {
        this.presenter = p;
    }

    @Override
    public void buttonClick(Button.ClickEvent e) {
        this.presenter.openProject();
    }
}
