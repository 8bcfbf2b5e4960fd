// Stand-in for IntelliJ's com.intellij.codeInsight.generation.OverrideImplementUtil (IDE platform,
// not in kotlin-compiler): only getContextClass, the class around the editor's caret (walking out
// of interfaces unless they are allowed), found through the real core's PSI.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OverrideImplementUtil {
    @Nullable
    public static PsiClass getContextClass(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file,
                                           boolean allowInterface) {
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        PsiClass aClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);
        while (aClass != null && !allowInterface && aClass.isInterface()) {
            aClass = PsiTreeUtil.getParentOfType(aClass, PsiClass.class);
        }
        return aClass;
    }
}
