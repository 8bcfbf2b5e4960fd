/*
 * Returns the visitor that flags exception-only logging calls, but only in projects CubaConstants
 * recognises as CUBA projects; elsewhere the base tool's visitor is used.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class LogExceptionLosesStacktraceInspection extends LocalInspectionTool {

    /**
     * Level method names the visitor matches against Log calls; info and debug are not listed, so
     * they are never flagged.
     */
    public static final String[] LOG_METHODS = {"warn", "error", "fatal"};

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (CubaConstants.isCubaProject(holder.getProject())) {
            return new LogExceptionLosesStacktraceInspectionVisitor(this, holder);
        } else {
            return super.buildVisitor(holder, isOnTheFly);
        }
    }
}
