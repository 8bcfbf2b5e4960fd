// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
// (not in kotlin-compiler): a change of an external-system task's state, with its task and description.
package com.intellij.openapi.externalSystem.model.task;

import org.jetbrains.annotations.NotNull;

public class ExternalSystemTaskNotificationEvent {
    private final ExternalSystemTaskId id;
    private final String description;

    public ExternalSystemTaskNotificationEvent(@NotNull ExternalSystemTaskId id, @NotNull String description) {
        this.id = id;
        this.description = description;
    }

    @NotNull
    public ExternalSystemTaskId getId() {
        return id;
    }

    @NotNull
    public String getDescription() {
        return description;
    }
}
