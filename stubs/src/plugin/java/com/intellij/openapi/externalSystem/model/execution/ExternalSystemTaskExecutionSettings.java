// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
// (external-system API, not in kotlin-compiler): what a task run is made of (project path, task
// names, script parameters, VM options, system id), set by the callers before ExternalSystemUtil.runTask.
package com.intellij.openapi.externalSystem.model.execution;

import java.util.ArrayList;
import java.util.List;

public class ExternalSystemTaskExecutionSettings {
    private String externalProjectPath;
    private List<String> taskNames = new ArrayList<>();
    private String scriptParameters;
    private String vmOptions;
    private String externalSystemIdString;

    public String getExternalProjectPath() {
        return externalProjectPath;
    }

    public List<String> getTaskNames() {
        return taskNames;
    }

    public void setExternalProjectPath(String externalProjectPath) {
        this.externalProjectPath = externalProjectPath;
    }

    public void setTaskNames(List<String> taskNames) {
        this.taskNames = taskNames;
    }

    public void setScriptParameters(String scriptParameters) {
        this.scriptParameters = scriptParameters;
    }

    public void setVmOptions(String vmOptions) {
        this.vmOptions = vmOptions;
    }

    public void setExternalSystemIdString(String externalSystemIdString) {
        this.externalSystemIdString = externalSystemIdString;
    }
}
