/*
 * Finds Studio metadata in the project's Java code: an action class matched by its action type,
 * and the getters and setters of a component class that carry a given annotation. Each public
 * query passes a filtering processor to a walk method. The walk method runs the search inside
 * MetadataUtil.ra. The search is built by a query method that first resolves the annotation class
 * by qualified name. The project is the only shared state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioComponentSearch {
    private static final Logger LOGGER = Logger.getInstance(StudioComponentSearch.class);

    private final Project project;

    /**
     * Returns the project-level service, which is constructed with the project it serves.
     */
    public static StudioComponentSearch getInstance(Project project) {
        return ServiceManager.getService(project, StudioComponentSearch.class);
    }

    public StudioComponentSearch(Project project) {
        this.project = project;
    }

    @Nullable
    public PsiClass findStudioActionByType(String action) {
        // Before platform 7.2 no search runs and the result is null.
        if (!PlatformVersion.platform_7_2_plus(project))
            return null;

        List<PsiClass> result = new ArrayList<>();

        walkAnnotatedClasses(GlobalSearchScope.allScope(project), "com.telsaria.cuba.gui.meta.StudioAction", pc -> {
            PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
            // Objects.equals lets a null action match only a null attribute value. For example,
            // action "create" keeps only classes whose ActionType value is "create".
            if (annotation != null && Objects.equals(action, CubaAnnotationUtil.getStringAttributeValue(annotation, "value")))
                result.add(pc);
            // Returning true keeps the walk going, so every match is collected even though only
            // one is used.
            return true;
        });

        // With several matches, the first in search order wins. With none, null is returned.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns an empty collection if the annotation class is missing or the index is not ready.
     */
    public Collection<PsiMethod> getStudioAnnotatedMethods(PsiClass componentClass, String studioAnnotation) {
        PsiManager manager = PsiManager.getInstance(project);
        Collection<PsiMethod> methods = new ArrayList<>();

        walkAnnotatedMethods(componentClass, studioAnnotation, pm -> {
            // The search covers the whole file of componentClass, so annotated methods of other
            // classes in that file are dropped here. Only names starting with "set" or "get" pass,
            // so "setCaption" is kept and "isVisible" is not.
            if(manager.areElementsEquivalent(componentClass, pm.getContainingClass()) &&
                    (pm.getName().startsWith("set") || pm.getName().startsWith("get"))
            )
                methods.add(pm);

            return true;
        });

        return methods;
    }

    private void walkAnnotatedClasses(final GlobalSearchScope searchScope, final String qualifiedName,
                                      final Processor<PsiClass> processor) {
        MetadataUtil.ra(() -> {
            try {
                getAnnotatedClassQuery(searchScope, qualifiedName).forEach(processor);
            } catch (IndexNotReadyException ex) {
                LOGGER.warn("Index not ready exception during UI component search", ex);
            }
        });
    }

    private void walkAnnotatedMethods(final PsiClass clazz, final String qualifiedName,
                                      final Processor<PsiMethod> processor) {
        MetadataUtil.ra(() -> {
            try {
                getAnnotatedMethodQuery(clazz, qualifiedName).forEach(processor);
            } catch (IndexNotReadyException ex) {
                LOGGER.warn("Index not ready exception during UI component search", ex);
            }
        });
    }

    @NotNull
    private Query<PsiClass> getAnnotatedClassQuery(final GlobalSearchScope searchScope, final String qualifiedName) {
        JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
        // The annotation class is always resolved in the whole project scope. The caller's scope
        // applies only to the annotated elements searched.
        PsiClass annClass = facade.findClass(qualifiedName, GlobalSearchScope.allScope(project));
        if (annClass == null) {
            LOGGER.warn("Annotation class not found: " + qualifiedName);
            // An empty query runs the processor zero times, so callers get null or an empty list.
            return EmptyQuery.getEmptyQuery();
        }

        return AnnotatedElementsSearch.searchPsiClasses(annClass, searchScope);
    }

    @NotNull
    private Query<PsiMethod> getAnnotatedMethodQuery(final PsiClass clazz, final String qualifiedName) {
        JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
        PsiClass annClass = facade.findClass(qualifiedName, GlobalSearchScope.allScope(project));

        if (annClass == null) {
            LOGGER.warn("Annotation class not found: " + qualifiedName);
            return EmptyQuery.getEmptyQuery();
        }

        // The scope is the single file declaring clazz.
        return AnnotatedElementsSearch.searchPsiMethods(annClass, GlobalSearchScope.fileScope(clazz.getContainingFile()));
    }

}
