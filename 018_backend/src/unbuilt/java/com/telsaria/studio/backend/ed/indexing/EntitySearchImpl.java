/*
 * Finds entity classes, meaning inheritors of the framework Entity interface that also pass
 * MetadataUtil.isEntity, within IntelliJ search scopes, and resolves @Extends replacement links in
 * both directions. Every scan starts from getEntitiesQuery, which builds an inheritor search,
 * passes it through QueryUtil.uniqueByFqn and filters it. walkEntityClasses then feeds that query
 * to a Processor. The collection methods gather results with processors that always return true,
 * while the name lookups use a FindFirstProcessor. An IndexNotReadyException is caught in each
 * search path here, so while indexes are unavailable callers get an empty or partial collection,
 * or null.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.util.CommonProcessors.FindFirstProcessor;
import com.intellij.util.EmptyQuery;
import com.intellij.util.FilteredQuery;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Apart from the three collaborators passed to the constructor, the class keeps no state, and each
 * call builds a fresh query.
 */
public class EntitySearchImpl extends EntitySearch {

    private static final Logger LOGGER = Logger.getInstance(EntitySearchImpl.class);

    private final Project project;
    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;

    public EntitySearchImpl(Project project, SearchHelper searchHelper, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.searchHelper = searchHelper;
        this.javaPsiFacade = javaPsiFacade;
    }

    @Nullable
    @Override
    public PsiClass findReplacedClass(PsiClass entityClass) {
        // Delegates to the @Extends lookup, so a class without that annotation always yields null
        // here.
        return findReplacedClassViaExtends(entityClass);
    }

    /**
     * Finds replaced class using @Extends annotation.
     *
     * @param replacingClass entity class annotated with @Extends annotation
     * @return the replaced entity class, null if not found or not an entity
     */
    @Nullable
    private PsiClass findReplacedClassViaExtends(PsiClass replacingClass) {
        // The annotation is matched by its exact fully qualified name, so an annotation with the
        // same simple name from another package is not recognised.
        PsiAnnotation extendsAnnotation = AnnotationUtil.findAnnotation(replacingClass, "com.telsaria.cuba.core.entity.annotation.Extends");
        if (extendsAnnotation == null) {
            return null;
        }

        PsiClass resolvedClass = MetadataUtil.getReferencedClass(extendsAnnotation, "value");
        // A referenced class that fails the entity check is reported as null, the same as a
        // missing annotation.
        if (!MetadataUtil.isEntity(resolvedClass)) {
            return null;
        }
        return resolvedClass;
    }

    @Override
    public Collection<PsiClass> getProjectEntitiesOf(@Nullable DataStore dataStore) {
        ArrayList<PsiClass> result = new ArrayList<>();

        walkEntityClasses(GlobalSearchScopesCore.projectProductionScope(project), (pc) -> {
            DataStore ds = MetadataUtil.getDataStore(pc);
            // There are three ways to match: the data stores are equal, the caller passes null and
            // the entity is in a MainDataStore, or the entity has no data store and the caller
            // asks for a MainDataStore. For example, with dataStore null and ds null,
            // Objects.equals is true, so the class is kept.
            if (Objects.equals(ds, dataStore)
                    || (dataStore == null && ds instanceof MainDataStore)
                    || (ds == null && dataStore instanceof MainDataStore)) {
                result.add(pc);
            }
            // Returning true keeps the walk going, so every matching class is collected rather
            // than only the first.
            return true;
        });
        return result;
    }

    @Override
    public Collection<PsiClass> getBaseEntitiesOf(String dataStoreName) {
        return getEntitiesOf(ProjectScope.getLibrariesScope(project), dataStoreName);
    }

    @Override
    public Collection<PsiClass> getEntitiesOf(GlobalSearchScope scope, String dataStoreName) {
        ArrayList<PsiClass> result = new ArrayList<>();

        walkEntityClasses(scope, pc -> {
            String dsName = MetadataUtil.getDataStoreName(pc);
            // An entity with a blank data store name matches any requested name. dataStoreName
            // must not be null, because equals is called on it.
            if (StringUtils.isBlank(dsName) || dataStoreName.equals(dsName)) {
                result.add(pc);
            }
            return true;
        });
        return result;
    }

