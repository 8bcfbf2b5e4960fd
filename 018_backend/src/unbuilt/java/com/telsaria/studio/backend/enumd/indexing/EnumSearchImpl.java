/*
 * Finds enum classes by searching for inheritors of one fixed base class, within the project's
 * production sources, the libraries, or both combined. Every scoped lookup goes through getEnums,
 * which runs inside MetadataUtil.ra, keeps only inheritors that MetadataUtil.isEnum accepts, and
 * passes them through QueryUtil.uniqueByFqn before collecting them. If the base class is missing
 * or the index is not ready, the result is empty rather than an error. Lookup by qualified name
 * goes through SearchHelper and returns a class only if PsiClass reports it as an enum.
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
import com.intellij.util.CommonProcessors.CollectProcessor;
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

  public EnumSearchImpl(Project project, SearchHelper searchHelper, JavaPsiFacade javaPsiFacade) {
    this.project = project;
    this.searchHelper = searchHelper;
    this.javaPsiFacade = javaPsiFacade;
  }

  @Override
  public Collection<PsiClass> allEnums() {
    // Copies into a new mutable list so the library results can be appended, with project enums
    // placed before library enums.
    List<PsiClass> enums = new ArrayList<>(getProjectEnums());
    enums.addAll(getAppComponentEnums());
    return enums;
  }

  @Override
  public Collection<PsiClass> getAppComponentEnums() {
    // Uses the libraries scope, so only enums from dependencies are returned here, not the
    // project's own sources.
    GlobalSearchScope scope = ProjectScope.getLibrariesScope(project);

    return getEnums(scope);
  }

  @Override
  @Nullable
  public PsiClass findByQualifiedName(String qualifiedName) {
    return MetadataUtil.ra(() -> {
      PsiClass psiClass = searchHelper.findEntityClass(qualifiedName);
      // Both an unresolved name and a resolved class that is not an enum give null, so callers
      // cannot tell the two cases apart.
      if (psiClass == null || !psiClass.isEnum()) {
        return null;
      }
      return psiClass;
    });
  }

  @Override
  public Collection<PsiClass> getProjectEnums() {
    GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(project);

    return getEnums(scope);
  }

  @Override
  public Collection<PsiClass> getEnums(GlobalSearchScope scope) {
    CollectProcessor<PsiClass> processor = new CollectProcessor<>();

    MetadataUtil.ra(() -> {
      try {
        // The base class is resolved in allScope so it is found even when it is defined only in a
        // library, while the inheritor search below is restricted to the caller's scope.
        PsiClass enumClass = javaPsiFacade.findClass("com.telsaria.chile.core.datatypes.impl.EnumClass", GlobalSearchScope.allScope(project));
        if (enumClass == null) {
          LOGGER.debug("Noe EnumClass class found");
          return;
        }
        // The two true flags make the search deep (indirect subclasses are included), and the
        // final false leaves out anonymous classes.
        Query<PsiClass> inheritorQuery = ClassInheritorsSearch.search(enumClass, scope, true, true, false);
        // ignore inheritors that are not enums
        FilteredQuery<PsiClass> filteredQuery = new FilteredQuery<>(inheritorQuery, psiClass -> MetadataUtil.isEnum(psiClass));
        // The processor gathers every surviving class, and its contents are read only after ra
        // returns.
        QueryUtil.uniqueByFqn(filteredQuery).forEach(processor);
      } catch (IndexNotReadyException ignore) {
        // The exception is thrown while indexes are being built; swallowing it leaves the
        // processor with whatever it had collected, normally nothing.
        LOGGER.debug("IndexNotReady on EnumSearchImpl.getEnums", ignore);
      }
    });

    // Empty when the base class is absent or the index was not ready.
    return processor.getResults();
  }
}
