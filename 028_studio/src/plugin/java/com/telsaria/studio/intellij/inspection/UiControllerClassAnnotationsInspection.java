/*
 * Plugs a Java visitor into the inspection framework: each run gets a fresh visitor bound to this
 * tool and that run's problems holder, which checks screen controller class annotations against
 * descriptor XML.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class UiControllerClassAnnotationsInspection extends CubaScreenControllerInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new UiControllerClassAnnotationsInspectionVisitor(this, holder);
    }
}
