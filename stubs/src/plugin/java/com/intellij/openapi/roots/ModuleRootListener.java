// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootListener (IDE platform, not in kotlin-compiler): a listener of a project's root changes (borrowed minimal, for ProjectTopics.PROJECT_ROOTS).
package com.intellij.openapi.roots;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface ModuleRootListener extends EventListener {
    default void rootsChanged(@NotNull ModuleRootEvent event) {
    }
}
