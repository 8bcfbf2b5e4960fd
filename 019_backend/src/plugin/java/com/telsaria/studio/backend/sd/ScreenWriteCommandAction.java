package com.telsaria.studio.backend.sd;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an edit of an XML element of a screen or configuration file as a named write command on its
 * file.
 */
public class ScreenWriteCommandAction {

    /**
     * Runs at once, inside the command, so the edit is visible when this returns. A null element
     * or one outside a file runs the edit with no file attached to the command.
     */
    public static void run(@NotNull Project project, @Nullable XmlElement element, @NotNull String name,
                           @NotNull Runnable runnable) {
        PsiFile containingFile = element != null ? element.getContainingFile() : null;
        if (containingFile != null) {
            WriteCommandAction.runWriteCommandAction(project, name, null, runnable, containingFile);
        } else {
            WriteCommandAction.runWriteCommandAction(project, name, null, runnable);
        }
    }
}
