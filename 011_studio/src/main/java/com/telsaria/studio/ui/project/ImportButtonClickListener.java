/*
 * Handles the import window's confirm click for the folder selected in its tree. A folder already
 * registered gets a warning. A folder with no readable namespace opens the namespace dialog. Any
 * other folder closes the window and is imported with the namespace read from it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.File;
import java.util.List;

class ImportButtonClickListener implements Button.ClickListener {

    final ImportProjectWindow window;

    ImportButtonClickListener(ImportProjectWindow projectWindow) {
        this.window = projectWindow;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        File file = (File) window.tree.getValue();
        if (isAlreadyImported(file))
            Notification.show(window.msg.getMessage("ImportProjectWindow" +
                    ".projectAlreadyImported"), Notification.Type.WARNING_MESSAGE);
        else {
            String namespace = window.getProjectNamespace(file);

            // Both null and an empty string count as no namespace, so the dialog is shown instead
            // of importing.
            if (Strings.isNullOrEmpty(namespace)) {
                window.showNamespaceDialog(file);
            } else {
                window.close();
                window.importAndOpenProject(file, namespace);
            }
        }
    }

    /**
     * Compares the file's path string exactly with each registered project's path. A folder
     * written with a different spelling of its path counts as not imported. An empty project list
     * gives false.
     */
    private boolean isAlreadyImported(File file) {
        List<Project> imported = window.registeredProjects.getProjects();
        for (Project project : imported) {
            if (file.getPath().equals(project.getPath())) {
                return true;
            }
        }
        return false;
    }

}
