/*
 * Warns when code assigns a value to a field that is marked for injection. Outside CUBA projects
 * it returns the base class visitor. Otherwise a Visitor is built that checks every assignment: it
 * strips parentheses from the left-hand side, resolves it, and asks isInject whether the resolved
 * field is injected. A hit is reported on the assignment target.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;

public class ReassignmentInjectVariable extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        if (!CubaConstants.isCubaProject(holder.getProject())) {
            return super.buildVisitor(holder, isOnTheFly);
        }

        return new Visitor(this, holder);
    }

    /**
     * Called by Visitor for each assigned field. A field counts as injected only when its type is
     * a class type that resolves; primitives, arrays and unresolvable types return false even when
     * annotated.
     */
    final boolean isInject(PsiField field) {
        PsiType type = field.getType();
        if (!(type instanceof PsiClassType)) {
            return false;
        }

        PsiClass typeClass = ((PsiClassType)type).resolve();
        if (typeClass == null) {
            return false;
        }

        // Any one of the three annotations is enough.
        if (MetadataUtil.hasAnnotation(field, "javax.inject.Inject") ||
                MetadataUtil.hasAnnotation(field, "javax.inject.Named") ||
                MetadataUtil.hasAnnotation(field, Resource.class.getName())) {
            return true;
        }

        return false;
    }

    /**
     * Reports an assignment whose target is an injected field of the code.
     */
    private static class Visitor extends CubaElementVisitor {

        /**
         * Loaded once when the class initialises and shared by every visitor instance.
         */
        private static final String ERROR_MESSAGE = CubaResourceBundle.message("cuba.inspections.reassignmentInjectVariable");

        private final ReassignmentInjectVariable inspection;

        Visitor(ReassignmentInjectVariable inspection, ProblemsHolder holder) {
            super(inspection, holder);
            this.inspection = inspection;
        }

        @Override
        public void visitAssignmentExpression(PsiAssignmentExpression expression) {
            // Calls the base visitor first so its handling of the expression still runs.
            super.visitAssignmentExpression(expression);

            // Parentheses are removed so that an assignment such as (field) = value is caught as
            // well.
            PsiExpression target = PsiUtil.skipParenthesizedExprDown(expression.getLExpression());
            if (target instanceof PsiReferenceExpression) {
                // The target may resolve to a local, a parameter or nothing; only fields go on to
                // the injection check.
                PsiElement field = ((PsiReferenceExpression) target).resolve();
                if (field instanceof PsiField && inspection.isInject((PsiField) field)) {
                    holder.registerProblem(target, ERROR_MESSAGE, ProblemHighlightType.WARNING);
                }
            }
        }
    }
}
