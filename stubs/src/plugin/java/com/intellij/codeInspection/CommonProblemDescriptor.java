// Stand-in for IntelliJ's com.intellij.codeInspection.CommonProblemDescriptor (not in kotlin-compiler): a problem's text and fixes.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonProblemDescriptor {
    @NotNull
    String getDescriptionTemplate();

    @Nullable
    QuickFix[] getFixes();
}
