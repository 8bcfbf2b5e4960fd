package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class InvalidEventHandlerInspection extends LocalInspectionTool {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly, @NotNull final LocalInspectionToolSession session) {
        // Each call returns a new visitor that reports into the given holder.
        return new InvalidEventHandlerInspection$Visitor(this, holder);
    }
}
