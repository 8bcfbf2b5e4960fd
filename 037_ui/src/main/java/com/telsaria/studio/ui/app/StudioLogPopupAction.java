/*
 * Action behind the studio log link in the console's messages popup. It keeps the popup button and
 * the caption given at construction and hands both to ConsolePanel.actionForLogFiles when the link
 * is clicked.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;

class StudioLogPopupAction implements Runnable {
    final PopupButton popup;
    final String caption;
    final ConsolePanel console;

    StudioLogPopupAction(final ConsolePanel console, final PopupButton popup, final String caption) {
        this.console = console;
        this.popup = popup;
        this.caption = caption;
    }

    @Override
    public void run() {
        this.console.actionForLogFiles(this.popup, this.caption);
    }
}
