package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComponentContainer;

import java.util.List;

/**
 * Refreshes the file list in the messages popup on every click of the popup button. The panel is
 * emptied first, so files that no longer exist drop out. Each file name the service returns
 * through the console's filter becomes a link whose LogFileAction receives this listener and the
 * name.
 */
class PopupButtonClickListener implements Button.ClickListener {
    final StudioPanel panel;
    final PopupButton popup;
    final ConsolePanel console;

    PopupButtonClickListener(final ConsolePanel console, final StudioPanel panel, final PopupButton popup) {
        this.console = console;
        this.panel = panel;
        this.popup = popup;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ComponentContainer componentContainer = this.panel.getComponentContainer();
        componentContainer.removeAllComponents();

        // The raw list from listFiles is cast to strings; each element is used as both the caption
        // and the file key.
        for (String logFile : (List<String>) (List) this.console.logService.listFiles(this.console.fileFilter)) {
            Button button = this.console.createLogLinkButton(logFile, new LogFileAction(this, logFile));

            componentContainer.addComponent(button);
        }
    }
}
