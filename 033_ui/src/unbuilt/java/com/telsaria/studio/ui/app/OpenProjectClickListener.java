/*
 * Button listener that calls openProject on the MainPresenter passed in for every click, ignoring
 * the event.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class OpenProjectClickListener implements Button.ClickListener {
    final MainPresenter presenter;

    OpenProjectClickListener(MainPresenter p) {
        this.presenter = p;
    }

    @Override
    public void buttonClick(Button.ClickEvent e) {
        this.presenter.openProject();
    }
}
