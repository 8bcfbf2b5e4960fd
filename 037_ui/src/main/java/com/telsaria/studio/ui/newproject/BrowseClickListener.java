/*
 * Opens a folder browser when the browse button is clicked, and registers an OK listener that
 * copies the chosen folder into the window's path field.
 */
package com.telsaria.studio.ui.newproject;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

public class BrowseClickListener implements ClickListener {

    final NewProjectWindow window;

    public BrowseClickListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void buttonClick(ClickEvent clickEvent) {
        WorkspaceBrowseWindow wizard = new WorkspaceBrowseWindow(window.msg, window.app, window.config);
        wizard.setTreeChangeListener(new WorkspaceBrowseWindow.DefaultTreeChangeListener(wizard, "<none>"));
        window.app.showWindow(wizard);

        // The OK listener gets this listener, not the window, and reaches the window's fields
        // through it.
        wizard.addOkClickListener(new FolderSelectedListener(this, wizard));
    }
}
