// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback
// (external-system API, not in kotlin-compiler): told the result of an external project refresh.
// A caller that only cares about success leaves onFailure as it is, which does nothing.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalProjectRefreshCallback {
    void onSuccess(@Nullable DataNode<ProjectData> externalProject);

    default void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
    }
}
