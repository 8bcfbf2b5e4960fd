/*
 * Enables the datasource reference check only in projects that CubaConstants reports as CUBA
 * projects. It returns a DatasourceSemanticsInspectionVisitor there and the base tool's visitor
 * elsewhere.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DatasourceSemanticsInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The choice is made per holder project each time a visitor is built.
        PsiElementVisitor visitor =
                CubaConstants.isCubaProject(holder.getProject())
                        ? new DatasourceSemanticsInspectionVisitor(holder)
                        : super.buildVisitor(holder, isOnTheFly);

        return visitor;
    }
}
