// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.ModuleData (not in
// kotlin-compiler): the data of an imported module: its external system, its name and its project
// path.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

import org.jetbrains.annotations.NotNull;

public class ModuleData implements ExternalEntityData {
    private final ProjectSystemId owner;
    private final String moduleName;
    private final String linkedExternalProjectPath;

    public ModuleData(@NotNull ProjectSystemId owner, @NotNull String moduleName, @NotNull String linkedExternalProjectPath) {
        this.owner = owner;
        this.moduleName = moduleName;
        this.linkedExternalProjectPath = linkedExternalProjectPath;
    }

    @NotNull
    @Override
    public ProjectSystemId getOwner() {
        return owner;
    }

    @NotNull
    public String getModuleName() {
        return moduleName;
    }

    @NotNull
    public String getLinkedExternalProjectPath() {
        return linkedExternalProjectPath;
    }
}
