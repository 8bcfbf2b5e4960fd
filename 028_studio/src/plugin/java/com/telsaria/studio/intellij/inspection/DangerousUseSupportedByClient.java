/*
 * Reports exception classes marked SupportedByClient that have a constructor taking a Throwable,
 * through the visitor that buildVisitor creates.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DangerousUseSupportedByClient extends LocalInspectionTool{

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new DangerousUseSupportedByClientVisitor(this, holder);
    }
}
