package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.codeinsight.events.EventsPsiUtils;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.NotNull;

public class InvalidEventHandlerInspection extends LocalInspectionTool {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly, @NotNull final LocalInspectionToolSession session) {
        // Each call returns a new visitor that reports into the given holder.
        return new Visitor(this, holder);
    }

    /**
     * Checks methods annotated with Subscribe: they must return void and take exactly one parameter
     * whose class is an event class.
     */
    static class Visitor extends JavaElementVisitor {

        private ProblemsHolder holder;

        final InvalidEventHandlerInspection inspection;

        public Visitor(InvalidEventHandlerInspection inspection, ProblemsHolder holder) {
            this.inspection = inspection;
            this.holder = holder;
        }

        @Override
        public void visitMethod(PsiMethod method) {
            PsiIdentifier nameIdentifier = method.getNameIdentifier();
            // A method without a name identifier has no element to attach a problem to.
            if (nameIdentifier == null) {
                return;
            }

            boolean handler = method.hasAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
            if (!handler) {
                return;
            }

            // The return type check and the parameter check are independent, so one method can get
            // both problems.
            if (!PsiType.VOID.equals(method.getReturnType())) {
                holder.registerProblem(nameIdentifier,
                        CubaResourceBundle.message("cuba.inspection.eventHandlerInvalidReturnType"));
            }

            PsiParameterList parameterList = method.getParameterList();
            if (parameterList.getParametersCount() != 1) {
                holder.registerProblem(nameIdentifier,
                        CubaResourceBundle.message("cuba.inspection.eventHandlerInvalidParameters"));
                // With zero parameters or several, there is no single event type to check.
                return;
            }

            PsiClass eventClass = EventsPsiUtils.getClass(parameterList.getParameters()[0].getType());
            // A parameter type that does not resolve to a class is reported the same way as a
            // non-event class.
            if (eventClass == null || !EventsPsiUtils.isEventClass(eventClass)) {
                holder.registerProblem(nameIdentifier,
                        CubaResourceBundle.message("cuba.inspection.eventHandlerInvalidParameters"));
            }
        }
    }
}
