/*
 * Reads screen metadata from controller classes. The descriptor path comes from the UiDescriptor
 * annotation on the class or its nearest annotated superclass. The screen id comes from the
 * UiController annotation on the class itself. The descriptor XML file is then found from that
 * path. In both annotations the explicit attribute wins over value when both are set.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.Arrays;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class UiControllerUtils {

    @Nullable
    public static String getDescriptorPath(PsiClass pc) {
        PsiAnnotation annotation = findDescriptorAnnotation(pc);
        if (annotation == null) {
            return null;
        }

        // Example: @UiDescriptor(value = "my-screen.xml") gives "my-screen.xml". With path also
        // set and not blank, path wins. With both blank, the result is null.
        return StreamEx.of(Arrays.asList("path", "value"))//arrays are ordered
                .map(attributeName -> AnnotationUtil.getStringAttributeValue(annotation, attributeName))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    public static PsiAnnotation findDescriptorAnnotation(PsiClass pc) {
        //custom UiController inheritors does not have UIDescriptor annotation
        return findAnnotationIncludeParents(pc, "com.telsaria.cuba.gui.screen.UiDescriptor");
    }

    private static PsiAnnotation findAnnotationIncludeParents(PsiClass pc, String fqn) {
        PsiAnnotation annotation = null;

        // Starting at pc, each superclass is tried in turn until one carries the annotation, so
        // the nearest one wins. Reaching the top of the hierarchy, or being given a null pc,
        // yields null.
        while (annotation == null && pc != null) {
            annotation = pc.getAnnotation(fqn);
            pc = pc.getSuperClass();
        }

        return annotation;
    }

    public static String getId(PsiClass pc) {
        // Unlike the descriptor, the id is read only from the class's own annotation, never from
        // superclasses.
        PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.screen.UiController");
        if (annotation == null) {
            return null;
        }

        return StreamEx.of(Arrays.asList("id", "value"))//arrays are ordered
                .map(attributeName -> AnnotationUtil.getStringAttributeValue(annotation, attributeName))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static PsiAnnotationMemberValue findIdParameter(@Nullable PsiAnnotation annotation) {
        if (annotation == null) {
            return null;
        }

        for (String attributeName : Arrays.asList("id", "value")) { // arrays are ordered
            // findAttributeValue can also return the attribute's default, which counts only if its
            // string is not blank. The value expression itself is returned, not its text.
            PsiAnnotationMemberValue idValue = annotation.findAttributeValue(attributeName);
            if (idValue != null
                    && StringUtils.isNotBlank(AnnotationUtil.getStringAttributeValue(idValue))) {
                return idValue;
            }
        }

        return null;
    }

    public static XmlFile findUiControllerDescriptor(PsiClass pc) {
        String descriptorPath = getDescriptorPath(pc);
        if (descriptorPath == null) {
            return null;
        }

        // The path is first tried relative to the controller's package, in each directory that
        // package has across source roots, and the first XML file found wins. Only if none matches
        // does the project-wide search by path run.
        PsiClassOwner containingFile = (PsiClassOwner) pc.getContainingFile();
        String packageName = containingFile.getPackageName();
        JavaPsiFacade fu = JavaPsiFacade.getInstance(pc.getProject());
        PsiPackage pp = fu.findPackage(packageName);
        if (pp == null) {
            return null;
        }
        PsiDirectory[] directories = pp.getDirectories();

        for (PsiDirectory directory : directories) {
            PsiFile file = directory.findFile(descriptorPath);
            if (file instanceof XmlFile) {
                return (XmlFile) file;
            }
        }

        GlobalSearchScope searchScope = GlobalSearchScope.allScope(pc.getProject());
        return SearchHelper.getInstance(pc.getProject())
                .findFile(descriptorPath, XmlFile.class, searchScope);
    }
}
