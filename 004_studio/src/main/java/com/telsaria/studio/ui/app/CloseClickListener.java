/*
 * Closes the message window it was built for when that window's OK button, or Enter, triggers a
 * click.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CloseClickListener implements ClickListener {
    final MessageWindow window;

    CloseClickListener(MessageWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        this.window.close();
    }
}
