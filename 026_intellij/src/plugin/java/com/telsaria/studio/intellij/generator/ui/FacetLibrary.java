/*
 * Keeps a map from facet XML tag names to fully qualified facet class names. The map is rebuilt
 * whenever project data is imported: after startup, on the UI thread and once indexing is done,
 * init clears it and visits every inheritor of FacetProvider. For each inheritor, the tag name
 * comes from the String that its getFacetTag method returns. The facet class comes from the single
 * type argument of its FacetProvider supertype. getFacetFqn and knownFacet only read the map, so
 * they see nothing until an import pass has run.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.SuperTypesOwner;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FacetLibrary implements ProjectDataImportedListener {

    private static final String FACET_TAG_METHOD_NAME = "getFacetTag";

    private Project project;
    /**
     * A later provider that maps to the same tag name overwrites the earlier entry.
     */
    private Map<String, String> tagName2facetFqnMap = new HashMap<>();

    public FacetLibrary(Project project) {
        this.project = project;

        // Registering here means every later import rebuilds the map.
        ProjectDataImportedListener.subscribe(project, this);
    }

    public static FacetLibrary getInstance(Project project) {
        return project.getComponent(FacetLibrary.class);
    }

    /**
     * Defers the rebuild in three stages: until the project is initialised, then onto the UI
     * thread, then until smart mode so index-based class searches work. The invokeLater condition
     * drops the task if the project was closed or disposed meanwhile, and non-CUBA projects are
     * skipped.
     */
    @Override
    public void projectImported() {
        StartupManager.getInstance(project).runWhenProjectIsInitialized((DumbAwareRunnable) () -> {
            ApplicationManager.getApplication().invokeLater(() -> {
                // 1.4.32's DumbService has no runWhenSmart: CubaDumbService's stands in for it
                CubaDumbService.runWhenSmart(project, () -> {
                    if (CubaConstants.isCubaProject(project))
                        init();
                });
            }, o -> !project.isOpen() || project.isDisposed());
        });
    }

    private void init() {
        // Clearing first removes tags of providers that no longer exist. If FacetProvider cannot
        // be found the map simply stays empty.
        tagName2facetFqnMap.clear();

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope globalSearchScope = GlobalSearchScope.allScope(project);
        PsiClass facetProviderClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.xml.FacetProvider", globalSearchScope);
        if (facetProviderClass == null) {
            return;
        }

        // Deep search that checks inheritance and leaves out anonymous classes, so indirect
        // subclasses are visited as well.
        Iterable<PsiClass> it = ClassInheritorsSearch.search(facetProviderClass, globalSearchScope,
                true, true, false);
        for (PsiClass inheritor : it) {
            processInheritorFacetProvider(inheritor);
        }
    }

    /**
     * Skips the inheritor when it yields no tag name, when no FacetProvider supertype with exactly
     * one type argument is found, or when that argument is not a class type that resolves. A
     * provider returning timer from getFacetTag for FacetProvider<Timer> maps timer to Timer's
     * name, unless the helper gives Timer an XML name of its own.
     */
    private void processInheritorFacetProvider(PsiClass inheritor) {
        String facetTagName = getTagName(inheritor);
        if (StringUtil.isEmpty(facetTagName)) {
            return;
        }

        PsiClassType facetProviderType = getFacetProviderType(inheritor::getSuperTypes);
        if (facetProviderType == null
                || facetProviderType.getParameterCount() != 1) {
            return;
        }

        PsiType facetType = facetProviderType.getParameters()[0];

        if (facetType instanceof PsiClassType) {
            PsiClass facetClass = ((PsiClassType) facetType).resolve();
            if (facetClass != null) {
                String xmlName = StudioComponentsHelper.getFacetXmlName(facetClass);
                if (xmlName != null) {
                    facetTagName = xmlName;
                }
                tagName2facetFqnMap.put(facetTagName, facetClass.getQualifiedName());
            }
            return;
        }
    }

    /**
     * For compiled classes the source mirror is read; if there is none, or the class is of another
     * PSI kind, the result is null. Only parameterless String methods with a body declared in the
     * class itself count, and the first one's computed return value is used.
     */
    @Nullable
    private String getTagName(PsiClass psiClass) {
        PsiClass targetPsiClass = null;

        if (psiClass instanceof ClsClassImpl) {
            // skip extracting from *.class
            targetPsiClass = ((ClsClassImpl) psiClass).getSourceMirrorClass();
        } else if (psiClass instanceof PsiClassImpl) {
            targetPsiClass = psiClass;
        }

        if (targetPsiClass == null)
            return null;

        for (PsiMethod psiMethod : targetPsiClass.findMethodsByName(FACET_TAG_METHOD_NAME, false)) {
            PsiType returnType = psiMethod.getReturnType();
            if (returnType != null
                    && returnType.equalsToText(String.class.getName())
                    && !psiMethod.hasParameters()) {
                if (psiMethod.getBody() == null) {
                    continue;
                }
                return StudioPsiUtil.getReturnValueOfMethod(psiMethod, new HashSet<>());
            }
        }
        return null;
    }

    /**
     * Depth-first search over supertypes, matching the simple name FacetProvider rather than the
     * qualified one; the first match found is returned.
     */
    @Nullable
    private PsiClassType getFacetProviderType(SuperTypesOwner superTypesOwner) {
        for (PsiType superType : superTypesOwner.getSuperTypes()) {
            if (superType instanceof PsiClassType) {
                PsiClassType psiClassType = (PsiClassType) superType;
                if ("FacetProvider".equals(((PsiClassType) superType).getName())) {
                    return psiClassType;
                }
                PsiClassType result = getFacetProviderType(psiClassType::getSuperTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for tag names that have no entry, including every name before the first import
     * pass.
     */
    @Nullable
    public String getFacetFqn(String facetXmlName) {
        return tagName2facetFqnMap.get(facetXmlName);
    }

    public boolean knownFacet(String facetXmlName) {
        return tagName2facetFqnMap.containsKey(facetXmlName);
    }
}
