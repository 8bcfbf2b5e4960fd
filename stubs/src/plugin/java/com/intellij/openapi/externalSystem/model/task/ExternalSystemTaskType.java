// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType (not
// in kotlin-compiler): the kinds of external-system task.
package com.intellij.openapi.externalSystem.model.task;

public enum ExternalSystemTaskType {
    RESOLVE_PROJECT, EXECUTE_TASK, REFRESH_TASKS_LIST
}
