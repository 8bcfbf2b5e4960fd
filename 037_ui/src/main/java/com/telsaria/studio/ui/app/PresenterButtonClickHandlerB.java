/*
 * Button listener that calls restart on the tools panel for every click; the click event itself is
 * never examined.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class PresenterButtonClickHandlerB implements Button.ClickListener {

    final ToolsPanel presenter;

    PresenterButtonClickHandlerB(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        presenter.restart();
    }
}
