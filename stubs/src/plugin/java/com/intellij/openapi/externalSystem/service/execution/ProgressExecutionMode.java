// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
// (external-system API, not in kotlin-compiler): how an external-system refresh or task run shows
// its progress; only the modes the callers pick.
package com.intellij.openapi.externalSystem.service.execution;

public enum ProgressExecutionMode {
    IN_BACKGROUND_ASYNC,
    START_IN_FOREGROUND_ASYNC,
    MODAL_SYNC
}
