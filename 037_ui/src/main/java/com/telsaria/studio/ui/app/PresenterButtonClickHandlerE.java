/*
 * Button listener that calls stopProject on the tools panel for every click, without examining the
 * click event.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class PresenterButtonClickHandlerE implements Button.ClickListener {

    final ToolsPanel presenter;

    PresenterButtonClickHandlerE(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        presenter.stopProject();
    }
}
