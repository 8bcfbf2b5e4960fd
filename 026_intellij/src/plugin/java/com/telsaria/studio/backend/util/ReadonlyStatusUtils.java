package com.telsaria.studio.backend.util;

import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the file of a PSI element writable before the studio edits it (through the project's
 * ReadonlyStatusHandler). An element with no file on disk is in memory and can be edited.
 */
public class ReadonlyStatusUtils {

    /**
     * Returns whether the element's file is writable now; false when it stays read-only.
     */
    public static boolean ensureWritable(@NotNull PsiElement element) {
        PsiFile file = element.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        if (virtualFile == null) {
            return true;
        }
        return !ReadonlyStatusHandler.getInstance(element.getProject())
                .ensureFilesWritable(virtualFile)
                .hasReadonlyFiles();
    }
}
