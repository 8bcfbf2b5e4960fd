// Stand-in for IntelliJ's com.intellij.openapi.roots.ui.configuration.ProjectSettingsService (IDE
// platform, not in kotlin-compiler): only chooseAndSetSdk, with which the callers ask the user for
// the project's JDK. This host has no project-structure dialog, so no JDK is chosen.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectSettingsService {
    private ProjectSettingsService() {
    }

    @NotNull
    public static ProjectSettingsService getInstance(@NotNull Project project) {
        return new ProjectSettingsService();
    }

    @Nullable
    public Sdk chooseAndSetSdk() {
        return null;
    }
}
