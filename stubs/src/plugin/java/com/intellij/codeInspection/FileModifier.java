// Stand-in for IntelliJ's com.intellij.codeInspection.FileModifier (not in kotlin-compiler): what fixes and intentions share: whether the host runs them inside a write action.
package com.intellij.codeInspection;

public interface FileModifier {
    default boolean startInWriteAction() {
        return true;
    }
}
