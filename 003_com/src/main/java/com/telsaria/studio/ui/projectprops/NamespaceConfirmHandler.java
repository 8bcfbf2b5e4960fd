/*
 * Checks the namespace typed into the namespace dialog and, only when it is present and accepted
 * by the owner's validity check, closes the owning import window and imports and opens the project
 * directory under that namespace.
 */
package com.telsaria.studio.ui.projectprops;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.pm.ImportProjectWindow;

class NamespaceConfirmHandler implements InputDialog.Listener {

    final File projectDir;
    final ImportProjectWindow owner;

    NamespaceConfirmHandler(ImportProjectWindow owner, File projectDir) {
        this.owner = owner;
        this.projectDir = projectDir;
    }

    @Override
    public boolean onConfirm(String value) {
        if (StringUtils.isBlank(value)) {
            owner.app.showError(owner.msg.get("ImportProjectWindow.projectNamespaceRequired"));
            return false;
        }
        if (!owner.projectCreator.isProjectNamespaceValid(value)) {
            owner.app.showError(owner.msg.get("NewProjectWindow.inappropriateNamespace"));
            return false;
        }

        // The window is closed before importing, the same order used when the namespace is read
        // from the project.
        owner.close();
        owner.importAndOpenProject(projectDir, value);
        return true;
    }
}
