/*
 * Opens a modal environment-name window built from the browser's app and credentials, and attaches
 * a close listener, so the creation request is made only after that window closes.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CreateEnvironmentClickListener implements ClickListener {
    final JelasticEnvironmentsBrowser browser;

    CreateEnvironmentClickListener(JelasticEnvironmentsBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        JelasticEnvironmentSelectWindow window =
                new JelasticEnvironmentSelectWindow(browser.app, browser.credentials);
        window.addCloseListener(new CreateEnvironmentCloseListener(this));
        window.setModal(true);

        browser.app.addWindow(window);
    }
}
