// Stand-in for IntelliJ's com.intellij.refactoring.typeMigration.Util (Java plug-in, not in kotlin-compiler): whether elements are roots whose declared type can be migrated.
package com.intellij.refactoring.typeMigration;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiVariable;

import org.jetbrains.annotations.Nullable;

public class Util {
    public static boolean canBeMigrated(@Nullable PsiElement[] roots) {
        if (roots == null || roots.length == 0) {
            return false;
        }
        for (PsiElement root : roots) {
            if (root == null || !root.isValid() || !root.isWritable()) {
                return false;
            }
            boolean typed = root instanceof PsiVariable ? ((PsiVariable) root).getTypeElement() != null
                    : root instanceof PsiMethod && ((PsiMethod) root).getReturnTypeElement() != null;
            if (!typed) {
                return false;
            }
        }
        return true;
    }
}
