/*
 * On a click of the import button, moves the file browser's selection to the parent of the
 * window's folder path and closes the browser; a path without a parent leaves the browser open and
 * unchanged.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.common.FileBrowser;
import com.vaadin.ui.Button;

import java.nio.file.Path;
import java.nio.file.Paths;

class OpenFolderClickListener implements Button.ClickListener {

    final FileBrowser shell;
    final ImportProjectWindow window;

    OpenFolderClickListener(ImportProjectWindow window, FileBrowser shell) {
        this.window = window;
        this.shell = shell;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Path selectedFolder = Paths.get(window.getFolderPath());
        if (selectedFolder.getParent() != null) {
            shell.setSelectedPath(selectedFolder.getParent().toString());
            shell.close();
        }
    }
}
