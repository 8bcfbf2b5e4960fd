// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectTypeService (not in kotlin-compiler): the kind of a project, kept in the project's user data.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectTypeService {
    private static final Key<ProjectType> PROJECT_TYPE = Key.create("ProjectTypeService.projectType");

    public static void setProjectType(@NotNull Project project, @Nullable ProjectType projectType) {
        project.putUserData(PROJECT_TYPE, projectType);
    }

    @Nullable
    public static ProjectType getProjectType(@Nullable Project project) {
        return project == null ? null : project.getUserData(PROJECT_TYPE);
    }
}
