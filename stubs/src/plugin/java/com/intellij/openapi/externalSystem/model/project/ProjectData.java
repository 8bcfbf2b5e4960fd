// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.ProjectData
// (external-system API, not in kotlin-compiler): the data of an imported project: the external
// system it came from, its name and the path of the external project it is linked to.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

import org.jetbrains.annotations.NotNull;

public class ProjectData implements ExternalEntityData {
    private final ProjectSystemId owner;
    private final String externalName;
    private final String linkedExternalProjectPath;

    public ProjectData(@NotNull ProjectSystemId owner, @NotNull String externalName,
                       @NotNull String linkedExternalProjectPath) {
        this.owner = owner;
        this.externalName = externalName;
        this.linkedExternalProjectPath = linkedExternalProjectPath;
    }

    @NotNull
    @Override
    public ProjectSystemId getOwner() {
        return owner;
    }

    @NotNull
    public String getExternalName() {
        return externalName;
    }

    @NotNull
    public String getLinkedExternalProjectPath() {
        return linkedExternalProjectPath;
    }
}
