// Stand-in for IntelliJ's com.intellij.openapi.roots.ui.configuration.ProjectStructureConfigurable (not
// in kotlin-compiler): the project's JDK model, kept with the project and read when first asked for.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps one instance per project in the project's user data, its JDK model read once when the
 * instance is made.
 */
public class ProjectStructureConfigurable {
    private static final Key<ProjectStructureConfigurable> INSTANCE = Key.create("ProjectStructureConfigurable");

    private final ProjectSdksModel projectJdksModel = new ProjectSdksModel();

    private ProjectStructureConfigurable(@NotNull Project project) {
        projectJdksModel.reset(project);
    }

    @NotNull
    public static ProjectStructureConfigurable getInstance(@NotNull Project project) {
        synchronized (INSTANCE) {
            ProjectStructureConfigurable configurable = project.getUserData(INSTANCE);
            if (configurable == null) {
                configurable = new ProjectStructureConfigurable(project);
                project.putUserData(INSTANCE, configurable);
            }
            return configurable;
        }
    }

    @NotNull
    public ProjectSdksModel getProjectJdksModel() {
        return projectJdksModel;
    }
}
