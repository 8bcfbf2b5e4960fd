// Stand-in for IntelliJ's com.intellij.ide.util.FileStructurePopup (not in kotlin-compiler): the text a tree's speed search matches for a node's object: a named element's name, else its text form.
package com.intellij.ide.util;

import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.Nullable;

public final class FileStructurePopup {
    private FileStructurePopup() {
    }

    @Nullable
    public static String getSpeedSearchText(@Nullable Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof PsiNamedElement) {
            return ((PsiNamedElement) object).getName();
        }
        return object.toString();
    }
}
