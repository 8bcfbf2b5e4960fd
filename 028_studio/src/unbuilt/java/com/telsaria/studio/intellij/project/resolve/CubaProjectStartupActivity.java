/*
 * When a project opens, decides how a CUBA application project is loaded. It uses the saved
 * CubaProjectState when one exists and otherwise starts a forced Gradle refresh. Non-CUBA
 * projects, CUBA platform projects, projects with no project file and projects whose file uses the
 * ipr extension are left alone.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaProjectStartupActivity implements StartupActivity {

    @Override
    public void runActivity(@NotNull Project project) {
        // In CUBA Studio the ignoreUltimateEdition flag is set only when it is not already true.
        // The application-level PropertiesComponent holds it, so it applies to all projects.
        if (Studio.isCubaStudio() && !PropertiesComponent.getInstance().isTrueValue("ignoreUltimateEdition")) {
            PropertiesComponent.getInstance().setValue("ignoreUltimateEdition", "true");
        }

        if (!CubaConstants.isCubaProject(project) ||
                CubaConstants.isCubaPlatformProject(project)) {
            return;
        }

        if (project.getProjectFile() != null
                && !"ipr".equals(project.getProjectFile().getFileType().getDefaultExtension())) {
            CubaProjectState cubaState = CubaProjectState.getInstance(project);

            // The saved state is written by proceedImport after a Gradle sync; without it the data
            // must come from Gradle.
            if (cubaState.hasState()) {
                CubaProjectResolver resolver = CubaProjectResolver.getInstance(project);

                resolver.importFromState(project, cubaState);
            } else {
                // forceWhenUptodate makes the refresh run even when the project is up to date, and
                // the import runs asynchronously with foreground progress.
                ImportSpecBuilder projectImportSpec = new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                        .forceWhenUptodate(true)
                        .use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC);
                ExternalSystemUtil.refreshProjects(projectImportSpec);
            }
        }
    }
}
