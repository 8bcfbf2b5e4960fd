/*
 * Supplies the visitor for @Install delegate checks and the shape rule that visitor applies to an
 * installation point: a void return and exactly one parameter of a functional interface type.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.NotNull;

public class InvalidInstalledDelegateInspection extends CubaScreenControllerInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        return new InvalidInstalledDelegateInspectionVisitor(this, holder);
    }

    /**
     * Each failed condition sets the same flag, so the result is true if any check fails. The
     * functional-interface check runs only when there is exactly one parameter, so index zero is
     * always present.
     */
    final boolean isInvalidInstallationPoint(PsiMethod installationPoint) {
        boolean invalid = false;
        if (!PsiType.VOID.equals(installationPoint.getReturnType())) {
            invalid = true;
        }

        PsiParameterList parameters = installationPoint.getParameterList();
        if (parameters.getParametersCount() != 1) {
            invalid = true;
        } else if (!InstalledMethodsUtils.isFunctionalInterface(parameters.getParameters()[0].getType())) {
            invalid = true;
        }

        return invalid;
    }
}
