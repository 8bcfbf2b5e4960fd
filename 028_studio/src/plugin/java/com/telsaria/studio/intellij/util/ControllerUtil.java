/*
 * Helpers for screen controller classes: reading the id an injected field refers to, classifying
 * injected fields by what they hold, and collecting controller methods across the class hierarchy.
 * getInjectableType is the core classifier, and isDatasourceActionOrComponent builds on it.
 * gatherCompliantMethods relies on isSystemControllerClass to decide where the walk up the
 * superclass chain stops. All methods are static and keep no state.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.InfrastructureInterfaces;
import com.telsaria.studio.intellij.metadata.ScreensApiInterfaces;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.Predicate;
import com.jgoodies.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.jetbrains.annotations.Nullable;

public class ControllerUtil {
    @Nullable
    public static String getComponentId(PsiField field) {
        PsiAnnotationMemberValue value = null;
        PsiAnnotation namedAnnotation = AnnotationUtil.findAnnotation(field, "javax.inject.Named");
        if (namedAnnotation != null) {
            value = namedAnnotation.findDeclaredAttributeValue("value");
        } else {
            PsiAnnotation resourceAnnotation = AnnotationUtil.findAnnotation(field, Resource.class.getName());
            if (resourceAnnotation != null) {
                value = resourceAnnotation.findDeclaredAttributeValue("name");
            } else {
                if (AnnotationUtil.findAnnotation(field, "javax.inject.Inject") != null) {
                    return field.getName();
                }
            }
        }

        if (value == null)
            return null;

        // The attribute expression is turned into the returned string by MetadataUtil.getValue.
        return MetadataUtil.getValue(value);
    }

    /**
     * Classes without a qualified name, such as anonymous classes, are never treated as system
     * classes.
     */
    public static boolean isSystemControllerClass(PsiClass pc) {
        String qualifiedName = pc.getQualifiedName();
        return qualifiedName != null && qualifiedName.startsWith("com.telsaria.cuba.gui.components");
    }

    /**
     * The result keeps the collection order: the class's own methods first, then those of each
     * superclass in turn.
     */
    public static List<PsiMethod> gatherCompliantMethods(PsiClass pc, Predicate<PsiMethod> predicate) {
        List<PsiMethod> nonSystem = gatherNonSystemMethods(pc);
        List<PsiMethod> compliant = new ArrayList<>();
        for (PsiMethod method : nonSystem) {
            if (predicate.apply(method)) {
                compliant.add(method);
            }
        }

        return compliant;
    }

    /**
     * Walks up the superclass chain and stops before the first superclass in the system components
     * package, or at a missing superclass. The methods of pc are always included, even when pc
     * itself is a system class. getMethods lists only the methods declared in each class, so an
     * overriding method and the method it overrides both appear.
     */
    private static List<PsiMethod> gatherNonSystemMethods(PsiClass pc) {
        List<PsiMethod> methods = new ArrayList<>();
        methods.addAll(Arrays.asList(pc.getMethods()));

        PsiClass superClass = pc.getSuperClass();
        if (superClass != null && !isSystemControllerClass(superClass)) {
            methods.addAll(gatherNonSystemMethods(superClass));
        }

        return methods;
    }

    /**
     * True only for ACTION, COMPONENT and DATASOURCE results; data containers, data loaders and
     * every non-GUI type give false.
     */
    public static boolean isDatasourceActionOrComponent(PsiField field) {
        InjectableObject.Type injectableType = getInjectableType(field);
        return injectableType == InjectableObject.Type.ACTION || injectableType == InjectableObject.Type.COMPONENT || injectableType == InjectableObject.Type.DATASOURCE;
    }

    /**
     * A field without Autowired, such as one using Inject or Resource, counts as required. With
     * Autowired, the result is true only when the required attribute yields Boolean.TRUE; any
     * other result, including null, gives false.
     */
    public static boolean isInjectedFieldRequired(PsiField psiField) {
        PsiAnnotation annotation = psiField.getAnnotation("org.springframework.beans.factory.annotation.Autowired");
        if (annotation == null) {
            return true;
        }

        return CubaAnnotationUtil.getBooleanAttributeValue(annotation, "required") == Boolean.TRUE;
    }

    /**
     * Screen controller counterpart of BeanUtil's classifier. It adds GUI types and screen API
     * interfaces to the infrastructure, config and service checks, and it has no project bean
     * search. The GUI checks come first, so a type that extends both Action and Component is
     * reported as ACTION.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Nullable
    public static InjectableObject.Type getInjectableType(PsiField field) {
        PsiType type = field.getType();
        if (!(type instanceof PsiClassType)) {
            return null;
        }

        final PsiClass pc = ((PsiClassType) type).resolve();
        if (pc == null)
            return null;

        if (!MetadataUtil.hasAnnotation(field, "javax.inject.Inject") && !MetadataUtil.hasAnnotation(field, "javax.inject.Named")
                && !MetadataUtil.hasAnnotation(field, Resource.class.getName())) {
            return null;
        }

        // Each of these four checks also matches the base type itself by qualified name, so a
        // field declared exactly as InstanceContainer is a DATA_CONTAINER.
        if (InheritanceUtil.isInheritor(pc, "com.telsaria.cuba.gui.model.InstanceContainer") || "com.telsaria.cuba.gui.model.InstanceContainer".equals(pc.getQualifiedName())) {
            return InjectableObject.Type.DATA_CONTAINER;
        }

        if (InheritanceUtil.isInheritor(pc, "com.telsaria.cuba.gui.model.DataLoader") || "com.telsaria.cuba.gui.model.DataLoader".equals(pc.getQualifiedName())) {
            return InjectableObject.Type.DATA_LOADER;
        }

        if (InheritanceUtil.isInheritor(pc, "com.telsaria.cuba.gui.data.Datasource") || "com.telsaria.cuba.gui.data.Datasource".equals(pc.getQualifiedName())) {
            return InjectableObject.Type.DATASOURCE;
        }

        if (InheritanceUtil.isInheritor(pc, "com.telsaria.cuba.gui.components.Action") || "com.telsaria.cuba.gui.components.Action".equals(pc.getQualifiedName())) {
            return InjectableObject.Type.ACTION;
        }

        // Component gets only the inheritor test, with no exact-name comparison.
        if (InheritanceUtil.isInheritor(pc, "com.telsaria.cuba.gui.components.Component")) {
            return InjectableObject.Type.COMPONENT;
        }

        Project project = field.getProject();
        if (InfrastructureInterfaces.get(project, field).contains(pc.getQualifiedName()))
            return InjectableObject.Type.INFRASTRUCTURE;

        if (MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.core.config.Config", true)) {
            return InjectableObject.Type.CONFIG;
        }

        // Screen API interfaces are tested after config, so an interface that is in that list and
        // also extends Config is reported as CONFIG.
        if (ScreensApiInterfaces.get(project).contains(pc.getQualifiedName()))
            return InjectableObject.Type.SCREEN_API;

        MiddlewareServiceSearch middlewareSearch = MiddlewareServiceSearch.getInstance(project);
        final boolean[] found = new boolean[]{false};
        middlewareSearch.walk(field, new MiddlewareServiceSearch.Visitor() {
            @Override
            public boolean visit(XmlTag tag, String beanName, PsiClass candidate) {
                // As in BeanUtil, service candidates match only on an equal qualified name.
                if (Objects.equals(candidate.getQualifiedName(), pc.getQualifiedName())) {
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        if (found[0])
            return InjectableObject.Type.SERVICE;

        return null;
    }
}
