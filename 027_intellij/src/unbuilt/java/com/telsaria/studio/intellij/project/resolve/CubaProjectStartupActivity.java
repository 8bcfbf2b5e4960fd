/*
 * Runs when a project opens and starts the CUBA import for it. It skips projects that are not
 * CUBA, the platform project itself, and projects with no project file or stored as .ipr. A
 * missing build.gradle is logged as an error. Otherwise it replays the saved CubaProjectState
 * through CubaProjectResolver if one exists, or else starts a forced asynchronous Gradle refresh.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaProjectStartupActivity implements StartupActivity {

    private static Logger log = Logger.getInstance(CubaProjectStartupActivity.class);

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public void runActivity(@NotNull Project project) {
        // In the studio build, the application-wide "ignoreUltimateEdition" property is set to
        // true once; the check avoids writing it again.
        if (Studio.isCubaStudio() && !PropertiesComponent.getInstance().isTrueValue("ignoreUltimateEdition")) {
            PropertiesComponent.getInstance().setValue("ignoreUltimateEdition", "true");
        }

        if (!CubaConstants.isCubaProject(project)
                || CubaConstants.isCubaPlatformProject(project)
                || project.getProjectFile() == null
                || "ipr".equals(project.getProjectFile().getFileType().getDefaultExtension())) {
            // only CUBA projects other than the platform itself and not stored as .ipr are handled
            return;
        }

        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        // Without the build file nothing is imported and the plugin stays uninitialized for this
        // project.
        if (projectFiles.getBuildGradle() == null) {
            log.error("CUBA Plugin not initialized! " + projectFiles.getBuildGradlePath() + " file not found.");
            return;
        }

        CubaProjectState state = CubaProjectState.getInstance(project);
        // Saved state lets startup skip the Gradle refresh entirely.
        if (state.hasState()) {
            CubaProjectResolver.getInstance(project).importFromState(project, state);
        } else {
            // forceWhenUptodate refreshes even when Gradle sees nothing changed; the refresh runs
            // asynchronously with foreground progress.
            ExternalSystemUtil.refreshProjects(
                    new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                            .forceWhenUptodate(true)
                            .use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC)
            );
        }
    }
}
