/*
 * Re-imports the open project through Gradle. The action is shown only when indexing is finished
 * and the project is detected as a Gradle CUBA project. Running it queues an asynchronous Gradle
 * refresh.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ImportCubaProjectAction extends CubaProjectAction {

    public ImportCubaProjectAction() {
        super(AllIcons.Actions.Refresh);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // With no project, the presentation is left unchanged, so visibility stays as it was.
        if (project == null) {
            return;
        }
        // check gradle cuba
        if (!DumbService.isDumb(project) && CubaConstants.isGradleCubaProject(project)) {
            e.getPresentation().setVisible(true);
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The refresh is deferred through ExternalSystemUtil.invokeLater and then runs in the
        // background with async progress, so this method returns at once.
        ExternalSystemUtil.invokeLater(project, () -> ExternalSystemUtil.refreshProjects(
                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                .build()
                )
        );
    }
}
