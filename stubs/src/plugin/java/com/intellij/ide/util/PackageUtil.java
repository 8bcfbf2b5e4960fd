// Stand-in for IntelliJ's com.intellij.ide.util.PackageUtil (not in kotlin-compiler): the subdirectory of a name, made when missing.
package com.intellij.ide.util;

import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

public final class PackageUtil {
    private PackageUtil() {
    }

    @NotNull
    public static PsiDirectory findOrCreateSubdirectory(@NotNull PsiDirectory directory, @NotNull String directoryName) {
        PsiDirectory sub = directory.findSubdirectory(directoryName);
        return sub != null ? sub : directory.createSubdirectory(directoryName);
    }
}
