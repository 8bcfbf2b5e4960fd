/*
 * Static helpers that read UI controller annotations and resolve related files and classes through
 * the IDE's PSI. A descriptor path comes from the UiDescriptor or CompositeDescriptor annotation
 * on the class or its nearest annotated superclass, reading "path" before "value".
 * findUiControllerDescriptor resolves that path first in the directories of the class's own
 * package, then in the project's global scope. The composite helpers pair ComponentLoader
 * subclasses with composite component classes in the same package by matching the loader's
 * extends-list type arguments to qualified names.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class UiControllerUtils {

    @Nullable
    public static String getDescriptorPath(PsiClass uiController) {
        return getUIDescriptorPath(uiController, UiControllerUtils::findDescriptorAnnotation);
    }

    @Nullable
    public static String getCompositeDescriptorPath(PsiClass uiController) {
        return getUIDescriptorPath(uiController, UiControllerUtils::findCompositeDescriptorAnnotation);
    }

    public static String getUIDescriptorPath(PsiClass uiController, Function<PsiClass, PsiAnnotation> annotationFunction) {
        PsiAnnotation annotation = annotationFunction.apply(uiController);
        if (annotation == null) return null;
        return StreamEx.of(Arrays.asList("path", "value"))
                .map(paramName -> AnnotationUtil.getStringAttributeValue(annotation, paramName))
                .filter(StringUtils::isNotBlank)
                .findFirst().orElse(null);
    }

    public static PsiAnnotation findDescriptorAnnotation(PsiClass uiController) {
        return findAnnotationIncludeParents(uiController, "com.telsaria.cuba.gui.screen.UiDescriptor");
    }

    public static PsiAnnotation findCompositeDescriptorAnnotation(PsiClass uiController) {
        return findAnnotationIncludeParents(uiController, "com.telsaria.cuba.web.gui.components.CompositeDescriptor");
    }

    /**
     * Walks up the superclass chain and stops at the first class carrying the annotation. A
     * subclass's own annotation therefore wins over an inherited one, and null results when no
     * class in the chain has it.
     */
    private static PsiAnnotation findAnnotationIncludeParents(PsiClass uiController, String annotationName) {
        PsiAnnotation annotation = null;
        PsiClass cur = uiController;
        while (annotation == null && cur != null) {
            annotation = cur.getAnnotation(annotationName);
            cur = cur.getSuperClass();
        }
        return annotation;
    }

    /**
     * Same "id"-then-"value" rule, but the UiController annotation is read only from this class,
     * not from its superclasses.
     */
    public static String getId(PsiClass layoutLoader) {
        PsiAnnotation annotation = layoutLoader.getAnnotation("com.telsaria.cuba.gui.screen.UiController");
        if (annotation == null) return null;
        return StreamEx.of(Arrays.asList("id", "value"))
                .map(idParamName -> AnnotationUtil.getStringAttributeValue(annotation, idParamName))
                .filter(StringUtils::isNotBlank)
                .findFirst().orElse(null);
    }

    /**
     * Returns the attribute element itself rather than its text, picking the first of "id" and
     * "value" whose string value is non-blank.
     */
    @Nullable
    public static PsiAnnotationMemberValue findIdParameter(@Nullable PsiAnnotation annotation) {
        if (annotation == null) return null;
        for (String name : Arrays.asList("id", "value")) {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(name);
            if (value != null && StringUtils.isNotBlank(AnnotationUtil.getStringAttributeValue(value)))
                return value;
        }
        return null;
    }

    public static XmlFile findUiControllerDescriptor(PsiClass psiClass) {
        return findUiControllerDescriptor(psiClass, UiControllerUtils::getDescriptorPath);
    }

    @Nullable
    public static XmlFile findCompositeDescriptor(PsiClass psiClass) {
        return findUiControllerDescriptor(psiClass, UiControllerUtils::getCompositeDescriptorPath);
    }

    /**
     * Scans every class in every directory of the component's package and keeps ComponentLoader
     * inheritors whose extends-list type arguments name this component. For example, XLoader
     * extends SomeLoader<p.X> matches component p.X. A package that cannot be found gives null
     * rather than an empty list.
     */
    public static List<PsiClass> findCompositeLoader(PsiClass compositeComponent) {
        String packageName = ((PsiClassOwner) compositeComponent.getContainingFile()).getPackageName();

        Project project = compositeComponent.getProject();
        PsiPackage psiPackage = JavaPsiFacade.getInstance(project).findPackage(packageName);
        if (psiPackage == null) return null;

        return StreamEx.of(psiPackage.getDirectories())
                .flatArray(PsiDirectory::getFiles)
                .filter(psiFile -> psiFile instanceof PsiClassOwner)
                .flatArray(psiFile1 -> ((PsiClassOwner) psiFile1).getClasses())
                .filter(psiClass -> MetadataUtil.isDeepInheritor(psiClass,
                        "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false))
                .filter(psiClass ->
                StreamEx.of(psiClass.getExtendsListTypes())
                        .flatArray(PsiClassType::getParameters)
                        .map(PsiType::getCanonicalText)
                        .nonNull()
                        .anyMatch(canonicalText -> canonicalText.equals(compositeComponent.getQualifiedName())))
                .toList();
    }

    /**
     * The reverse lookup collects every type argument of the loader's extends list, then keeps
     * classes in the loader's package whose qualified name is among them.
     */
    public static List<PsiClass> findCompositeComponentsByLoader(PsiClass compositeLoader) {
        Set<String> allTypes = StreamEx.of(compositeLoader.getExtendsListTypes())
                .flatArray(PsiClassType::getParameters)
                .map(PsiType::getCanonicalText)
                .toSet();
        String packageName = ((PsiClassOwner) compositeLoader.getContainingFile()).getPackageName();

        Project project = compositeLoader.getProject();
        PsiPackage psiPackage = JavaPsiFacade.getInstance(project).findPackage(packageName);
        if (psiPackage == null) return null;

        List<PsiClass> psiClasses = StreamEx.of(psiPackage.getDirectories())
                .flatArray(PsiDirectory::getFiles)
                .filter(psiFile -> psiFile instanceof PsiClassOwner)
                .flatArray(psiFile1 -> ((PsiClassOwner) psiFile1).getClasses())
                .toList();

        List<PsiClass> result = new ArrayList<>();
        for (PsiClass psiClass : psiClasses) {
            // hasAnnotation checks only the class itself, so composites that inherit
            // CompositeDescriptor from a superclass are not matched here.
            if (!psiClass.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor"))
                continue;
            if (allTypes.contains(psiClass.getQualifiedName())) result.add(psiClass);
        }
        return result;
    }

    @Nullable
    public static XmlFile findUiControllerDescriptor(PsiClass psiClass, Function<PsiClass, String> pathFunction) {
        String path = pathFunction.apply(psiClass);
        if (path == null) return null;
        String packageName = ((PsiClassOwner) psiClass.getContainingFile()).getPackageName();

        Project project = psiClass.getProject();
        PsiPackage psiPackage = JavaPsiFacade.getInstance(project).findPackage(packageName);
        if (psiPackage == null) return null;
        PsiDirectory[] directories = psiPackage.getDirectories();
        for (PsiDirectory directory : directories) {
            PsiFile file = directory.findFile(path);
            if (file instanceof XmlFile) return (XmlFile) file;
        }
        return SearchHelper.getInstance(psiClass.getProject()).findFile(
                path, XmlFile.class, GlobalSearchScope.allScope(psiClass.getProject()));
    }
}
