// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.importing.ImportSpec (external-system
// API, not in kotlin-compiler): what ImportSpecBuilder builds for ExternalSystemUtil.refreshProjects:
// the project, its external system, the progress mode and the callback told the result.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only the system id and the callback can be read back in this stub, while IntelliJ's ImportSpec
 * also gives its project and progress mode.
 */
public final class ImportSpec {
    private final Project project;
    private final ProjectSystemId externalSystemId;
    private final ProgressExecutionMode progressExecutionMode;
    private final ExternalProjectRefreshCallback callback;

    ImportSpec(@NotNull Project project, @NotNull ProjectSystemId externalSystemId,
               @NotNull ProgressExecutionMode progressExecutionMode, @Nullable ExternalProjectRefreshCallback callback) {
        this.project = project;
        this.externalSystemId = externalSystemId;
        this.progressExecutionMode = progressExecutionMode;
        this.callback = callback;
    }

    @NotNull
    public ProjectSystemId getExternalSystemId() {
        return externalSystemId;
    }

    @Nullable
    public ExternalProjectRefreshCallback getCallback() {
        return callback;
    }
}
