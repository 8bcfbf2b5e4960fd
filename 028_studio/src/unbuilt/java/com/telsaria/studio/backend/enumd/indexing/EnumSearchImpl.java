/*
 * Finds enum classes as inheritors of one base class, which is looked up by fully qualified name
 * in the whole project scope. getEnums holds the search; getProjectEnums and getAppComponentEnums
 * call it with the production and library scopes, and allEnums concatenates both. Lookups run
 * inside MetadataUtil.ra.
 */
package com.telsaria.studio.backend.enumd.indexing;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.util.CommonProcessors;
import com.intellij.util.FilteredQuery;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EnumSearchImpl extends EnumSearch {

    private static final Logger LOGGER = Logger.getInstance(EnumSearchImpl.class);

    private final Project           project;
    private final SearchHelper      searchHelper;
    private final JavaPsiFacade     javaPsiFacade;

    public EnumSearchImpl(Project project, SearchHelper searchHelper, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.searchHelper = searchHelper;
        this.javaPsiFacade = javaPsiFacade;
    }

    @Override
    public Collection<PsiClass> allEnums() {
        // Project results come first, then library results; nothing removes a class that appears
        // in both lists.
        List<PsiClass> enums = new ArrayList<>(getProjectEnums());
        enums.addAll(getAppComponentEnums());
        return enums;
    }

    @Override
    public Collection<PsiClass> getAppComponentEnums() {
        return getEnums(ProjectScope.getLibrariesScope(project));
    }

    @Nullable
    @Override
    public PsiClass findByQualifiedName(String qName) {

        // Returns null both when no class is found and when the class found is not an enum.
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = searchHelper.findEntityClass(qName);
            if (psiClass == null || !psiClass.isEnum()) {
                psiClass = null;
            }
            return psiClass;
        });
    }
    @Override
    public Collection<PsiClass> getProjectEnums() {
        return getEnums(GlobalSearchScopesCore.projectProductionScope(project));
    }

    @Override
    public Collection<PsiClass> getEnums(GlobalSearchScope searchScope) {
        CommonProcessors.CollectProcessor<PsiClass> result = new CommonProcessors.CollectProcessor<>();
        MetadataUtil.ra(() -> {
            try {
                PsiClass enumClass = javaPsiFacade.findClass("com.telsaria.chile.core.datatypes.impl.EnumClass",
                        GlobalSearchScope.allScope(project));
                // Without the base class nothing can be searched, so the returned collection stays
                // empty.
                if (enumClass == null) {
                    LOGGER.debug("Noe EnumClass class found");
                    return;
                }

                // Deep search for direct and indirect inheritors in the caller's scope, with
                // inheritance checked and anonymous classes excluded.
                Query<PsiClass> inheritors = ClassInheritorsSearch.search(enumClass, searchScope, true, true, false);

                // Inheritors are filtered by MetadataUtil.isEnum and passed through
                // QueryUtil.uniqueByFqn before being added to the processor.
                QueryUtil.uniqueByFqn(new FilteredQuery<>(inheritors, enumClass1 -> MetadataUtil.isEnum(enumClass1)))
                        .forEach(result);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EnumSearchImpl.getEnums", e);
            }
        });
        return result.getResults();
    }
}
