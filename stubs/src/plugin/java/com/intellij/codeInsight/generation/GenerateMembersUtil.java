// Stand-in for IntelliJ's com.intellij.codeInsight.generation.GenerateMembersUtil (not in kotlin-compiler): getter/setter prototypes from the core's PropertyUtilBase, and insertion of generated members at an offset.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class GenerateMembersUtil {
    private GenerateMembersUtil() {
    }

    @NotNull
    public static PsiMethod generateGetterPrototype(@NotNull PsiField field) {
        // This stub returns the plain PropertyUtilBase prototype, unlike IntelliJ, which builds
        // getters and setters from its configurable templates.
        return PropertyUtilBase.generateGetterPrototype(field);
    }

    @NotNull
    public static PsiMethod generateSetterPrototype(@NotNull PsiField field, @NotNull PsiClass targetClass) {
        return PropertyUtilBase.generateSetterPrototype(field, targetClass);
    }

    /** Inserts the members into the class at the offset, after the member the offset is in (or first). */
    @NotNull
    public static <T extends GenerationInfo> List<T> insertMembersAtOffset(@NotNull PsiFile file, int offset,
                                                                           @NotNull List<T> memberPrototypes) {
        if (memberPrototypes.isEmpty()) {
            return memberPrototypes;
        }
        PsiElement leaf = file.findElementAt(offset);
        PsiClass aClass = leaf == null ? null : PsiTreeUtil.getParentOfType(leaf, PsiClass.class, false);
        if (aClass == null) {
            return new ArrayList<>();
        }
        PsiElement anchor = null;
        PsiMember member = PsiTreeUtil.getParentOfType(leaf, PsiMember.class, false);
        if (member != null && member != aClass && member.getParent() == aClass) {
            anchor = member;
        } else {
            PsiElement brace = aClass.getLBrace();
            if (brace != null && brace.getTextRange().getEndOffset() <= offset) {
                anchor = brace;
                while (anchor.getNextSibling() != null
                        && anchor.getNextSibling().getTextRange().getEndOffset() <= offset
                        && anchor.getNextSibling() != aClass.getRBrace()) {
                    anchor = anchor.getNextSibling();
                }
            }
        }
        List<T> result = new ArrayList<>();
        for (T prototype : memberPrototypes) {
            prototype.insert(aClass, anchor, false);
            PsiMember inserted = prototype.getPsiMember();
            if (inserted != null) {
                anchor = inserted;
            }
            result.add(prototype);
        }
        return result;
    }
}
