package com.telsaria.studio.backend.sd;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an edit of a descriptor's XML element (CubaViews' inline views) as a named write command on
 * the element's file.
 */
public class ScreenWriteCommandAction {

    public static void run(@NotNull Project project, @Nullable XmlElement element, @NotNull String name,
                           @NotNull Runnable runnable) {
        PsiFile file = element == null ? null : element.getContainingFile();
        if (file == null) {
            WriteCommandAction.runWriteCommandAction(project, name, null, runnable);
        } else {
            WriteCommandAction.runWriteCommandAction(project, name, null, runnable, file);
        }
    }
}
