// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootEvent (not in kotlin-compiler): a change
// of the project's roots, from the project.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleRootEvent extends EventObject {
    protected ModuleRootEvent(@NotNull Project project) {
        super(project);
    }

    @NotNull
    public Project getProject() {
        return (Project) getSource();
    }

    public abstract boolean isCausedByFileTypesChange();
}
