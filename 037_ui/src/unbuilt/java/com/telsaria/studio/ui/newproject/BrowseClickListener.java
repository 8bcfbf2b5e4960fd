package com.telsaria.studio.ui.newproject;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class BrowseClickListener implements ClickListener {

    final NewProjectWindow window;

    BrowseClickListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void buttonClick(ClickEvent clickEvent) {
        // Opens a new folder browser on each click. The chosen folder is delivered through
        // FolderSelectedListener, which is registered after the browser is shown.
        BrowseWindowBase wizard = new BrowseWindowBase(window.messages, window.app, window.studioSettings);
        wizard.addSelectListener(new ProjectSelectedListener(wizard, "<none>"));
        window.app.showWindow(wizard);

        wizard.addSelectListener(new FolderSelectedListener(this, wizard));
    }
}
