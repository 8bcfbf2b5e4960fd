/*
 * Registers the inspection that reports dataContainer and optionsContainer attributes in window
 * descriptors naming no container found in the same file.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DataContainerSemanticsInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new DataContainerSemanticsInspectionVisitor(this, holder);
    }
}
