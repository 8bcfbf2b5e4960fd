package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.pm.ImportProjectWindow;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Returning false shows the reason and keeps the namespace dialog open; only a non-blank namespace
 * that passes isProjectNamespaceValid closes the import window and starts the import.
 */
public class NamespaceConfirmListener implements InputDialog.Listener {

    final File file;
    final ImportProjectWindow window;

    public NamespaceConfirmListener(ImportProjectWindow window, File file) {
        this.window = window;
        this.file = file;
    }

    @Override
    public boolean onConfirm(String namespace) {
        if (StringUtils.isBlank(namespace)) {
            window.app.showWrapNotification(window.msg.get("ImportProjectWindow.projectNamespaceRequired"));
            return false;
        }

        if (!window.projectCreator.isProjectNamespaceValid(namespace)) {
            window.app.showWrapNotification(window.msg.get("NewProjectWindow.inappropriateNamespace"));
            return false;
        }

        window.close();
        window.importAndOpenProject(file, namespace);
        return true;
    }
}
