/*
 * Inspection entry point that hands each inspected file to an AssembleBaseScreenInspectionVisitor,
 * which flags a window descriptor's 'extends' attribute when its base screen cannot be resolved.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Check 'extends' of xml window descriptor
 */
public class AssembleBaseScreenInspection extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new AssembleBaseScreenInspectionVisitor(this, holder);
    }
}
