// Stand-in for IntelliJ's com.intellij.codeInsight.generation.PsiGenerationInfo (not in kotlin-compiler): a generated member of the core's PSI; insert adds it to the class, positionCaret moves the caret onto it.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one member, replaced on insert by what the class returns; positionCaret ignores
 * toEditMethodBody, unlike IntelliJ, and goes to the member's start.
 */
public class PsiGenerationInfo<T extends PsiMember> implements GenerationInfo {
    private T myMember;

    public PsiGenerationInfo(@NotNull T member) {
        myMember = member;
    }

    @Override
    public T getPsiMember() {
        return myMember;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void insert(@NotNull PsiClass aClass, @Nullable PsiElement anchor, boolean before) {
        PsiElement added;
        if (anchor == null) {
            added = aClass.add(myMember);
        } else if (before) {
            added = aClass.addBefore(myMember, anchor);
        } else {
            added = aClass.addAfter(myMember, anchor);
        }
        myMember = (T) added;
    }

    @Override
    public void positionCaret(@NotNull Editor editor, boolean toEditMethodBody) {
        if (myMember != null && myMember.isValid()) {
            editor.getCaretModel().moveToOffset(myMember.getTextRange().getStartOffset());
        }
    }
}
