/*
 * Warns on a `new` expression whose created type has, among the supertypes getSuperTypes returns,
 * an interface that the project's ComponentLibrary counts as a UI component. buildVisitor gives
 * each call its own Visitor, which reports into that call's holder. Each report carries a
 * JavaCreationByUiComponentsFix.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTypesUtil;

import org.jetbrains.annotations.NotNull;

public class IncorrectCreateGuiComponent extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        // A fresh visitor is built on every call, bound to this tool and to the holder that
        // collects its problems.
        return new Visitor(this, holder);
    }

    /**
     * Reports the construction of a class that implements a UI component interface, with the fix
     * that creates the component through UiComponents instead.
     */
    private static class Visitor extends CubaElementVisitor {

        /**
         * The message is resolved once, when the class is initialized, and is shared by every
         * visitor.
         */
        private static final String ERROR_MESSAGE = CubaResourceBundle.message("cuba.inspections.incorrectCreateGuiComponent");

        Visitor(LocalInspectionTool inspectionTool, ProblemsHolder holder) {
            super(inspectionTool, holder);
        }

        @Override
        public void visitNewExpression(PsiNewExpression expression) {
            super.visitNewExpression(expression);

            PsiType type = expression.getType();
            // When the created type is unknown, there are no supertypes to test, so nothing is
            // reported.
            if (type == null) {
                return;
            }
            // The component library is looked up for each expression, from that expression's own
            // project.
            ComponentLibrary componentLibrary = ComponentLibrary.getInstance(expression.getProject());
            for (PsiType superType : type.getSuperTypes()) {
                PsiClass superClass = PsiTypesUtil.getPsiClass(superType);
                // A supertype that does not resolve to a class, or that is a class rather than an
                // interface, is skipped even when the library knows it. Only an interface that the
                // library counts as a component leads to a report.
                if (superClass != null && superClass.isInterface() && componentLibrary.isComponent(superClass)) {
                    holder.registerProblem(expression, ERROR_MESSAGE, ProblemHighlightType.WARNING,
                            new JavaCreationByUiComponentsFix());
                    // Returning at the first match gives at most one warning per expression, even
                    // when several supertypes are component interfaces.
                    return;
                }
            }
        }
    }
}
