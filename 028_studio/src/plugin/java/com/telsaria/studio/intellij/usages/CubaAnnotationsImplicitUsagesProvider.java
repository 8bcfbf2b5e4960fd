/*
 * Reports methods and classes as implicitly used because of annotations that frameworks act on at
 * runtime. A method counts when it is annotated PostConstruct in an entity class. It also counts
 * when it is annotated ManagedOperation in an interface annotated ManagedResource. A class counts
 * when it is an interface annotated ManagedBean or ManagedResource, or any class annotated with
 * Vaadin's Connect. Implicit reads and writes are never reported.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;

public class CubaAnnotationsImplicitUsagesProvider implements ImplicitUsageProvider {

    private static final String POST_CONSTRUCT = "javax.annotation.PostConstruct";

    private static final String MANAGED_RESOURCE = "org.springframework.jmx.export.annotation.ManagedResource";
    private static final String MANAGED_OPERATION = "org.springframework.jmx.export.annotation.ManagedOperation";

    private static final String MANAGED_BEAN = "javax.annotation.ManagedBean";

    private static final String VAADIN_CONNECT = "com.vaadin.shared.ui.Connect";

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiMethod) {
            PsiClass clazz = ((PsiMethod) element).getContainingClass();
            // A method with no containing class is never reported.
            if (clazz != null) {
                if (((PsiMethod) element).getAnnotation(POST_CONSTRUCT) != null && MetadataUtil.isEntity(clazz)) {
                    return true;
                }

                // The ManagedOperation rule holds only for methods declared in an interface.
                if (clazz.isInterface() &&
                        hasAnnotation(clazz, MANAGED_RESOURCE) &&
                        hasAnnotation(element, MANAGED_OPERATION)) {
                    return true;
                }
            }
        }

        // A method is not a PsiClass, so a method that failed both checks above falls through to
        // false.
        if (element instanceof PsiClass) {
            if (((PsiClass) element).isInterface()) {
                if (hasAnnotation(element, MANAGED_BEAN)) {
                    return true;
                }
                if (hasAnnotation(element, MANAGED_RESOURCE)) {
                    return true;
                }
            }

            // Unlike the two checks above, this applies to any class, not just interfaces.
            if (hasAnnotation(element, VAADIN_CONNECT)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }

    /**
     * Annotations are looked up by fully qualified name. Elements that are not
     * PsiModifierListOwner are treated as having no annotations.
     */
    private boolean hasAnnotation(PsiElement element, String annotationClass) {
        return element instanceof PsiModifierListOwner && ((PsiModifierListOwner) element).getAnnotation(annotationClass) != null;

    }
}
