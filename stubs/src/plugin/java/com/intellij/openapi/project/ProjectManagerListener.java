// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectManagerListener (not in kotlin-compiler): a listener of projects opening and closing, whose callbacks its implementors override.
package com.intellij.openapi.project;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface ProjectManagerListener extends EventListener {
    default void projectOpened(@NotNull Project project) {
    }

    default void projectClosed(@NotNull Project project) {
    }

    default void projectClosing(@NotNull Project project) {
    }
}
