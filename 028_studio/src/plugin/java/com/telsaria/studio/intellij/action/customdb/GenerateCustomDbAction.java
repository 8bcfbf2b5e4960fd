/*
 * Adds a project action that opens a dialog for custom database settings, writes the resulting
 * files inside a write command, and then asks the IDE to re-import the Gradle project in the
 * background so the build picks up what was written.
 */
package com.telsaria.studio.intellij.action.customdb;

import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.customdb.CustomDbDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class GenerateCustomDbAction extends CubaProjectAction {

    public GenerateCustomDbAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.customDb.title"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        CustomDbDialog dialog = new CustomDbDialog(project);
        // showAndGet returns true only when the user confirms; on cancel nothing is written and no
        // Gradle refresh starts.
        if (dialog.showAndGet()) {
            CustomDbInfo dbInfo = dialog.getDbInfo();
            // Project files may only be changed under the IDE write lock, so file creation runs
            // inside a write command, which also makes it one undoable step.
            WriteCommandAction.writeCommandAction(project).run(() -> CustomDbLoader.getInstance(project).createCustomDbFiles(dbInfo));
            // The refresh starts only after the files exist so the import can see them; it runs
            // asynchronously, so this method returns before the import finishes.
            ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                    .useDefaultCallback()
                    .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                    .build());
        }
    }
}
