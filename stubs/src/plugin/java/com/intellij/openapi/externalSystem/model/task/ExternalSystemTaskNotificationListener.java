// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
// (not in kotlin-compiler): what an external-system task reports to its listeners (plugin.xml's
// externalSystemTaskNotificationListener extensions); each has an empty default.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

public interface ExternalSystemTaskNotificationListener {
    ExtensionPointName<ExternalSystemTaskNotificationListener> EP_NAME =
            ExtensionPointName.create("com.intellij.externalSystemTaskNotificationListener");

    default void onQueued(@NotNull ExternalSystemTaskId id, String workingDir) {
    }

    default void onStart(@NotNull ExternalSystemTaskId id, String workingDir) {
    }

    default void onStart(@NotNull ExternalSystemTaskId id) {
    }

    default void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent event) {
    }

    default void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
    }

    default void onEnd(@NotNull ExternalSystemTaskId id) {
    }

    default void onSuccess(@NotNull ExternalSystemTaskId id) {
    }

    default void onFailure(@NotNull ExternalSystemTaskId id, @NotNull Exception e) {
    }

    default void beforeCancel(@NotNull ExternalSystemTaskId id) {
    }

    default void onCancel(@NotNull ExternalSystemTaskId id) {
    }
}
