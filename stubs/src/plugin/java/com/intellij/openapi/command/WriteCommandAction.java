// Stand-in for IntelliJ's com.intellij.openapi.command.WriteCommandAction (IDE platform, not in
// kotlin-compiler): only the static runWriteCommandAction(project, name, groupId, runnable, files)
// that the callers use. It runs the runnable as a write action inside a command of the real core's
// CommandProcessor; the core has no read-only status handling, so the files are not checked.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction {
    public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName,
                                             @Nullable String groupId, @NotNull Runnable runnable,
                                             @NotNull PsiFile... files) {
        CommandProcessor.getInstance().executeCommand(project,
                () -> ApplicationManager.getApplication().runWriteAction(runnable), commandName, groupId);
    }
}
