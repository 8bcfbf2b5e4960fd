/*
 * Runs on the import window's OK click next to the import listener, storing the parent folder of
 * the selected path as the last used folder in the configuration and saving it.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Config;
import com.vaadin.ui.Button;

import java.nio.file.Path;
import java.nio.file.Paths;

class OpenFolderClickListener implements Button.ClickListener {

    final Config environment;
    final ImportProjectWindow importWindow;

    OpenFolderClickListener(ImportProjectWindow importWindow,
                            Config environment) {
        this.importWindow = importWindow;
        this.environment = environment;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Path path = Paths.get(importWindow.getSelectedPath());
        // A path with no parent, such as a root, leaves the stored folder unchanged.
        if (path.getParent() != null) {
            environment.setLastFolder(path.getParent().toString());
            environment.save();
        }
    }
}
