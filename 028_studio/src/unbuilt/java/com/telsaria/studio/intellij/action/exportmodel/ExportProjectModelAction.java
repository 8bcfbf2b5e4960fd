/*
 * Menu action that writes the project model as projectModel.json into the directory StudioProject
 * gives as the project path, then reports success in a notification.
 */
package com.telsaria.studio.intellij.action.exportmodel;

import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public class ExportProjectModelAction extends CubaProjectAction {

    public ExportProjectModelAction() {
        // The action text comes from the resource bundle key.
        super(PmResourceBundle.message("ProjectNavigatorContent.exportProjectModel"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent event, @NotNull Project project) {
        // The exporter is a project-level service, fetched on each invocation.
        ProjectModelExporter projectModelExporter = ServiceManager.getService(project, ProjectModelExporter.class);

        Path projectModelFilePath = Paths.get(StudioProject.getInstance(project).getPath(), "projectModel.json");

        // The success notification follows only if exportModel returns normally; an exception
        // thrown from it skips the message.
        projectModelExporter.exportModel(projectModelFilePath);

        CubaNotificationsManager.showSuccessfulOperationNotification(
                PmResourceBundle.message("ProjectNavigatorContent.exportProjectModelSuccess", projectModelFilePath.toString()),
                project);
    }
}
