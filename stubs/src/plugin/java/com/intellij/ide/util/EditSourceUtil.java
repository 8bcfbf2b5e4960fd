// Stand-in for IntelliJ's com.intellij.ide.util.EditSourceUtil (not in kotlin-compiler): what to navigate to for an element: its navigation element when that can navigate.
package com.intellij.ide.util;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EditSourceUtil {
    private EditSourceUtil() {
    }

    @Nullable
    public static Navigatable getDescriptor(@NotNull PsiElement element) {
        PsiElement target = element.getNavigationElement();
        if (target instanceof Navigatable && ((Navigatable) target).canNavigate()) {
            return (Navigatable) target;
        }
        return element instanceof Navigatable && ((Navigatable) element).canNavigate() ? (Navigatable) element : null;
    }
}
