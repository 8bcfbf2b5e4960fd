/*
 * Registers the ManagedBean check as a local inspection: each run gets a new visitor holding this
 * tool and that run's problems holder, which reports javax.annotation.ManagedBean usages.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class UsingManagedBean extends LocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new UsingManagedBeanVisitor(this, holder);
    }
}
