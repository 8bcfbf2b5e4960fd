package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class IncorrectCreateGuiComponent extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        // A fresh visitor is built on every call, bound to this tool and to the holder that
        // collects its problems.
        IncorrectCreateGuiComponent$Visitor visitor = new IncorrectCreateGuiComponent$Visitor(this, holder);
        return visitor;
    }
}
