/*
 * Defines the contract for creating a file with a given name inside a PSI directory and returning
 * the created PsiFile.
 */
package com.telsaria.studio.backend.util;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public interface FileCreator {
    PsiFile createFile(PsiDirectory directory, String name);
}
