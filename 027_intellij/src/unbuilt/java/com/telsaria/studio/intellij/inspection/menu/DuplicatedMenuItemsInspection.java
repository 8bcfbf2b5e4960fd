/*
 * Registers an inspection that flags menu items repeated across the merged menu configs. The
 * attribute list gives, in priority order, which attribute of a duplicate item is highlighted.
 */
package com.telsaria.studio.intellij.inspection.menu;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DuplicatedMenuItemsInspection extends LocalInspectionTool {

    static final List<String> PROBLEM_ATTRIBUTES = Arrays.asList("id", "screen", "bean", "beanMethod", "class");

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new DuplicatedMenuItemsInspectionVisitor(holder);
    }

}
