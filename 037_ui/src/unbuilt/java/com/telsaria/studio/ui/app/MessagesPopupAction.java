package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;

/**
 * Action behind the messages link. It switches the console back to its in-memory buffer: it
 * selects the file selector in the service as showLog does, hides the popup, restores the caption
 * and forces a redraw of the model. The auto-refresh checkbox is hidden because it applies only to
 * file logs.
 */
class MessagesPopupAction implements Runnable {
    final PopupButton popup;
    final String caption;
    final ConsolePanel console;

    MessagesPopupAction(final ConsolePanel console, final PopupButton popup, final String caption) {
        this.console = console;
        this.popup = popup;
        this.caption = caption;
    }

    @Override
    public void run() {
        this.console.logService.select(this.console.logSelector);
        this.popup.setPopupVisible(false);
        this.popup.setCaption(this.caption);
        this.console.setSource(this.console.model);
        this.console.autoRefreshCheckBox.setVisible(false);
    }
}
