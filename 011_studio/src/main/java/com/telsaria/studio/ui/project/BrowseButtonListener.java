/*
 * Handles the browse button of the new-project window. It opens a workspace folder browser built
 * from the window's msg, app and config. It then attaches FolderSelectedListener to the browser's
 * OK button, which copies the chosen folder into the path field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class BrowseButtonListener implements ClickListener {
    final NewProjectWindow window;

    BrowseButtonListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(ClickEvent clickEvent) {
        WorkspaceBrowseWindow browseWindow = new WorkspaceBrowseWindow(window.msg, window.app, window.config);

        browseWindow.setTreeChangeListener(new DirectoryChangeListener(browseWindow, "<none>"));

        window.app.showWindow(browseWindow);
        // The OK listener receives this listener rather than the window, and reaches the window's
        // fields through its window field.
        browseWindow.addOkClickListener(new FolderSelectedListener(this, browseWindow));
    }
}
