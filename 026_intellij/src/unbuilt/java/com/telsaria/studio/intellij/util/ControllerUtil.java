/*
 * Helpers for screen controller classes: they find the component id an injected field refers to,
 * classify injected fields by what they hold, and collect a controller's methods along its
 * superclass chain. Classification works on the UAST view of a field; the PsiField overloads look
 * up the enclosing UField and delegate, and return null when there is none. getInjectableType runs
 * a fixed sequence of checks and returns the first hit, and isDatasourceActionOrComponent builds
 * on it. Walking up the superclasses stops at the first framework GUI class.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.InfrastructureInterfaces;
import com.telsaria.studio.intellij.metadata.ScreensApiInterfaces;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.util.containers.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UField;
import org.jetbrains.uast.UastUtils;

public class ControllerUtil {
    @Nullable
    public static String getComponentId(PsiField field) {
        return getComponentId(UastUtils.findContaining(field, UField.class));
    }

    public static String getComponentId(UField field) {
        if (field == null) {
            return null;
        }

        UAnnotation uAnnotation = field.findAnnotation("javax.inject.Named");
        if (uAnnotation != null) {
            return SUastUtils.getStringAttributeFromUAnnotation(uAnnotation, "value");
        }

        UAnnotation resourceAnnotation = field.findAnnotation(Resource.class.getName());
        if (resourceAnnotation != null) {
            return SUastUtils.getStringAttributeFromUAnnotation(resourceAnnotation, "name");
        }

        UAnnotation annotation = field.findAnnotation("javax.inject.Inject");
        if (annotation != null) {
            return field.getName();
        }

        UAnnotation springAutowiredAnnotation = field.findAnnotation("org.springframework.beans.factory.annotation.Autowired");
        if (springAutowiredAnnotation != null) {
            return field.getName();
        }

        return null;
    }

    public static boolean isSystemControllerClass(PsiClass psiClass) {
        String qName = psiClass.getQualifiedName();
        // This is a prefix test, so any qualified name that starts with this string counts,
        // subpackages included.
        return qName != null && qName.startsWith("com.telsaria.cuba.gui.components");
    }

    /**
     * The result keeps the walk order: the class's own methods first, then each superclass's in
     * turn. getMethods lists only the methods a class declares, so an overridden method appears
     * once for each class that declares it.
     */
    public static List<PsiMethod> gatherCompliantMethods(PsiClass psiClass, Predicate<PsiMethod> predicate) {
        List<PsiMethod> allMethods = gatherNonSystemMethods(psiClass);

        List<PsiMethod> compliantMethods = new ArrayList<>();
        for (PsiMethod method : allMethods) {
            if (predicate.apply(method)) {
                compliantMethods.add(method);
            }
        }
        return compliantMethods;
    }

    private static List<PsiMethod> gatherNonSystemMethods(PsiClass psiClass) {
        List<PsiMethod> allMethods = new ArrayList<>(Arrays.asList(psiClass.getMethods()));

        // Recursion ends at the top of the chain or at the first system superclass, which excludes
        // that class and every class above it.
        PsiClass controllerClass = psiClass.getSuperClass();
        if (controllerClass != null
                && !isSystemControllerClass(controllerClass)) {
            allMethods.addAll(gatherNonSystemMethods(controllerClass));
        }

        return allMethods;
    }

    /**
     * Only the three UI-element kinds qualify; a null kind, from an unannotated or unresolved
     * field, gives false.
     */
    public static boolean isDatasourceActionOrComponent(PsiField psiField) {
        InjectableObject.Type injectableType = ControllerUtil.getInjectableType(psiField);
        return injectableType == InjectableObject.Type.ACTION ||
                injectableType == InjectableObject.Type.COMPONENT ||
                injectableType == InjectableObject.Type.DATASOURCE;
    }

    public static boolean isInjectedFieldRequired(PsiField psiField) {
        PsiAnnotation annotation = psiField.getAnnotation("org.springframework.beans.factory.annotation.Autowired");
        if (annotation == null) {
            return true;
        }

        return CubaAnnotationUtil.getBooleanAttributeValue(annotation, "required") == Boolean.TRUE;
    }

    @Nullable
    public static InjectableObject.Type getInjectableType(PsiField field) {
        UField uField = UastUtils.findContaining(field, UField.class);
        if (uField == null) {
            return null;
        }
        return getInjectableType(uField);
    }

    @Nullable
    public static InjectableObject.Type getInjectableType(UField field) {
        PsiType type = field.getType();
        if (!(type instanceof PsiClassType)) {
            return null;
        }
        PsiClass propertyClass = ((PsiClassType) type).resolve();
        if (propertyClass == null) {
            return null;
        }

        // This is the same gate as in BeanUtil, except that @Autowired counts only when
        // isAutowired accepts the project's platform version.
        UAnnotation uAnnotation = field.findAnnotation("javax.inject.Inject");
        if (uAnnotation == null) {
            uAnnotation = field.findAnnotation("javax.inject.Named");
            if (uAnnotation == null) {
                uAnnotation = field.findAnnotation(Resource.class.getName());
                if (uAnnotation == null && !isAutowired(field)) {
                    return null;
                }
            }
        }

        // UI supertypes are tested before any bean checks, in this order, so a type that inherits
        // from several of these bases gets the kind of the first one listed.
        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.components.Facet")) {
            return InjectableObject.Type.FACET;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.components.Timer")) {
            return InjectableObject.Type.TIMER;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.model.InstanceContainer")) {
            return InjectableObject.Type.DATA_CONTAINER;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.model.DataLoader")) {
            return InjectableObject.Type.DATA_LOADER;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.data.Datasource")) {
            return InjectableObject.Type.DATASOURCE;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.components.Action")) {
            return InjectableObject.Type.ACTION;
        }

        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.components.Component")) {
            return InjectableObject.Type.COMPONENT;
        }

        // The bean-level checks need the project, taken from the UAST context, and they use the
        // field's source PSI element as the lookup context.
        Project project = UastUtils.getUastContext(field).getProject();
        if (InfrastructureInterfaces.get(project, field.getSourcePsi()).contains(propertyClass.getQualifiedName())) {
            return InjectableObject.Type.INFRASTRUCTURE;
        }

        if (InjectableTypeUtil.isCubaInterfaceConfig(propertyClass)) {
            return InjectableObject.Type.CONFIG;
        }

        if (ScreensApiInterfaces.get(project).contains(propertyClass.getQualifiedName())) {
            return InjectableObject.Type.SCREEN_API;
        }

        if (InjectableTypeUtil.isService(project, field.getSourcePsi(), propertyClass)) {
            return InjectableObject.Type.SERVICE;
        }

        if (InjectableTypeUtil.isProjectBean(project, field.getSourcePsi(), propertyClass)) {
            return InjectableObject.Type.PROJECT_BEANS;
        }

        // ScreenFragment is tested last, so a fragment type is mapped to COMPONENT only when none
        // of the bean checks claimed it.
        if (InheritanceUtil.isInheritor(propertyClass, "com.telsaria.cuba.gui.screen.ScreenFragment")) {
            return InjectableObject.Type.COMPONENT;
        }

        return null;
    }

    private static boolean isAutowired(UField field) {
        UAnnotation uAnnotation = field.findAnnotation("org.springframework.beans.factory.annotation.Autowired");
        if (uAnnotation != null) {
            // An @Autowired field counts only on projects that PlatformVersion.platform_7_0_plus
            // accepts; without the annotation, the result is always false.
            return PlatformVersion.platform_7_0_plus(field.getPsi().getProject());
        } else {
            return false;
        }
    }
}
