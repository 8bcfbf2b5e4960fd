// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.DaemonCodeAnalyzer (not in kotlin-compiler): the project's highlighting switch per file (no background highlighting runs here).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class DaemonCodeAnalyzer {
    private static final Key<Boolean> DISABLED = Key.create("DaemonCodeAnalyzer.highlightingDisabled");

    private final Project myProject;

    public DaemonCodeAnalyzer(@NotNull Project project) {
        myProject = project;
    }

    public static DaemonCodeAnalyzer getInstance(Project project) {
        // Unlike IntelliJ's single service, each call makes a new analyzer, and they share the
        // switch kept on the file.
        return new DaemonCodeAnalyzer(project);
    }

    public void setHighlightingEnabled(@NotNull PsiFile file, boolean value) {
        file.putUserData(DISABLED, value ? null : Boolean.TRUE);
    }

    public boolean isHighlightingAvailable(@NotNull PsiFile file) {
        return file.getUserData(DISABLED) == null;
    }
}
