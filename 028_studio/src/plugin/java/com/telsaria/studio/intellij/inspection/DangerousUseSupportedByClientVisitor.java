/*
 * Checks each class that carries the SupportedByClient annotation and that PsiAdapter identifies
 * as an exception class. It flags the first parameter of each constructor whose type is exactly
 * java.lang.Throwable.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;

import org.jetbrains.java.generate.psi.PsiAdapter;

class DangerousUseSupportedByClientVisitor extends JavaElementVisitor {

    final DangerousUseSupportedByClient client;

    private ProblemsHolder holder;

    public DangerousUseSupportedByClientVisitor(DangerousUseSupportedByClient client, ProblemsHolder holder) {
        this.client = client;
        this.holder = holder;
    }

    @Override
    public void visitClass(PsiClass aClass) {
        if (!MetadataUtil.hasAnnotation(aClass, "com.telsaria.cuba.core.global.SupportedByClient")) {
            return;
        }

        // Both conditions must hold; an annotated class that is not an exception, or an exception
        // without the annotation, is ignored.
        if (!PsiAdapter.isExceptionClass(aClass)) {
            return;
        }

        PsiMethod[] constructors = aClass.getConstructors();
        for (PsiMethod constructor : constructors) {

            PsiParameterList parameterList = constructor.getParameterList();
            for (PsiParameter parameter : parameterList.getParameters()) {
                // equalsToText compares against the text java.lang.Throwable, so parameters
                // declared as Exception or another Throwable subclass are not flagged.
                if (parameter.getType().equalsToText(Throwable.class.getName())) {
                    String message = CubaResourceBundle.messageWithCubaPrefix
                            ("cuba.inspections.dangerousUseSupportedByClient.wrong");
                    // The problem is placed on the parameter's type element when there is one, and
                    // otherwise on the whole parameter.
                    holder.registerProblem(parameter.getTypeElement() != null ? parameter.getTypeElement() : parameter,
                            message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
                    // Only this constructor's loop is left. Later constructors are still checked,
                    // so a class with two such constructors gets two problems.
                    break;
                }
            }
        }
    }

}
