// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
// (external-system API, not in kotlin-compiler): only runWhenInitialized, which the callers use to
// wait for the external projects' data. Without the Gradle plug-in no such data is coming, so there
// is nothing to wait for and the task runs at once.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ExternalProjectsManager {

    private static final ExternalProjectsManager INSTANCE = new ExternalProjectsManager();

    private ExternalProjectsManager() {
    }

    @NotNull
    public static ExternalProjectsManager getInstance(@NotNull Project project) {
        return INSTANCE;
    }

    public void runWhenInitialized(@NotNull Runnable runnable) {
        runnable.run();
    }
}
