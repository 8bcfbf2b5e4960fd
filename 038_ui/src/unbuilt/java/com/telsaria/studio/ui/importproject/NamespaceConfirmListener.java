package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.ui.app.NamespaceConfirmation;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Returning false shows the reason and keeps the namespace dialog open; only a non-blank namespace
 * that passes isValidNamespace closes the import window and starts the import.
 */
class NamespaceConfirmListener implements NamespaceConfirmation {

    final File file;
    final ImportProjectWindow window;

    NamespaceConfirmListener(ImportProjectWindow window, File file) {
        this.window = window;
        this.file = file;
    }

    @Override
    public boolean onConfirm(String namespace) {
        if (StringUtils.isBlank(namespace)) {
            window.app.showMessage(window.messages.getMessage("ImportProjectWindow.projectNamespaceRequired"));
            return false;
        }

        if (!window.namespaceService.isValidNamespace(namespace)) {
            window.app.showMessage(window.messages.getMessage("NewProjectWindow.inappropriateNamespace"));
            return false;
        }

        window.close();
        window.importOrOpen(file, namespace);
        return true;
    }
}
