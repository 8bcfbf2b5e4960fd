// Stand-in for IntelliJ's com.intellij.codeInspection.LocalQuickFixProvider (not in kotlin-compiler): a reference that offers its own fixes for when it does not resolve.
package com.intellij.codeInspection;

import org.jetbrains.annotations.Nullable;

public interface LocalQuickFixProvider {
    @Nullable
    LocalQuickFix[] getQuickFixes();
}
