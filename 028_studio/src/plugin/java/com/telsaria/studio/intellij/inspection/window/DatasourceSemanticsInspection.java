/*
 * Registers the inspection that reports datasource and optionsDatasource attributes in window
 * descriptors whose value matches no datasource.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DatasourceSemanticsInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new DatasourceSemanticsInspectionVisitor(this, holder);
    }
}
