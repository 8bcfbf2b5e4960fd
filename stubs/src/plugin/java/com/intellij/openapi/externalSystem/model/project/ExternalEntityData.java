// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.ExternalEntityData (not in
// kotlin-compiler): project data that knows the external system it came from.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

import org.jetbrains.annotations.NotNull;

public interface ExternalEntityData {
    @NotNull
    ProjectSystemId getOwner();
}
