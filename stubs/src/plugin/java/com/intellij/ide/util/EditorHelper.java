// Stand-in for IntelliJ's com.intellij.ide.util.EditorHelper (not in kotlin-compiler): opens an
// element in the editor by navigating to it; the host has no editor of its own to hand back.
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EditorHelper {
    private EditorHelper() {
    }

    @Nullable
    public static Editor openInEditor(@NotNull PsiElement element) {
        Navigatable navigatable = EditSourceUtil.getDescriptor(element);
        if (navigatable != null) {
            navigatable.navigate(true);
        }
        return null;
    }
}
