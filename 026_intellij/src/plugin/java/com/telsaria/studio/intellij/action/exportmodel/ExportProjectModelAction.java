/*
 * Writes the project model to a projectModel.json file in the project's root directory and tells
 * the user where it went. On invocation it looks up the project's ProjectModelExporter service,
 * builds the target path and runs the export. If the export is cancelled with
 * ProcessCanceledException, the action shows the dumb-mode warning and stops, so no success notice
 * appears. Implementing DumbAware lets the platform offer the action while indexing is in
 * progress.
 */
package com.telsaria.studio.intellij.action.exportmodel;

import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public class ExportProjectModelAction extends CubaProjectAction implements DumbAware {

    public ExportProjectModelAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.exportProjectModel"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectModelExporter service = ServiceManager.getService(project, ProjectModelExporter.class);
        // Example: a project path of /work/app gives /work/app/projectModel.json, and an existing
        // file of that name is the export target.
        Path projectModelPath = Paths.get(StudioProject.getInstance(project).getPath(), "projectModel.json");
        try {
            service.exportModel(projectModelPath);
        } catch (ProcessCanceledException pce) {
            CubaActionUtil.showDumbModeWarning(e);
            return;
        }
        // This is reached only when exportModel returns normally. The message shows the full
        // target path.
        CubaNotificationsManager.showSuccessfulOperationNotification(
                PmResourceBundle.message("ProjectNavigatorContent.exportProjectModelSuccess",
                projectModelPath.toString()), project);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
