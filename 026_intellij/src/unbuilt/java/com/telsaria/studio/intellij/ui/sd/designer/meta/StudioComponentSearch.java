/*
 * Maps XML screen tags to Java classes and methods that carry UI metadata annotations, using
 * IntelliJ PSI searches. Class lookups run an annotated-elements search over a project-wide scope,
 * keep classes that pass a per-call filter, and return the first match. Tag-to-method lookups work
 * one level up: the parent tag is resolved to an owner class (component, then facet, then
 * element), and the child tag's local name is looked up among the owner's StudioElementsGroup or
 * StudioCollection methods. Gathering those methods walks the owner's supertypes and embedded
 * classes, tracking visited qualified names so that each supertype is handled once per gathering.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project service; callers obtain it through getInstance rather than building their own.
 */
public class StudioComponentSearch {

    private static final Logger LOGGER = Logger.getInstance(StudioComponentSearch.class);

    private final Project project;

    /**
     * Cached at construction and used by the tag lookup; the other lookups fetch the facade again
     * from the project.
     */
    private final JavaPsiFacade javaPsiFacade;

    public static StudioComponentSearch getInstance(Project project) {
        return ServiceManager.getService(project, StudioComponentSearch.class);
    }

    public StudioComponentSearch(Project project) {
        this.project = project;
        javaPsiFacade = JavaPsiFacade.getInstance(project);
    }

    /**
     * Returns null when PlatformVersion.platform_7_2_plus reports false for the project, or when
     * no matching action class exists.
     */
    @Nullable
    public PsiClass findStudioActionByType(String actionType) {
        if (!PlatformVersion.platform_7_2_plus(project))
            return null;

        List<PsiClass> actions = new ArrayList<>();
        // Each StudioAction-annotated class whose ActionType value equals actionType is collected;
        // an action class without ActionType is ignored, and a null actionType matches only a null
        // attribute value.
        walkAnnotatedClasses(GlobalSearchScope.allScope(project), "com.telsaria.cuba.gui.meta.StudioAction", pc -> {
            PsiAnnotation actionTypeAnnotation = pc.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
            if (actionTypeAnnotation != null) {
                String actionTypeName = CubaAnnotationUtil.getStringAttributeValue(actionTypeAnnotation, "value");
                if (Objects.equals(actionType, actionTypeName)) {
                    actions.add(pc);
                }
            }
            // Returning true keeps the search running over every annotated class, even after a
            // match has been found.
            return true;
        });

        // When several classes match, the first one reached by the search wins.
        return actions.isEmpty() ?  null : actions.get(0);
    }

    public Collection<PsiClass> getStudioAnnotatedClasses(String annotationName) {
        return getStudioAnnotatedClasses(annotationName, null);
    }

    /**
     * A null filter accepts every annotated class found in the project-wide scope.
     */
    public Collection<PsiClass> getStudioAnnotatedClasses(String annotationName,
                                                    @Nullable Predicate<PsiClass> filter) {
        final List<PsiClass> result = new ArrayList<>();

        walkAnnotatedClasses(GlobalSearchScope.allScope(project),
                annotationName,
                pc -> {
                    if (filter == null || filter.test(pc)) {
                        result.add(pc);
                    }
                    return true;
                });

        return result;
    }

    @Nullable
    public PsiClass findStudioComponentByTag(@NotNull XmlTag tag, String annotation, String baseClass,
                                        Function<PsiClass, String> xmlNameExtractor) {
        // Index-based searches are skipped in dumb mode, so the method returns null until indexing
        // ends.
        if (!StudioComponentsHelper.isUIMetadataEnabled(project) || DumbService.isDumb(project)) {
            return null;
        }

        List<PsiClass> result = new ArrayList<>();

        String tagName = tag.getName();

        // Without the resolved base class there is nothing to check inheritance against, so the
        // lookup returns null.
        PsiClass componentBaseClass = javaPsiFacade.findClass(baseClass, GlobalSearchScope.allScope(project));
        if (componentBaseClass == null) {
            return null;
        }

        // The search uses everythingScope here, unlike the allScope used elsewhere. A class is
        // kept only if it is the base class or inherits from it, at any depth, and if its
        // extracted XML name equals the tag name. For example, a tag named "button" matches an
        // annotated Component subclass whose extractor returns "button".
        walkAnnotatedClasses(GlobalSearchScope.everythingScope(project), annotation, pc -> {
            if (InheritanceUtil.isInheritorOrSelf(pc, componentBaseClass, true)) {
                if (Objects.equals(tagName, xmlNameExtractor.apply(pc))) {
                    result.add(pc);
                }
            }
            return true;
        });

        // Only the first match is returned; any further matches are dropped.
        return result.isEmpty() ? null : result.get(0);
    }