    @Override
    public Collection<PsiClass> getProjectEntities() {
        // The production scope leaves out test sources, so entities declared only in tests are not
        // returned.
        GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(project);
        return getEntities(scope);
    }

    @Override
    public Collection<PsiClass> getBaseEntities() {
        // The libraries scope covers dependency classes only, not the project's own sources.
        GlobalSearchScope dependencyScope = ProjectScope.getLibrariesScope(project);
        return getEntities(dependencyScope);
    }

    @Override
    public Collection<PsiClass> getEntities(@NotNull GlobalSearchScope scope) {
        ArrayList<PsiClass> results = new ArrayList<>();
        walkEntityClasses(scope, pc -> {
            results.add(pc);
            return true;
        });
        return results;
    }

    @Override
    public void walkProjectEntityClasses(Processor<PsiClass> processor) {
        GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(project);
        walkEntityClasses(scope, processor);
    }

    @Override
    public void walkEntityClasses(GlobalSearchScope scope, Processor<PsiClass> processor) {
        // If the indexes become unavailable during the walk, the exception is swallowed. The
        // processor may then have seen only some of the classes, and callers cannot tell this from
        // a complete result.
        MetadataUtil.ra(() -> {
            try {
                getEntitiesQuery(scope).forEach(processor);
            } catch (IndexNotReadyException ignored) {
            }
        });
    }

    private void processEntities(String entityName, Processor<PsiClass> processor, GlobalSearchScope scope) {
        // The name filter wraps the caller's processor, so only classes whose entity name matches
        // ever reach it.
        getEntitiesQuery(scope).forEach(filterByEntityName(entityName, processor));
    }

    @NotNull
    private Query<PsiClass> getEntitiesQuery(GlobalSearchScope scope) {
        // The base interface is resolved in the whole-project scope, whatever the requested scope,
        // so it is found even when it comes from a library. If it cannot be resolved, every search
        // returns nothing.
        PsiClass pc = JavaPsiFacade.getInstance(project).findClass("com.telsaria.cuba.core.entity.Entity", GlobalSearchScope.allScope(project));
        if (pc == null) {
            LOGGER.debug("Base entity interface not found");
            return EmptyQuery.getEmptyQuery();
        }

        Query<PsiClass> classesQuery = ClassInheritorsSearch.search(pc, scope, true, true, false);
        // After de-duplication, each inheritor must still pass isEntity, so a class that
        // implements Entity but fails that check is left out.
        return new FilteredQuery<>(QueryUtil.uniqueByFqn(classesQuery),  psiClass -> MetadataUtil.isEntity((PsiClass) psiClass));
    }

    @NotNull
    private FilteringProcessor<PsiClass> filterByEntityName(String entityName, Processor<PsiClass> processor) {
        // The comparison is exact and case-sensitive. A class whose entity name is null never
        // matches a non-null entityName.
        return new FilteringProcessor<>(pc -> entityName.equals(MetadataUtil.getEntityName(pc)), processor);
    }

