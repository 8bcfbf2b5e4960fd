// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.ProjectSystemId (external-system
// API, not in kotlin-compiler): the id of an external build system, such as Gradle's; the callers
// name it by its text.
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

public final class ProjectSystemId {
    private final String id;

    public ProjectSystemId(@NotNull String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