    @Nullable
    public PsiMethod findStudioElementsByTag(@NotNull XmlTag tag) {
        // Owner resolution uses the parent tag, because the group method is declared on the class
        // that holds the nested tag.
        PsiClass ownerClass = getParentStudioComponentClass(tag);
        if (ownerClass == null) {
            return null;
        }

        // Local name, so a namespace prefix on the tag does not affect the key.
        return findStudioElementsGroupMethod(tag.getLocalName(), ownerClass);
    }

    @Nullable
    private PsiClass getParentStudioComponentClass(@NotNull XmlTag tag) {
        // A root tag has no parent, so it can have no owner class.
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) {
            return null;
        }

        // the parent tag may be a component, a facet or an element
        PsiClass ownerClass = findStudioComponentByTag(parentTag);
        if (ownerClass == null) {
            ownerClass = findStudioFacetByTag(parentTag);
        }
        if (ownerClass == null) {
            ownerClass = findStudioElementByTag(parentTag);
        }
        if (ownerClass == null) {
            return null;
        }

        return ownerClass;
    }

    /**
     * Components must carry StudioComponent and be or inherit Component.
     */
    public PsiClass findStudioComponentByTag(@NotNull XmlTag tag) {
        return findStudioComponentByTag(tag,
                "com.telsaria.cuba.gui.meta.StudioComponent",
                "com.telsaria.cuba.gui.components.Component",
                StudioComponentsHelper::getComponentXmlName);
    }

    public PsiClass findStudioFacetByTag(XmlTag tag) {
        return findStudioComponentByTag(tag,
                "com.telsaria.cuba.gui.meta.StudioFacet",
                "com.telsaria.cuba.gui.components.Facet",
                StudioComponentsHelper::getFacetXmlName);
    }

    /**
     * Uses java.lang.Object as the base class for the inheritance check.
     */
    public PsiClass findStudioElementByTag(@NotNull XmlTag tag) {
        return findStudioElementByTag(tag, "java.lang.Object");
    }

    public PsiClass findStudioElementByTag(@NotNull XmlTag tag, String elementBaseClass) {
        return findStudioComponentByTag(tag,
                "com.telsaria.cuba.gui.meta.StudioElement",
                elementBaseClass,
                StudioComponentsHelper::getElementXmlName);
    }

    /**
     * Keys each StudioElementsGroup method by its xmlElement attribute. Methods come from the
     * class, its supertypes and its embedded classes. If two methods share an xmlElement, the one
     * put later replaces the earlier, so traversal order decides.
     */
    public Map<String, PsiMethod> findStudioElementsGroupMethods(PsiClass componentClass) {
        Map<String, PsiMethod> result = new HashMap<>();

        Collection<PsiMethod> annotatedMethods = getStudioAnnotatedMethods(componentClass, "com.telsaria.cuba.gui.meta.StudioElementsGroup", true);
        for (PsiMethod annotatedMethod : annotatedMethods) {
            // A method without the annotation directly present is skipped.
            PsiAnnotation annotation = annotatedMethod.getAnnotation("com.telsaria.cuba.gui.meta.StudioElementsGroup");
            if (annotation == null) {
                continue;
            }

            String xmlElement = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlElement");
            // A blank or missing xmlElement leaves the method out of the map.
            if (StringUtils.isNotBlank(xmlElement)) {
                result.put(xmlElement, annotatedMethod);
            }
        }

        return result;
    }

    @Nullable
    public PsiMethod findStudioElementsGroupMethod(String collectionTagName, PsiClass ownerClass) {
        // Builds the whole map on every call, then reads a single key from it.
        Map<String, PsiMethod> methods = findStudioElementsGroupMethods(ownerClass);
        return methods.get(collectionTagName);
    }

    /**
     * With includeInheritors, a method is kept if it belongs to an embedded class, or if its
     * containing class is psiClass or one of its supertypes. Without it, only methods whose
     * containing class is equivalent to psiClass are kept.
     */
    public List<PsiMethod> getStudioAnnotatedMethods(PsiClass psiClass, String annotationName, boolean includeInheritors) {
        List<PsiMethod> result = new ArrayList<>();

        // If the annotation class cannot be resolved, the result is an empty list and a warning is
        // logged.
        PsiClass annotation = JavaPsiFacade.getInstance(project).findClass(annotationName, GlobalSearchScope.allScope(project));
        if (annotation == null) {
            LOGGER.warn("Annotation class not found: " + annotationName);
            return result;
        }

        // Prevents a supertype reached through several paths, such as a shared interface, from
        // being walked twice.
        Set<String> processedClasses = new HashSet<>();

        if (includeInheritors) {
            walkComponentClassTree(psiClass, processedClasses,
                    (pc, isEmbedded) -> walkAnnotatedMethods(pc, annotation, method -> {
                        PsiClass componentClass = method.getContainingClass();
                        if (isEmbedded || InheritanceUtil.isInheritorOrSelf(psiClass, componentClass, true)) {
                            result.add(method);
                        }
                        return true;
                    }));
        } else {
            PsiManager psiManager = PsiManager.getInstance(project);
            walkAnnotatedMethods(psiClass, annotation, method -> {
                PsiClass componentClass = method.getContainingClass();
                if (psiManager.areElementsEquivalent(psiClass, componentClass)) {
                    result.add(method);
                }
                return true;
            });
        }

        return result;
    }

    public void walkAnnotatedClasses(GlobalSearchScope scope, String annotation, Processor<PsiClass> consumer) {
        MetadataUtil.ra(() -> {
            try {
                // On IndexNotReadyException the walk stops and logs a warning; callers keep
                // whatever the processor collected so far, which may be nothing.
                getAnnotatedClassQuery(scope, annotation).forEach(consumer);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during UI component search", e);
            }
        });
    }

    public void walkAnnotatedMethods(PsiClass psiClass, PsiClass annotation, Processor<PsiMethod> consumer) {
        MetadataUtil.ra(() -> {
            try {
                getAnnotatedMethodQuery(psiClass, annotation).forEach(consumer);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during UI component search", e);
            }
        });
    }

    @NotNull
    private Query<PsiClass> getAnnotatedClassQuery(GlobalSearchScope scope,
                                                   String annotationName) {
        // An unresolved annotation yields an empty query, so the consumer is never called.
        PsiClass annotation = JavaPsiFacade.getInstance(project).findClass(annotationName, GlobalSearchScope.allScope(project));
        if (annotation == null) {
            LOGGER.warn("Annotation class not found: " + annotationName);
            return EmptyQuery.getEmptyQuery();
        }

        return AnnotatedElementsSearch.searchPsiClasses(annotation, scope);
    }

    @NotNull
    private Query<PsiMethod> getAnnotatedMethodQuery(PsiClass psiClass, PsiClass annotation) {
        // A LocalSearchScope limits the search to the PSI of psiClass itself.
        return AnnotatedElementsSearch.searchPsiMethods(annotation, new LocalSearchScope(psiClass));
    }

    /**
     * Runs methodsFilter on psiClass with false, then recurses into each supertype not yet in
     * processedClasses. After that, each StudioEmbedded method declared in psiClass is mapped to
     * its embedded class, and that class is passed with true. Embedded classes are neither
     * recursed into nor added to processedClasses.
     */
    public void walkComponentClassTree(PsiClass psiClass, Set<String> processedClasses, BiConsumer<PsiClass, Boolean> methodsFilter) {
        // Marked before recursing, so supertypes that lead back to this class stop here.
        processedClasses.add(psiClass.getQualifiedName());

        methodsFilter.accept(psiClass, false);

        StreamEx.of(psiClass.getSupers())
                .filter(pc -> !processedClasses.contains(pc.getQualifiedName()))
                .forEach(superClass -> walkComponentClassTree(superClass, processedClasses, methodsFilter));

        StreamEx.of(getStudioAnnotatedMethods(psiClass, "com.telsaria.cuba.gui.meta.StudioEmbedded", false))
                .map(StudioComponentsHelper::getEmbeddedClass)
                .filter(Objects::nonNull)
                .forEach(pc -> methodsFilter.accept(pc, true));
    }

    @NotNull
    public Pair<PsiMethod, PsiClass> findStudioCollectionByTag(XmlTag tag) {
        // ownerClass may be null here. The collection lookup then sees an empty map and returns
        // null.
        PsiClass ownerClass = getParentStudioComponentClass(tag);

        PsiMethod collectionMethod = findStudioCollectionMethod(tag.getLocalName(), ownerClass);
        // Never returns null: when no collection method matches, the result is an empty pair.
        return collectionMethod != null ? Pair.create(collectionMethod, ownerClass) : Pair.empty();
    }

    @Nullable
    public PsiMethod findStudioCollectionMethod(String collectionTagName, PsiClass ownerClass) {
        Map<String, PsiMethod> methods = findStudioCollectionMethods(ownerClass);
        return methods.get(collectionTagName);
    }

    /**
     * Works like the elements-group lookup but keys StudioCollection methods by xmlElement; a null
     * class yields an empty map.
     */
    public Map<String, PsiMethod> findStudioCollectionMethods(@Nullable PsiClass componentClass) {
        Map<String, PsiMethod> result = new HashMap<>();
        if (componentClass == null) {
            return result;
        }

        Collection<PsiMethod> annotatedMethods = getStudioAnnotatedMethods(componentClass, "com.telsaria.cuba.gui.meta.StudioCollection", true);
        for (PsiMethod annotatedMethod : annotatedMethods) {
            PsiAnnotation annotation = annotatedMethod.getAnnotation("com.telsaria.cuba.gui.meta.StudioCollection");
            if (annotation == null) {
                continue;
            }

            String xmlElement = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlElement");
            if (StringUtils.isNotBlank(xmlElement)) {
                result.put(xmlElement, annotatedMethod);
            }
        }

        return result;
    }
}
