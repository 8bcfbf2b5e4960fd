// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectType (IDE platform, not in
// kotlin-compiler): a project kind named by its id; the callers only create one.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public class ProjectType {
    private final String id;

    public ProjectType(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }
}
