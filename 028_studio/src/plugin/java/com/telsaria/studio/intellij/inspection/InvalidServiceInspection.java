/*
 * Runs the service-bean checks only once the CUBA project model has been parsed for the holder's
 * project. Before that, the base tool's visitor is returned, so no service problems are reported.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class InvalidServiceInspection extends LocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {

        if (StudioProject.isCubaProjectParsed(holder.getProject())) {
            return new InvalidServiceInspectionVisitor(this, holder);
        } else {
            return super.buildVisitor(holder, isOnTheFly, session);
        }
    }
}
