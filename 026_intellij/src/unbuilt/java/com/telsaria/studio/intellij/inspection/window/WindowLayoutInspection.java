/*
 * An XML inspection that hands the checking to a Visitor built from this tool and the holder, but
 * only in projects CubaConstants.isCubaProject accepts; elsewhere it returns the base visitor.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class WindowLayoutInspection extends XmlSuppressableInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (CubaConstants.isCubaProject(holder.getProject())) {
            return new Visitor(this, holder);
        } else {
            return super.buildVisitor(holder, isOnTheFly);
        }
    }
}
