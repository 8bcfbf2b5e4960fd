/*
 * Marks a class as implicitly used when two conditions hold. It must implement an interface from
 * the listeners package whose name ends in "EntityListener". The entity class given as that
 * interface's first type argument must also list this class's qualified name in its Listeners
 * annotation. Implemented interfaces are checked in turn, and the first match returns true. The
 * annotation value may be a single constant or an array initializer; each element is evaluated as
 * a compile-time constant and compared with the class's fully qualified name.
 */
package com.telsaria.studio.intellij.usages;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiConstantEvaluationHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.Nullable;

public class EntityListenerImplicitUsageProvider implements ImplicitUsageProvider {

    private static final String LISTENERS_PACKAGE = "com.telsaria.cuba.core.listener";

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiClass) {
            return isEntityListener((PsiClass) element);
        }
        return false;
    }

    private boolean isEntityListener(PsiClass entityClass) {
        // Interfaces that do not resolve are skipped rather than failing the whole check.
        for (PsiClassType implementing : entityClass.getImplementsListTypes()) {
            PsiClass implementingResolved = implementing.resolve();
            if (implementingResolved == null) {
                continue;
            }
            String ifaceQualifiedName = implementingResolved.getQualifiedName();
            // A plain prefix test, so interfaces in subpackages of the listeners package also
            // qualify.
            if (ifaceQualifiedName != null
                    && ifaceQualifiedName.startsWith(LISTENERS_PACKAGE)
                    && ifaceQualifiedName.endsWith("EntityListener")
            ) {
                // For example, implementing BeforeInsertEntityListener<Order> yields Order; a raw
                // type gives null and that interface is skipped.
                PsiClass entity = getFirstGenericParameter(implementing);
                if (entity == null) {
                    continue;
                }
                if (listenersAnnotationParamExists(entity, entityClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private PsiClass getFirstGenericParameter(PsiClassType psiClassType) {
        PsiType[] genericParameters = psiClassType.getParameters();
        if (genericParameters.length < 1) {
            return null;
        }
        // Gives null when the first argument does not resolve to a class.
        return PsiUtil.resolveClassInClassTypeOnly(genericParameters[0]);
    }

    /**
     * The first argument is the entity from the type argument; searchedValue is the listener class
     * whose qualified name must appear in the entity's annotation. An anonymous or local listener
     * has no qualified name and never matches.
     */
    private boolean listenersAnnotationParamExists(PsiClass entityClass, PsiClass searchedValue) {
        String fqn = searchedValue.getQualifiedName();
        if (fqn == null) {
            return false;
        }
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass,
                "com.telsaria.cuba.core.entity.annotation.Listeners");
        if (annotation == null) {
            return false;
        }
        // A null name selects the annotation's value attribute.
        PsiAnnotationMemberValue annotationParam = annotation.findAttributeValue(null);
        if (annotationParam == null) {
            return false;
        }
        Project project = entityClass.getProject();
        PsiConstantEvaluationHelper evaluationHelper = JavaPsiFacade.getInstance(project).getConstantEvaluationHelper();
        // Single-value form, e.g. a Listeners annotation holding one class-name string, compared
        // directly with the qualified name.
        if (!(annotationParam instanceof PsiArrayInitializerMemberValue)
                && fqn.equals(evaluationHelper.computeConstantExpression(annotationParam))) {
            return true;
        }
        if (!(annotationParam instanceof PsiArrayInitializerMemberValue)) {
            return false;
        }
        // Array form: any element equal to the qualified name counts. Elements that are not
        // constant expressions evaluate to null and never match.
        for (PsiAnnotationMemberValue value : ((PsiArrayInitializerMemberValue) annotationParam).getInitializers()) {
            if (fqn.equals(evaluationHelper.computeConstantExpression(value))) {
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
}
