// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
// (external-system API, not in kotlin-compiler): builds the ImportSpec of a project refresh from
// the project, its external system, the callback and the progress mode the callers give.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportSpecBuilder {
    private final Project project;
    private final ProjectSystemId externalSystemId;
    private ProgressExecutionMode progressExecutionMode = ProgressExecutionMode.IN_BACKGROUND_ASYNC;
    private ExternalProjectRefreshCallback callback;
    private boolean forceWhenUptodate;

    public ImportSpecBuilder(@NotNull Project project, @NotNull ProjectSystemId id) {
        this.project = project;
        this.externalSystemId = id;
    }

    public ImportSpecBuilder callback(@Nullable ExternalProjectRefreshCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Leaves the result to the host's default handling: no callback of the caller's own. */
    public ImportSpecBuilder useDefaultCallback() {
        this.callback = null;
        return this;
    }

    public ImportSpecBuilder forceWhenUptodate(boolean force) {
        this.forceWhenUptodate = force;
        return this;
    }

    public ImportSpecBuilder use(@NotNull ProgressExecutionMode executionMode) {
        this.progressExecutionMode = executionMode;
        return this;
    }

    @NotNull
    public ImportSpec build() {
        return new ImportSpec(project, externalSystemId, progressExecutionMode, callback);
    }
}
