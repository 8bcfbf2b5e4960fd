// Stand-in for IntelliJ's com.intellij.openapi.application.WriteActionAware (not in kotlin-compiler): an action that tells whether it runs in a write action.
package com.intellij.openapi.application;

public interface WriteActionAware {
    default boolean startInWriteAction() {
        return true;
    }
}
