// Stand-in for IntelliJ's com.intellij.codeInsight.generation.GenerationInfo (not in kotlin-compiler): a generated member to insert into a class, and where the caret goes after.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GenerationInfo {
    GenerationInfo[] EMPTY_ARRAY = new GenerationInfo[0];

    void insert(@NotNull PsiClass aClass, @Nullable PsiElement anchor, boolean before);

    @Nullable
    PsiMember getPsiMember();

    void positionCaret(@NotNull Editor editor, boolean toEditMethodBody);
}
