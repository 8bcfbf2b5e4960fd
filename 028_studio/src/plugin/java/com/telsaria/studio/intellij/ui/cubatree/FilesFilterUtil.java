/*
 * Static predicates that sort a PSI element, usually a file, into the categories the tree sections
 * filter by: entity, enum, UI, service, managed bean, entity listener, role and REST API
 * configuration. The Java checks look at each top-level class the file declares and succeed as
 * soon as one matches. isEntity, isService, isManagedBean, isEntityListener and the
 * class-hierarchy branch of isUi return false while the IDE is indexing (dumb mode) instead of
 * touching indexes. The XML check reads the file's namespace and matches it against a schema URL
 * pattern.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaRoles;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.xml.XmlFile;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class FilesFilterUtil {
    private static final String SERVICE_ANNOTATION = "org.springframework.stereotype.Service";
    private static final String COMPONENT_ANNOTATION = "org.springframework.stereotype.Component";

    /**
     * Listener interfaces are matched by qualified name against every interface anywhere in a
     * class's supertype hierarchy, not only the ones it implements directly.
     */
    private static final Set<String> LISTENERS = ImmutableSet.<String>builder()
            .add("com.telsaria.cuba.core.listener.AfterDeleteEntityListener")
            .add("com.telsaria.cuba.core.listener.AfterInsertEntityListener")
            .add("com.telsaria.cuba.core.listener.AfterUpdateEntityListener")
            .add("com.telsaria.cuba.core.listener.BeforeAttachEntityListener")
            .add("com.telsaria.cuba.core.listener.BeforeDeleteEntityListener")
            .add("com.telsaria.cuba.core.listener.BeforeDetachEntityListener")
            .add("com.telsaria.cuba.core.listener.BeforeInsertEntityListener")
            .add("com.telsaria.cuba.core.listener.BeforeUpdateEntityListener")
            .build();

    /**
     * The %s is filled with a schema name; the optional group accepts an inserted version segment
     * such as /6.1 before it, so versioned and unversioned namespaces both match.
     */
    private static final String XMLNS_REGEXP_TEMPLATE = "http://schemas\\.telsaria\\.com/cuba(?:/(\\d+\\.\\d+))?/%s\\.xsd";
    private static final String WINDOW_XSD = "window";
    private static final String REST_QUERIES_XSD = "rest-queries";
    private static final String REST_SERVICES_XSD = "rest-services";
    private static final String REST_SERVICES_V2_XSD = "rest-services-v2";
    private static final String DESKTOP_APP_SUPER = "com.telsaria.cuba.desktop.App";

    public static boolean isEntity(@Nullable PsiElement element) {
        return element instanceof PsiJavaFile &&
                checkDumbMode(element) &&
                StreamEx.of(((PsiJavaFile) element).getClasses()).anyMatch(MetadataUtil::isEntity);
    }

    public static boolean isEnum(@Nullable PsiElement element) {
        return element instanceof PsiJavaFile && ReadAction.compute(() ->
                StreamEx.of(((PsiJavaFile) element).getClasses()).anyMatch(PsiClass::isEnum));
    }

    public static boolean isEnum(PsiClass psiClass) {
        return ReadAction.compute(psiClass::isEnum);
    }

    /**
     * Three routes to true: the element is itself a window descriptor, a sibling file in the same
     * directory is one, or a top-level Java class has the desktop App class somewhere among its
     * supertypes.
     */
    public static boolean isUi(@Nullable PsiElement element) {
        return CubaWindows.isWindowDescriptor(element)
                || isContainsScreenInParentDir(element)
                || element instanceof PsiJavaFile &&
                    checkDumbMode(element) &&
                    ReadAction.compute(() ->
                            StreamEx.of(((PsiJavaFile) element).getClasses())
                                    .flatMap(psiClass -> flatTree(psiClass, PsiClass::getSupers))
                                    .anyMatch(psiClass -> DESKTOP_APP_SUPER.equals(psiClass.getQualifiedName())));
    }

    /**
     * Non-files and files without a parent directory count as no match.
     */
    private static boolean isContainsScreenInParentDir(PsiElement element) {
        if(!(element instanceof PsiFile))
            return false;

        PsiDirectory directory = ((PsiFile) element).getParent();
        if (directory == null)
            return false;

        for (PsiFile file : directory.getFiles())
            if(CubaWindows.isWindowDescriptor(file))
                return true;
        return false;
    }

    /**
     * Accepts any PsiClassOwner, not only Java files, but interfaces are skipped, so only a
     * concrete class carrying the Service annotation matches.
     */
    public static boolean isService(@Nullable PsiElement element) {
        return element instanceof PsiClassOwner &&
                checkDumbMode(element) &&
                ReadAction.compute(() -> StreamEx.of(((PsiClassOwner) element).getClasses())
                        .anyMatch(psiClass -> !psiClass.isInterface() && isService(psiClass)));
    }

    public static boolean isManagedBean(@Nullable PsiElement element) {
        return element instanceof PsiJavaFile &&
                checkDumbMode(element) &&
                ReadAction.compute(() ->
                            StreamEx.of(((PsiJavaFile) element).getClasses())
                                    .anyMatch(psiClass -> {
                                        // An interface counts as a managed bean if any inheritor
                                        // found by the search carries the Component annotation; a
                                        // class counts only if it carries it itself.
                                        if (psiClass.isInterface()) {
                                            return StreamEx.of(ClassInheritorsSearch.search(psiClass).findAll())
                                                    .anyMatch(FilesFilterUtil::isComponent);
                                        } else {
                                            return isComponent(psiClass);
                                        }
                                    })
        );
    }

    public static boolean isEntityListener(@Nullable PsiElement element) {
        return element instanceof PsiJavaFile &&
                checkDumbMode(element) &&
                ReadAction.compute(() -> StreamEx.of(((PsiJavaFile) element).getClasses())
                        .anyMatch(li -> StreamEx.of(getInterfaces(li))
                                .anyMatch(i -> LISTENERS.contains(i.getQualifiedName())))
        );
    }

    public static boolean isRole(PsiElement maybeRole) {
        return maybeRole instanceof PsiClassOwner
                && StreamEx.of(((PsiClassOwner) maybeRole).getClasses()).anyMatch(CubaRoles::isRole);
    }

    /**
     * The file matches if its namespace fits any one of the three REST schema names.
     */
    public static boolean isRestApi(@Nullable PsiElement element) {
        return element instanceof XmlFile
                && ReadAction.compute(() -> checkXmlFile((XmlFile) element, REST_QUERIES_XSD, REST_SERVICES_XSD, REST_SERVICES_V2_XSD));
    }

    /**
     * Only annotations placed directly on the class are checked, by exact qualified name.
     */
    private static boolean isService(PsiClass psiClass) {
        return StreamEx.of(psiClass.getAnnotations())
                .anyMatch(a -> SERVICE_ANNOTATION.equals(a.getQualifiedName()));
    }

    private static boolean isComponent(PsiClass psiClass) {
        return StreamEx.of(psiClass.getAnnotations())
                .anyMatch(a -> COMPONENT_ANNOTATION.equals(a.getQualifiedName()));
    }

    /**
     * Walks each direct supertype and all of its ancestors, then keeps the interfaces; an
     * interface reached by two paths appears twice, which anyMatch tolerates.
     */
    private static List<PsiClass> getInterfaces(PsiClass psiClass) {
        return StreamEx.of(psiClass.getSupers())
                .flatMap(psiClasses -> flatTree(psiClasses, PsiClass::getSupers))
                .filter(PsiClass::isInterface)
                .toList();

    }

    private static <T> StreamEx<T> flatTree(T t, Function<T, ? extends T[]> childrenExtractor) {
        return StreamEx.of(t)
                .append(StreamEx.of(childrenExtractor.apply(t))
                        .flatMap(tt -> flatTree(tt, childrenExtractor)));
    }

    /**
     * A file with no namespace is rejected before any pattern is built.
     */
    private static boolean checkXmlFile(XmlFile xmlFile, String... types) {
        String xmlns = XmlHelper.getNamespace(xmlFile);
        return xmlns != null
                && StreamEx.of(types)
                    .anyMatch(t -> regexpMatcher(xmlns, String.format(XMLNS_REGEXP_TEMPLATE, t)));
    }

    private static boolean regexpMatcher(String text, String pattern) {
        // The pattern is compiled on every call, and matches() requires the whole namespace to
        // fit, so trailing text fails.
        return Pattern.compile(pattern).matcher(text).matches();
    }

    private static boolean checkDumbMode(PsiElement element) {
        return !DumbService.getInstance(element.getProject()).isDumb();
    }
}
