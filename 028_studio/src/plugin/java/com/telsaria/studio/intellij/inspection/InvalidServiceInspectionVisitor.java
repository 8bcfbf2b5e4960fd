/*
 * Visits every class and, for classes annotated with Spring's @Service, reports two independent
 * problems on that annotation. The first fires when the class is not in the CORE module. The
 * second fires when none of its supertypes has a name ending in "Service". One annotation can
 * carry both problems.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.InheritanceUtil;

import java.util.concurrent.atomic.AtomicBoolean;

class InvalidServiceInspectionVisitor extends JavaElementVisitor {
    private ProblemsHolder holder;
    final InvalidServiceInspection inspection;

    InvalidServiceInspectionVisitor(InvalidServiceInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitClass(PsiClass aClass) {
        super.visitClass(aClass);
        PsiAnnotation serviceAnnotation = aClass.getAnnotation("org.springframework.stereotype.Service");
        if (serviceAnnotation != null) {
            Module module = ModuleUtil.findModuleForFile(aClass.getContainingFile());
            // A file that belongs to no module counts as outside CORE and is reported.
            if (module == null || CubaModule.fromModule(module) != CubaModule.CORE) {
                holder.registerProblem(serviceAnnotation,
                        "Service bean can be located only inside CORE module",
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
            }

            // A local boolean cannot be reassigned inside the lambda, so the result is carried in
            // an AtomicBoolean.
            AtomicBoolean isImplementingService = new AtomicBoolean(false);
            // Passing false leaves the class itself out, so a class named OrderService does not
            // pass by its own name. Returning false stops the walk at the first match. For
            // example, OrderServiceBean implementing OrderService sets the flag at OrderService.
            // Supertypes with a null name are skipped.
            InheritanceUtil.processSupers(aClass, false, aClass1 -> {
                if (aClass1.getName() != null && aClass1.getName().endsWith("Service")) {
                    isImplementingService.set(true);
                    return false;
                }
                return true;
            });

            if (!isImplementingService.get()) {
                holder.registerProblem(serviceAnnotation,
                        "Service bean must implement an interface with a name that ends with 'Service'",
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
            }
        }
    }

}
