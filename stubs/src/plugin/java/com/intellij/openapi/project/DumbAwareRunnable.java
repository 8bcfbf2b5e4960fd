// Stand-in for IntelliJ's com.intellij.openapi.project.DumbAwareRunnable (not in kotlin-compiler): a runnable that may run while indexes are built.
package com.intellij.openapi.project;

public interface DumbAwareRunnable extends Runnable, DumbAware {
}
