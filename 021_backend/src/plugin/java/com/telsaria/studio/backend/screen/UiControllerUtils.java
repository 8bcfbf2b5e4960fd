/*
 * Finds the XML descriptor that a screen controller or composite component class points to through
 * its annotations, and links composite components with their loader classes. Descriptor
 * annotations are looked up on the class and then up its superclass chain, and the path is read
 * from the "path" attribute, falling back to "value". The descriptor file is searched first in
 * every directory of the class's own package and then across the whole project and library scope.
 * The loader and component lookups scan only classes in the same package, matching them by the
 * generic type arguments in their extends clauses.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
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
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UiControllerUtils {

    @Nullable
    public static String getDescriptorPath(PsiClass pc) {
        return getUIDescriptorPath(pc, UiControllerUtils::findDescriptorAnnotation);
    }

    @Nullable
    public static String getCompositeDescriptorPath(PsiClass pc) {
        return getUIDescriptorPath(pc, UiControllerUtils::findCompositeDescriptorAnnotation);
    }

    @Nullable
    public static String getUIDescriptorPath(PsiClass pc, @NotNull Function<PsiClass, PsiAnnotation> psiAnnotationLoader) {
        PsiAnnotation annotation = psiAnnotationLoader.apply(pc);

        if (annotation == null) return null;

        StreamEx<String> path = StreamEx.of(Arrays.asList("path", "value"))
                .map(attr -> CubaAnnotationUtil.getStringAttributeValue(annotation, attr))
                .filter(StringUtils::isNotBlank);

        return path.findFirst().orElse(null);
    }

    public static PsiAnnotation findDescriptorAnnotation(PsiClass pc) {
        return findAnnotationIncludeParents(pc, "com.telsaria.cuba.gui.screen.UiDescriptor");
    }

    public static PsiAnnotation findCompositeDescriptorAnnotation(PsiClass pc) {
        return findAnnotationIncludeParents(pc, "com.telsaria.cuba.web.gui.components.CompositeDescriptor");
    }

    /**
     * Stops at the first class, starting with pc itself, that carries the annotation, so the
     * nearest declaration wins. The loop ends with null once getSuperClass runs out of parents.
     */
    private static PsiAnnotation findAnnotationIncludeParents(PsiClass pc, String annotationFQN) {
        PsiAnnotation annotation = null;
        while (annotation == null && pc != null) {
            annotation = pc.getAnnotation(annotationFQN);
            pc = pc.getSuperClass();
        }
        return annotation;
    }

    /**
     * Unlike the descriptor lookup, this reads the annotation from the given class only, not from
     * its parents. "id" takes precedence over "value", and blank values count as absent.
     */
    @Nullable
    public static String getId(@NotNull PsiClass controllerClass) {
        PsiAnnotation annotation = controllerClass.getAnnotation("com.telsaria.cuba.gui.screen.UiController");

        if (annotation == null) return null;

        StreamEx<String> path = StreamEx.of(Arrays.asList("id", "value"))
                .map(attr -> CubaAnnotationUtil.getStringAttributeValue(annotation, attr))
                .filter(StringUtils::isNotBlank);

        return path.findFirst().orElse(null);
    }

    /**
     * Returns the attribute element itself rather than its text, so callers get the PSI node that
     * holds the id. It uses the same "id" then "value" order and skip-blank rule as getId.
     */
    @Contract("null -> null")
    @Nullable
    public static PsiAnnotationMemberValue findIdParameter(@Nullable PsiAnnotation annotation) {
        if (annotation == null) return null;
        for (String attr : Arrays.asList("id", "value")) {
            PsiAnnotationMemberValue attrMemberValue = annotation.findAttributeValue(attr);
            if (attrMemberValue != null && StringUtils.isNotBlank(CubaAnnotationUtil.getStringAttributeValue(attrMemberValue))) {
                return attrMemberValue;
            }
        }
        return null;
    }

    public static XmlFile findUiControllerDescriptor(PsiClass pc) {
        return findUiControllerDescriptor(pc, UiControllerUtils::getDescriptorPath);
    }

    @Nullable
    public static XmlFile findCompositeDescriptor(PsiClass pc) {
        return findUiControllerDescriptor(pc, UiControllerUtils::getCompositeDescriptorPath);
    }

    /**
     * Returns null, not an empty list, when the controller's package cannot be resolved. The
     * containing file is cast to PsiClassOwner without a check.
     */
    public static List<PsiClass> findCompositeLoader(PsiClass controllerClass) {
        PsiClassOwner currentFile = (PsiClassOwner) controllerClass.getContainingFile();
        String packageName = currentFile.getPackageName();
        PsiPackage aPackage = JavaPsiFacade.getInstance(controllerClass.getProject())
                .findPackage(packageName);
        if (aPackage == null) return null;

        // Keeps ComponentLoader inheritors whose extends clause has a type argument equal to the
        // controller's qualified name. For example, FooLoader extends SomeLoader<com.x.Foo>
        // matches the controller com.x.Foo.
        return StreamEx.of(aPackage.getDirectories())
                .flatArray(PsiDirectory::getFiles)
                .map(file -> (file instanceof PsiClassOwner) ? (PsiClassOwner) file : null)
                .nonNull()
                .flatArray(classOwner -> classOwner.getClasses())
                .filter(pc -> MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false))
                .filter(pc -> StreamEx.of(pc.getExtendsListTypes())
                        .flatArray(e -> e.getParameters())
                        .map(t -> t.getCanonicalText())
                        .nonNull()
                        .anyMatch(t -> t.equals(controllerClass.getQualifiedName()))
                )
                .toList();
    }

    /**
     * Works in the opposite direction to findCompositeLoader: it collects the canonical texts of
     * the loader's extends type arguments as candidate component names.
     */
    public static List<PsiClass> findCompositeComponentsByLoader(PsiClass loaderClass) {        // todo constants
        Set<String> componentFqn = StreamEx.of(loaderClass.getExtendsListTypes())
                .flatArray(e -> e.getParameters())
                .map(t -> t.getCanonicalText())
                .toSet();

        // todo deep components search -- попробовать StreamEx expandable
        PsiClassOwner currentFile = (PsiClassOwner) loaderClass.getContainingFile();
        String packageName = currentFile.getPackageName();
        PsiPackage sameLevelPackage = JavaPsiFacade.getInstance(loaderClass.getProject())
                .findPackage(packageName);
        if (sameLevelPackage == null) return null;

        // Every class in every file of the loader's package, across all of that package's
        // directories.
        List<PsiClass> classes = StreamEx.of(sameLevelPackage.getDirectories())
                .flatArray(PsiDirectory::getFiles)
                .map(file -> (file instanceof PsiClassOwner) ? (PsiClassOwner) file : null)
                .nonNull()
                .flatArray(classOwner -> classOwner.getClasses())
                .toList();

        List<PsiClass> returnList = new ArrayList<>();
        for (PsiClass aClass : classes) {
            // The annotation must sit directly on the class, unlike
            // findCompositeDescriptorAnnotation, which also checks parents.
            if (aClass.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor")
                    && componentFqn.contains(aClass.getQualifiedName())) {
                returnList.add(aClass);
            }
        }

        return returnList;
    }

    /**
     * The path is looked up as a file name inside each directory of the class's package, and the
     * first match that is XML wins. If the package itself cannot be resolved, it returns null
     * without trying the global search.
     */
    @Nullable
    public static XmlFile findUiControllerDescriptor(PsiClass pc, @NotNull Function<PsiClass, String> descriptorPathLoader) {
        String path = descriptorPathLoader.apply(pc);
        if (path == null) return null;

        // search in same level
        PsiClassOwner currentFile = (PsiClassOwner) pc.getContainingFile();
        String packageName = currentFile.getPackageName();
        PsiPackage sameLevelPackage = JavaPsiFacade.getInstance(pc.getProject())
                .findPackage(packageName);
        if (sameLevelPackage == null) return null;

        for (PsiDirectory directory : sameLevelPackage.getDirectories()) {
            PsiFile file = directory.findFile(path);
            if (file instanceof XmlFile) {
                return (XmlFile) file;
            }
        }

        // Falls back to a search over all project and library files when no same-package directory
        // holds the file.
        return SearchHelper.getInstance(pc.getProject())
                .findFile(path, XmlFile.class, GlobalSearchScope.allScope(pc.getProject()));
    }
}
