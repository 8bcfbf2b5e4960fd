/*
 * Checks the namespace typed into the import dialog. When it passes, it closes the import window
 * and imports the chosen folder with it. Otherwise it shows a tray notice and returns false.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.app.InputDialog;

import java.io.File;

import org.apache.commons.lang.StringUtils;

class NamespaceConfirmListener implements InputDialog.Listener {
    final File projectDir;
    final ImportProjectWindow window;

    NamespaceConfirmListener(ImportProjectWindow projectWindow, File file) {
        this.window = projectWindow;
        this.projectDir = file;
    }


    @Override
    public boolean onConfirm(String namespace) {
        // Null, empty and whitespace-only input is caught first, so it gets its own message before
        // the format check runs.
        if (StringUtils.isBlank(namespace)) {
            window.app.showTrayNotification(window.msg.getMessage("ImportProjectWindow" +
                    ".projectNamespaceRequired"));
            return false;
        }
        if (!window.projectCreator.isProjectNamespaceValid(namespace)) {
            window.app.showTrayNotification(window.msg.getMessage("NewProjectWindow.inappropriateNamespace"));
            return false;
        }

        window.close();
        window.importAndOpenProject(projectDir, namespace);
        return true;
    }
}
