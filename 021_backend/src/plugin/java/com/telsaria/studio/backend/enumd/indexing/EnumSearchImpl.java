/*
 * Finds enum classes by walking the inheritors of a fixed base class, found by qualified name, and
 * keeping those MetadataUtil.isEnum accepts. Each scope-specific method funnels into getEnums with
 * a different search scope: project production code or libraries. allEnums concatenates those two
 * results. findByQualifiedName instead resolves a single class through SearchHelper and rejects
 * non-enums. The lookups are passed through MetadataUtil.ra.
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
    private final Project project;
    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;

    public EnumSearchImpl(Project project) {
        this.project = project;
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
    }

    @Override
    public Collection<PsiClass> allEnums() {
        // Project enums come first and library enums after; the two lists are joined as-is, with
        // no check for a class present in both.
        List<PsiClass> result = new ArrayList<>(getProjectEnums());
        result.addAll(getAppComponentEnums());

        return result;
    }

    @Override
    public Collection<PsiClass> getAppComponentEnums() {
        return getEnums(ProjectScope.getLibrariesScope(project));
    }

    @Nullable
    @Override
    public PsiClass findByQualifiedName(String fqn) {
        return MetadataUtil.ra(() -> {
            PsiClass pc = searchHelper.findEntityClass(fqn);
            // A class that exists but is not an enum yields null, the same as a class that is not
            // found.
            if (pc != null && pc.isEnum()) {
                return pc;
            } else {
                return null;
            }
        });
    }

    @Override
    public Collection<PsiClass> getProjectEnums() {
        return getEnums(GlobalSearchScopesCore.projectProductionScope(project));
    }

    @Override
    public Collection<PsiClass> getEnums(GlobalSearchScope searchScope) {
        final Collection<PsiClass> collected = new ArrayList<>();
        final CommonProcessors.CollectProcessor<PsiClass> processor = new CommonProcessors.CollectProcessor<>(collected);
        MetadataUtil.ra(() -> {
            try {
                // The base class is looked up in the all scope, so it is found even when the
                // requested scope is project-only and the base lives in a library.
                PsiClass pc = javaPsiFacade.findClass("com.telsaria.chile.core.datatypes.impl.EnumClass", GlobalSearchScope.allScope(project));
                if (pc == null) {
                    LOGGER.debug("Noe EnumClass class found");
                    return;
                }
                // The flags request deep inheritors with the inheritance check and exclude
                // anonymous classes; only the search itself is limited to searchScope.
                Query<PsiClass> subclasses = ClassInheritorsSearch.search(pc, searchScope, true, true, false);
                Query<PsiClass> result = new FilteredQuery<PsiClass>(subclasses, pc1 -> MetadataUtil.isEnum(pc1));
                QueryUtil.uniqueByFqn(result).forEach(processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EnumSearchImpl.getEnums", e);
            }
        });

        return collected;
    }
}
