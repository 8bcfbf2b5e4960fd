// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask
// (not in kotlin-compiler): a before-run step that runs external-system tasks; it holds their settings.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class ExternalSystemBeforeRunTask extends BeforeRunTask<ExternalSystemBeforeRunTask> {
    private final ExternalSystemTaskExecutionSettings taskExecutionSettings = new ExternalSystemTaskExecutionSettings();

    public ExternalSystemBeforeRunTask(@NotNull Key<ExternalSystemBeforeRunTask> providerId, @NotNull ProjectSystemId systemId) {
        super(providerId);
        taskExecutionSettings.setExternalSystemIdString(systemId.toString());
    }

    @NotNull
    public ExternalSystemTaskExecutionSettings getTaskExecutionSettings() {
        return taskExecutionSettings;
    }
}
