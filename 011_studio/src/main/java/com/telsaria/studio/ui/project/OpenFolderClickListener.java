/*
 * On the confirm click, stores the parent of the selected folder as the workspace path and saves
 * the settings; for example, /work/app stores /work.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.telsaria.studio.common.Config;
import com.vaadin.ui.Button;

import java.nio.file.Path;
import java.nio.file.Paths;

public class OpenFolderClickListener implements Button.ClickListener {

    final Config desktop;

    final ImportProjectWindow window;

    public OpenFolderClickListener(ImportProjectWindow projectWindow, Config desktop) {
        window = projectWindow;
        this.desktop = desktop;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {

        Path path = Paths.get(window.getSelectedFolder());

        // A root path has no parent, so nothing is saved for it.
        if (path.getParent() != null) {
            desktop.setWorkspacePath(path.getParent().toString());
            desktop.save();
        }
    }
}
