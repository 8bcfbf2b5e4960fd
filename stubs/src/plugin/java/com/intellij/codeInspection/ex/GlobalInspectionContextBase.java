// Stand-in for IntelliJ's com.intellij.codeInspection.ex.GlobalInspectionContextBase (not in kotlin-compiler): code clean-up of generated elements; the host has no clean-up inspections, so it only runs the code's callback.
package com.intellij.codeInspection.ex;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GlobalInspectionContextBase {
    public static void cleanupElements(@NotNull Project project, @Nullable Runnable runnable,
                                       @NotNull PsiElement... scope) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
