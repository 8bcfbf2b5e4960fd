/*
 * Searches a given scope for classes carrying the UiController annotation and feeds each one to a
 * caller's processor. The annotation class is looked up anew on every call. If it is missing, the
 * search is empty and the processor is never called.
 */
package com.telsaria.studio.backend.screen.indexing;

import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

public class UiControllerSearch {

    private static final Logger LOGGER = Logger.getInstance(UiControllerSearch.class);

    private Project project;
    private JavaPsiFacade javaPsiFacade;

    public UiControllerSearch(Project project, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;
    }

    public static UiControllerSearch getInstance(Project project) {
        return ServiceManager.getService(project, UiControllerSearch.class);
    }

    public boolean processUiControllers(GlobalSearchScope searchScope, Processor<PsiClass> processor) {
        try {
            // Returns false only when the processor stopped the search. An empty search and an
            // index that is not ready both give true, so true does not prove every controller was
            // seen.
            return createQuery(searchScope)
                    .forEach(processor);
        } catch (IndexNotReadyException e) {
            LOGGER.debug("IndexNotReadyException on processUiControllers", e);
            return true;
        }
    }

    @NotNull
    private Query<PsiClass> createQuery(GlobalSearchScope searchScope) {
        // Searched in the whole project rather than searchScope, so the annotation is found even
        // when the given scope leaves out its library.
        GlobalSearchScope allScope = GlobalSearchScope.allScope(project);
        PsiClass pc = javaPsiFacade.findClass("com.telsaria.cuba.gui.screen.UiController", allScope);
        if (pc == null) {
            LOGGER.debug("No @UiController annotation found");
            return EmptyQuery.getEmptyQuery();
        }

        Query<PsiClass> query = AnnotatedElementsSearch.searchElements(pc, searchScope, PsiClass.class);
        return QueryUtil.uniqueByFqn(query);
    }
}
