/*
 * Registers an inspection that, in CUBA projects only, flags a view attribute on an instance or
 * collection data container that also nests its own view element; other projects get the base
 * visitor.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class UnnecessaryViewAttrInDataContainerInspection extends XmlSuppressableInspectionTool {



    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return CubaConstants.isCubaProject(holder.getProject()) ?
                new UnnecessaryViewAttrInDataContainerInspectionVisitor(holder) : super.buildVisitor(holder, isOnTheFly);
    }
}
