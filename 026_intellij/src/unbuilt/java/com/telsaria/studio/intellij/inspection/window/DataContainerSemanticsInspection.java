/*
 * Enables the data container reference check only in projects that CubaConstants reports as CUBA
 * projects; elsewhere it returns the visitor from XmlSuppressableInspectionTool.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DataContainerSemanticsInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The project comes from the holder, so the choice is made again each time a visitor is
        // built.
        PsiElementVisitor visitor =
                CubaConstants.isCubaProject(holder.getProject())
                        ? new DataContainerSemanticsInspectionVisitor(holder)
                        : super.buildVisitor(holder, isOnTheFly);

        return visitor;
    }
}
