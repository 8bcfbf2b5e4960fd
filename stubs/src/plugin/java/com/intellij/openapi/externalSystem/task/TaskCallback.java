// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.task.TaskCallback (external-system
// API, not in kotlin-compiler): told whether an external-system task run succeeded or failed. The
// callers also write it as a lambda run on success; such a callback does nothing on failure.
package com.intellij.openapi.externalSystem.task;

public interface TaskCallback {
    void onSuccess();

    default void onFailure() {
    }
}
