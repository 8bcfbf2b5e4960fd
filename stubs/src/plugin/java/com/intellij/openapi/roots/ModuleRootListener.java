// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootListener (not in kotlin-compiler): told
// before and after the project's roots change (ProjectTopics.PROJECT_ROOTS).
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface ModuleRootListener {
    default void beforeRootsChange(@NotNull ModuleRootEvent event) {
    }

    default void rootsChanged(@NotNull ModuleRootEvent event) {
    }
}
