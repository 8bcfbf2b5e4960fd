/*
 * Reports each javax.annotation.ManagedBean annotation in projects on platform 6.0 or later, and
 * offers a quick fix that swaps it for Spring's Component annotation.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.ReplaceAnnotationFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;

class UsingManagedBeanVisitor extends JavaElementVisitor {

    final UsingManagedBean inspection;

    public UsingManagedBeanVisitor(UsingManagedBean inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    private ProblemsHolder holder;

    @Override
    public void visitAnnotation(PsiAnnotation annotation) {

        // On older platform versions every annotation is left alone, so nothing is reported there.
        if (!PlatformVersion.platform_6_0_plus(annotation.getProject())) { return; }


        if ("javax.annotation.ManagedBean".equals(annotation.getQualifiedName())) {
            String description = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.usingManagedBean.wrong");
            // The fix receives both the short name and the fully qualified name of the replacement
            // annotation.
            holder.registerProblem(annotation,
                    description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                    new ReplaceAnnotationFix("Component", "org.springframework.stereotype.Component", true));
        }
    }
}
