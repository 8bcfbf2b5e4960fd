/*
 * Moves the editor caret to a class-level insertion point. One method places it after the last
 * direct member that starts before the caret; the other places it after the last direct member
 * overall. Both fall back to just after the class's opening brace when there is no such member,
 * and leave the caret alone if the class has no brace. Only methods and fields whose parent is the
 * class itself are considered, so members of nested classes are ignored.
 */
package com.telsaria.studio.intellij.action.insight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class LiveTemplatePositionUtils {
    public static void moveToOptimalPosition(@NotNull Editor editor, PsiClass psiClass) {
        int caretOffset = editor.getCaretModel().getOffset();

        // The parent check keeps only direct members of this class, not members of nested or local
        // classes.
        PsiElement[] members = PsiTreeUtil.collectElements(psiClass, x -> {
            return (x instanceof PsiMethod || x instanceof PsiField) && x.getParent().isEquivalentTo(psiClass);
        });

        PsiElement theMostClosableElement = null;
        for (PsiElement member : members) {
            // Members come in tree order, so the loop keeps the last one whose first child starts
            // before the caret.
            if (member.getFirstChild().getTextOffset() < caretOffset) {
                theMostClosableElement = member;
            }
        }

        if (theMostClosableElement != null) {
            // The target is the first child's start plus the member's length. For example, a
            // member starting at 120 with length 30 puts the caret at 150, the end of the member.
            editor.getCaretModel().moveToOffset(theMostClosableElement.getFirstChild().getTextOffset() + theMostClosableElement.getTextLength());
        } else if (psiClass.getLBrace() != null) {
            // When no member starts before the caret, the caret goes just past the opening brace.
            editor.getCaretModel().moveToOffset(psiClass.getLBrace().getTextOffset() + 1);
        }
    }

    public static void moveToLastMember(Editor editor, PsiClass psiClass) {
        PsiElement[] members = PsiTreeUtil.collectElements(psiClass, x -> {
            return (x instanceof PsiMethod || x instanceof PsiField) && x.getParent().isEquivalentTo(psiClass);
        });

        // The last collected member is the textually last direct member of the class.
        PsiElement anchorElement = members.length != 0 ? members[members.length - 1] : null;
        if (anchorElement != null) {
            editor.getCaretModel().moveToOffset(anchorElement.getFirstChild().getTextOffset() + anchorElement.getTextLength());
        } else if (psiClass.getLBrace() != null) {
            editor.getCaretModel().moveToOffset(psiClass.getLBrace().getTextOffset() + 1);
        }
    }
}
