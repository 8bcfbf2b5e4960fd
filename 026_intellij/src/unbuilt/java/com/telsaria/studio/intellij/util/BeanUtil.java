/*
 * Classifies a field as one of the injectable object kinds used by the generator UI, or returns
 * null. The field must have a class type that resolves and must carry one of four injection
 * annotations. The resolved class is then tested against infrastructure interfaces, config
 * interfaces, services and project beans in that order, and the first match wins.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.InfrastructureInterfaces;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

import javax.annotation.Resource;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UField;
import org.jetbrains.uast.UastUtils;

public class BeanUtil {

    @Nullable
    public static InjectableObject.Type getInjectableType(PsiClass pc, PsiField field) {
        PsiType type = field.getType();
        if (!(type instanceof PsiClassType)) {
            return null;
        }
        PsiClass propertyClass = ((PsiClassType) type).resolve();
        if (propertyClass == null) {
            return null;
        }

        // Annotations are read through the UAST view of the field; a field that has no UAST
        // counterpart is not classified.
        UField uField = UastUtils.findContaining(field, UField.class);
        if (uField == null) {
            return null;
        }

        // The nested lookups are only a gate: which annotation matched is never used afterwards,
        // so any one of the four is enough.
        UAnnotation uAnnotation = uField.findAnnotation("javax.inject.Inject");

        if (uAnnotation == null) {
            uAnnotation = uField.findAnnotation("javax.inject.Named");
            if (uAnnotation == null) {
                uAnnotation = uField.findAnnotation(Resource.class.getName());
                if (uAnnotation == null) {
                    uAnnotation = uField.findAnnotation("org.springframework.beans.factory.annotation.Autowired");
                    if (uAnnotation == null) {
                        return null;
                    }
                }
            }
        }

        Project project = field.getProject();
        // Infrastructure is tested first, so a type on that list is never reported as config,
        // service or bean, even if it would pass those tests too.
        if (InfrastructureInterfaces.get(project, field).contains(propertyClass.getQualifiedName())) {
            return InjectableObject.Type.INFRASTRUCTURE;
        }

        if (InjectableTypeUtil.isCubaInterfaceConfig(propertyClass)) {
            return InjectableObject.Type.CONFIG;
        }

        if (InjectableTypeUtil.isService(project, field, propertyClass)) {
            return InjectableObject.Type.SERVICE;
        }

        if (InjectableTypeUtil.isProjectBean(project, pc, propertyClass)) {
            return InjectableObject.Type.PROJECT_BEANS;
        }

        return null;
    }
}
