/*
 * Reads screen-controller annotations from PSI classes and finds the XML descriptor that a
 * controller names. The descriptor path comes from UiDescriptor on the class or on the nearest
 * superclass that carries it, taking path first and value second. The screen id comes from
 * UiController on the class itself, checking id and then value in the same order.
 * findUiControllerDescriptor looks up that path as a file inside each directory of the
 * controller's package.
 */
package com.telsaria.studio.backend.screen;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.xml.XmlFile;

import java.util.Arrays;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class UiControllerUtils {

    @Nullable
    public static String getDescriptorPath(PsiClass controller) {
        PsiAnnotation annotation = findDescriptorAnnotation(controller);
        if (annotation == null) {
            return null;
        }

        // Blank or missing attributes are skipped, so an annotation whose path is empty but whose
        // value is set returns value, and one with both blank returns null.
        return StreamEx.of(Arrays.asList("path", "value"))
                .map(attrName -> AnnotationUtil.getStringAttributeValue(annotation, attrName))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    public static PsiAnnotation findDescriptorAnnotation(PsiClass controller) {
        return findAnnotationIncludeParents(controller, "com.telsaria.cuba.gui.screen.UiDescriptor");
    }

    /**
     * Walks up the superclass chain and stops at the first class that carries the annotation;
     * returns null when the chain ends without a match.
     */
    private static PsiAnnotation findAnnotationIncludeParents(PsiClass psiClass, String annotationFqn) {
        PsiAnnotation annotation = null;
        PsiClass clazz = psiClass;
        while (annotation == null && clazz != null) {
            annotation = clazz.getAnnotation(annotationFqn);
            clazz = clazz.getSuperClass();
        }

        return annotation;
    }

    public static String getId(PsiClass controller) {
        // Unlike the descriptor lookup, superclasses are not searched here, so an inherited
        // UiController is not seen.
        PsiAnnotation annotation = controller.getAnnotation("com.telsaria.cuba.gui.screen.UiController");
        if (annotation == null) {
            return null;
        }

        return StreamEx.of(Arrays.asList("id", "value"))
                .map(attrName -> AnnotationUtil.getStringAttributeValue(annotation, attrName))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the attribute's value element rather than its text, so callers can point at it in
     * source; id is tried before value, and an attribute whose string is blank is passed over.
     */
    @Nullable
    public static PsiAnnotationMemberValue findIdParameter(@Nullable PsiAnnotation annotation) {
        if (annotation == null) {
            return null;
        }

        for (String attrName : Arrays.asList("id", "value")) {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(attrName);
            if (value != null) {
                String id = AnnotationUtil.getStringAttributeValue(value);
                if (StringUtils.isNotBlank(id)) {
                    return value;
                }
            }
        }

        return null;
    }

    public static XmlFile findUiControllerDescriptor(PsiClass controller) {
        String descriptorPath = getDescriptorPath(controller);
        if (descriptorPath == null) {
            return null;
        }

        PsiFile containingFile = controller.getContainingFile();
        // Expects the controller to sit in a class-owning file such as a Java source, since the
        // cast needs one to read the package name.
        String packageName = ((PsiClassOwner) containingFile).getPackageName();
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(controller.getProject());
        PsiPackage aPackage = psiFacade.findPackage(packageName);
        if (aPackage == null) {
            return null;
        }

        // A package can span several source roots, so each of its directories is tried in turn and
        // the first match that is an XmlFile is returned.
        PsiDirectory[] directories = aPackage.getDirectories();
        for (PsiDirectory directory : directories) {
            PsiFile file = directory.findFile(descriptorPath);
            if (file instanceof XmlFile) {
                return (XmlFile) file;
            }

        }

        return null;
    }
}