    @Override
    @Nullable
    public PsiClass find(@Nullable String entityClass, @Nullable String entityName) {
        // The class name takes precedence: find("a.B", "x") looks up only a.B and ignores "x".
        // Null is returned only when both arguments are null.
        if (entityClass != null) {
            return findByQualifiedName(entityClass);
        } else {
            if (entityName != null) {
                return find(entityName);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public PsiClass findByQualifiedName(String fqn) {
        return MetadataUtil.ra(() -> {
            PsiClass entityClass = searchHelper.findEntityClass(fqn);
            // The helper's result is checked again with isEntity, so a non-entity class with that
            // name gives null.
            if (entityClass != null && MetadataUtil.isEntity(entityClass)) {
                return entityClass;
            }
            return null;
        });
    }

    @Nullable
    @Override
    public PsiClass findByQualifiedName(String name, GlobalSearchScope scope) {
        return MetadataUtil.ra(() -> {
            try {
                // Unlike the single-argument overload, this one searches only the given scope and
                // returns null, rather than throwing, when the indexes are not ready.
                PsiClass psiClass = javaPsiFacade.findClass(name, scope);
                if (psiClass == null || !MetadataUtil.isEntity(psiClass)) {
                    return null;
                }
                return psiClass;
            } catch (IndexNotReadyException ignored) {
                return null;
            }
        });
    }

    @Nullable
    @Override
    public PsiClass find(String entityName) {
        return find(entityName, GlobalSearchScope.allScope(project));
    }

    @Nullable
    @Override
    public PsiClass find(String entityName, GlobalSearchScope scope) {
        // The processor keeps the first match in query order. When several classes share an entity
        // name, which one is returned depends on the order of the search.
        FindFirstProcessor<PsiClass> processor = new FindFirstProcessor<>();
        return MetadataUtil.ra(() -> {
            try {
                processEntities(entityName, processor, scope);
                return processor.getFoundValue();
            } catch (IndexNotReadyException ignored) {
            }
            return null;
        });
    }

    @Nullable
    @Override
    public PsiClass findReplacingClass(PsiClass entityClass) {
        return findReplacingClassWithExtends(entityClass);
    }

    /**
     * Finds entity class that replaces given entity class in the project.
     *
     * @param replacedEntity entity class to find replacing
     * @return replacing class, null if not found
     */
    @Nullable
    private PsiClass findReplacingClassWithExtends(PsiClass replacedEntity) {
        // Classes without a qualified name, such as anonymous or local ones, cannot be referenced
        // from @Extends, so the method returns null at once.
        if (replacedEntity.getQualifiedName() == null) {
            return null;
        }

        return MetadataUtil.ra(() -> {
            // If the annotation type cannot be resolved, no annotated-element search is possible,
            // and the result is null.
            PsiClass extendsAnnotationClass = javaPsiFacade.findClass("com.telsaria.cuba.core.entity.annotation.Extends", GlobalSearchScope.allScope(project));
            if (extendsAnnotationClass == null) {
                return null;
            }
            try {
                FindFirstProcessor<PsiClass> processor = new FindFirstProcessor<>();
                // Each annotated class reaches the first-match processor only if it is an entity
                // whose @Extends value is the replaced class.
                FilteringProcessor<PsiClass> filteringProcessor = new FilteringProcessor<>(entity ->
                        checkReplacedClass(replacedEntity, entity), processor);

                // The search is limited to the replaced class's module and the modules that depend
                // on it, because a replacing class must be able to see the class it replaces.
                Query<PsiClass> annotatedEntitiesQuery = AnnotatedElementsSearch.searchElements(
                        extendsAnnotationClass,
                        getExtendsScope(replacedEntity),
                        PsiClass.class
                );

                QueryUtil.uniqueByFqn(annotatedEntitiesQuery).forEach(filteringProcessor);

                return processor.getFoundValue();
            } catch (IndexNotReadyException ignored) {
            }
            return null;
        });
    }

    /**
     * For a library class, findModuleForPsiElement finds no module, so the whole-project scope is
     * used instead.
     */
    private GlobalSearchScope getExtendsScope(PsiClass replacedEntity) {
        Module module = ModuleUtilCore.findModuleForPsiElement(replacedEntity);
        if (module != null) {
            return module.getModuleWithDependentsScope();
        }

        return GlobalSearchScope.allScope(project);
    }

    private boolean checkReplacedClass(PsiClass replacedEntity, PsiClass replacingCandidate) {
        if (!MetadataUtil.isEntity(replacingCandidate)) {
            return false;
        }

        PsiAnnotation extendsAnnotation =
                AnnotationUtil.findAnnotation(replacingCandidate, "com.telsaria.cuba.core.entity.annotation.Extends");
        if (extendsAnnotation == null) {
            return false;
        }

        PsiClass replaced = MetadataUtil.getReferencedClass(extendsAnnotation, "value");
        // isEquivalentTo is used instead of reference equality, so two different PSI objects for
        // the same class still count as a match.
        if (replaced != null && replaced.isEquivalentTo(replacedEntity)) {
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public PsiClass getPropertyReferenceClass(PsiClass psiClass, String propertyName) {
        return MetadataUtil.ra(() -> {
            // Only a property whose type name can be read is resolved. A null type name returns
            // null before any class lookup.
            String typeName = MetadataUtil.getPropertyTypeName(psiClass, propertyName);
            if (typeName == null) {
                return null;
            }

            // The type is resolved through the entity lookup, so a property of a non-entity type,
            // such as a plain value class, yields null.
            return findByQualifiedName(typeName);
        });
    }
}
