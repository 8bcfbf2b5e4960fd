/*
 * Finds entity classes and resolves relations between them through the IntelliJ PSI and its
 * indexes. Most list and lookup methods funnel into walkEntityClasses, which runs an inheritor
 * search under a given base type, keeps only registered entities in the scope, and feeds each hit
 * to a Processor. Collecting methods gather every hit into a list, while lookups stop at the first
 * match. The replacement lookups connect an entity to its subclass through the Extends annotation,
 * in both directions. Index-not-ready errors are logged and turn into empty or null results.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.CommonProcessors.FindFirstProcessor;
import com.intellij.util.EmptyQuery;
import com.intellij.util.FilteredQuery;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are bound to one Project; every scope built inside uses that project.
 */
public class EntitySearchImpl extends EntitySearch {

    private static final Logger LOGGER = Logger.getInstance(EntitySearchImpl.class);

    /**
     * Used for the project-wide scopes and cache owner, and as a dependency of the cached results.
     */
    private final Project project;
    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;

    /**
     * Looks up the project's SearchHelper and JavaPsiFacade once, so the lookups below reuse them.
     */
    public EntitySearchImpl(Project project) {
        super();
        this.project = project;
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
    }

    @Override
    public @Nullable PsiClass findReplacedClass(PsiClass replacingClass) {
        return findReplacedClassViaExtends(replacingClass);
    }

    /**
     * Returns the class named in the Extends annotation's value, but only if that class is itself
     * an entity; no annotation or a non-entity target gives null.
     */
    private @Nullable PsiClass findReplacedClassViaExtends(PsiClass replacingClass) {
        PsiAnnotation extendsAnn = AnnotationUtil.findAnnotation(replacingClass,
                "com.telsaria.cuba.core.entity.annotation.Extends");
        if (extendsAnn == null) {
            return null;
        }

        PsiClass extendedClass = MetadataUtil.getReferencedClass(extendsAnn, "value");
        if (!MetadataUtil.isEntity(extendedClass)) {
            return null;
        }
        return extendedClass;
    }

    @Override
    public Collection<PsiClass> getProjectEntitiesOf(@Nullable DataStore dataStore) {
        List<PsiClass> resultList = new ArrayList<>();
        walkEntityClasses(GlobalSearchScopesCore.projectProductionScope(project), pc -> {
            // For example, an entity with no data store is matched by a MainDataStore argument,
            // and an entity in MainDataStore is matched by a null argument.
            DataStore ds = MetadataUtil.getDataStore(pc);
            // a missing data store on either side stands for the main data store
            if (Objects.equals(ds, dataStore) ||
                    (dataStore == null && ds instanceof MainDataStore) ||
                    (ds == null && dataStore instanceof MainDataStore)) {
                resultList.add(pc);
            }
            return true;
        });
        return resultList;
    }

    @Override
    public Collection<PsiClass> getEntitiesOf(@NotNull BaseProject baseProject, @Nullable String dataStoreName) {
        List<PsiClass> resultList = new ArrayList<>();
        // Unlike getProjectEntitiesOf, the store comes from the entity register for baseProject
        // rather than from the class itself.
        walkEntityClasses(baseProject.getSearchScope(), pc -> {
            String ds = getDataStoreName(baseProject, pc);
            // A blank store name matches any requested name, while a null dataStoreName matches
            // only entities whose store name is blank, since ds.equals(null) is false.
            if (StringUtils.isBlank(ds) || ds.equals(dataStoreName)) {
                resultList.add(pc);
            }
            return true;
        });
        return resultList;
    }

    @Nullable
    private String getDataStoreName(BaseProject baseProject, PsiClass pc) {
        // The register is looked up per class and per project, so one class may report different
        // store names in different base projects.
        EntityRegisterInfo registerInfo =
                EntityRegisterService.getInstance(pc.getProject()).findRegister(pc, baseProject);
        return registerInfo == null ? null : registerInfo.getDataStoreName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PsiClass> getChildProjectEntities(@NotNull String baseEntityFqn, boolean direct) {

        // The cache key is chosen by the FQN and the flag joined as text, so "a.Base" with true
        // becomes "a.Basetrue" and each pair caches its own list.
        Key key = (Key) CacheKeyStore.getKeys(project, project).get(baseEntityFqn + direct);

        // The list is rebuilt after any PSI change or any change to the StudioProject dependency,
        // and is otherwise served from the cache held on the project.
        return (List<PsiClass>) CachedValuesManager.getManager(project).getCachedValue(project, key, () -> {
            GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(project);

            List<PsiClass> searchResult = new ArrayList<>();

            // The walk uses baseEntityFqn as its root, so only registered inheritors of that type
            // are candidates before the superclass test.
            walkEntityClasses(scope, pc -> {
                PsiClass superClass = pc.getSuperClass();
                if (direct || (superClass != null && baseEntityFqn.equals(superClass.getQualifiedName()))) {
                    searchResult.add(pc);
                }
                return true;
            }, baseEntityFqn);
            return Result.create(searchResult, PsiModificationTracker.MODIFICATION_COUNT, StudioProject.getInstance(project));
        }, false);
    }

    @Override
    public Collection<PsiClass> getProjectEntities() {
        // Cached on the project like getChildProjectEntities, with the same two dependencies, so
        // repeated calls do not rerun the index search.
        return CachedValuesManager.getManager(project).getCachedValue(project, () ->
                Result.create(getEntities(GlobalSearchScopesCore.projectProductionScope(project)),
                        PsiModificationTracker.MODIFICATION_COUNT, StudioProject.getInstance(project)));
    }

    @Override
    public Collection<PsiClass> getBaseEntities() {
        // Searches only library classes, and the result is not cached.
        return getEntities(ProjectScope.getLibrariesScope(project));
    }

    @Override
    public Collection<PsiClass> getEntities(@NotNull GlobalSearchScope scope) {
        List<PsiClass> resultList = new ArrayList<>();
        walkEntityClasses(scope, pc -> {
            resultList.add(pc);
            return true;
        });
        return resultList;
    }

    @Override
    public void walkProjectEntityClasses(Processor<PsiClass> processor) {
        walkEntityClasses(GlobalSearchScopesCore.projectProductionScope(project), processor);
    }

    @Override
    public void walkEntityClasses(GlobalSearchScope scope, Processor<PsiClass> processor) {
        walkEntityClasses(scope, processor, "com.telsaria.cuba.core.entity.Entity");
    }

    @Override
    public void walkEntityClasses(GlobalSearchScope scope,
                                  Processor<PsiClass> processor, @NotNull String baseEntityFqn) {

        // An IndexNotReadyException ends the walk early; hits already sent to the processor stay
        // processed and nothing is rethrown.
        MetadataUtil.ra((Runnable) () -> {
            try {
                // forEach stops as soon as the processor returns false, which is how
                // FindFirstProcessor ends a lookup after one match.
                getEntitiesQuery(scope, baseEntityFqn).forEach(processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during entity search", e);
            }
        });
    }

    /**
     * Visits only entities whose entity name equals entityName; all other entities are skipped
     * before they reach the processor.
     */
    private void processEntities(String entityName, Processor<PsiClass> processor, GlobalSearchScope scope) {
        walkEntityClasses(scope, filterByEntityName(entityName, processor));
    }

    private @NotNull Query<PsiClass> getEntitiesQuery(GlobalSearchScope scope, @NotNull String baseEntityFqn) {
        // The base type is resolved in allScope, so it is found even when it lives in a library
        // and the search scope covers only project sources.
        PsiClass baseEntityInterface = JavaPsiFacade.getInstance(project)
                .findClass(baseEntityFqn, GlobalSearchScope.allScope(project));
        if (baseEntityInterface == null) {
            LOGGER.warn("Base entity interface not found");
            // A missing base type yields an empty query, so callers see no entities instead of an
            // error.
            return EmptyQuery.getEmptyQuery();
        }

        Query<PsiClass> inheritorsQuery =
                ClassInheritorsSearch.search(baseEntityInterface, scope, true, true, false);
        return new FilteredQuery<>(QueryUtil.uniqueByFqn(inheritorsQuery),
                entity -> MetadataUtil.isRegisteredEntity(entity, scope));
    }

    private @NotNull FilteringProcessor<PsiClass> filterByEntityName(String entityName, Processor<PsiClass> processor) {
        // Calls equals on entityName, so a null entityName throws once the first entity is tested.
        Condition<PsiClass> filteringCondition = pc -> entityName.equals(MetadataUtil.getEntityName(pc));
        return new FilteringProcessor<>(filteringCondition, processor);
    }

    @Override
    @Contract("null, null -> null")
    public @Nullable PsiClass find(@Nullable String qualifiedName, @Nullable String entityName) {
        // A qualified name takes priority; entityName is consulted only when no qualified name is
        // given.
        if (qualifiedName != null) {
            return findByQualifiedName(qualifiedName);
        } else if (entityName != null) {
            return find(entityName);
        } else {
            return null;
        }
    }

    @Override
    public @Nullable PsiClass findByQualifiedName(String qualifiedName) {
        return MetadataUtil.ra((Computable<PsiClass>) () -> {
            // The class is resolved by SearchHelper rather than by a scope, and a class that is
            // not an entity is reported as null.
            PsiClass entityClass = searchHelper.findEntityClass(qualifiedName);

            if (!MetadataUtil.isEntity(entityClass)) {
                return null;
            }
            return entityClass;
        });
    }

    @Override
    public @Nullable PsiClass findByQualifiedName(String qualifiedName, GlobalSearchScope scope) {
        return MetadataUtil.ra((Computable<PsiClass>) () -> {
            try {
                // Unlike the one-argument form, resolution is limited to the given scope.
                PsiClass entityClass = javaPsiFacade.findClass(qualifiedName, scope);

                if (!MetadataUtil.isEntity(entityClass)) {
                    return null;
                }
                return entityClass;
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during entity search", e);
                return null;
            }
        });
    }

    @Override
    public @Nullable PsiClass find(String entityName) {
        // Searches all scopes, libraries included.
        return find(entityName, GlobalSearchScope.allScope(project));
    }

    @Override
    public @Nullable PsiClass find(String entityName, GlobalSearchScope scope) {
        // The processor is created outside the computation, and its found value is read only after
        // the walk ends, so the first entity in query order wins.
        FindFirstProcessor<PsiClass> processor = new FindFirstProcessor<>();
        return MetadataUtil.ra((Computable<PsiClass>) () -> {
            try {
                processEntities(entityName, processor, scope);
                return processor.getFoundValue();
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during entity search", e);
                return null;
            }
        });
    }

    @Override
    public @Nullable PsiClass findReplacingClass(PsiClass replacedClass) {
        return findReplacingClassWithExtends(replacedClass);
    }

    private @Nullable PsiClass findReplacingClassWithExtends(PsiClass pc) {
        // Classes without a qualified name, such as local or anonymous ones, cannot be named by an
        // annotation, so they are rejected at once.
        if (pc.getQualifiedName() == null) {
            return null;
        }

        return MetadataUtil.ra((Computable<PsiClass>) () -> {
            // If the Extends annotation type cannot be resolved, no class can carry it and the
            // search is skipped.
            PsiClass extendsAnnotClass = javaPsiFacade.findClass("com.telsaria.cuba.core.entity.annotation.Extends",
                    GlobalSearchScope.allScope(project));
            if (extendsAnnotClass == null) {
                return null;
            }
            try {
                FindFirstProcessor<PsiClass> processor = new FindFirstProcessor<>();
                FilteringProcessor<PsiClass> filteredProcessor =
                        new FilteringProcessor<>(replacingClass ->
                                checkReplacedClass(pc, replacingClass), processor);
                Query<PsiClass> query = AnnotatedElementsSearch.searchElements(extendsAnnotClass,
                        getExtendsScope(pc), PsiClass.class);
                // Each annotated class goes through checkReplacedClass, and only the first that
                // passes is kept by FindFirstProcessor.
                QueryUtil.uniqueByFqn(query).forEach(filteredProcessor);
                return processor.getFoundValue();
            } catch (IndexNotReadyException e) {
                LOGGER.warn("Index not ready exception during entity search", e);
                return null;
            }
        });
    }

    /**
     * A class naming pc in its annotation must be able to see pc, so it can only live in pc's
     * module or in a module depending on it; other code falls back to searching everything.
     */
    private GlobalSearchScope getExtendsScope(PsiClass pc) {
        Module module = ModuleUtilCore.findModuleForPsiElement(pc);
        if (module != null) {
            return module.getModuleWithDependentsScope();
        }
        return GlobalSearchScope.allScope(project);
    }

    private boolean checkReplacedClass(PsiClass replacedClass, PsiClass replacingClass) {
        if (!MetadataUtil.isEntity(replacingClass)) {
            return false;
        }

        PsiAnnotation replacedClassAnnot = AnnotationUtil.findAnnotation(replacingClass,
                "com.telsaria.cuba.core.entity.annotation.Extends");
        if (replacedClassAnnot == null) {
            return false;
        }
        PsiClass refClass = MetadataUtil.getReferencedClass(replacedClassAnnot, "value");
        // isEquivalentTo is used instead of ==, so two PSI objects for the same class still match.
        if (refClass != null && refClass.isEquivalentTo(replacedClass)) {
            return true;
        }
        return false;
    }

    @Override
    public @Nullable PsiClass getPropertyReferenceClass(PsiClass entityClass, String propertyName) {
        return MetadataUtil.ra((Computable<PsiClass>) () -> {
            // A null type name ends the lookup; otherwise the type must resolve to an entity, so a
            // property of a non-entity type also yields null.
            String typeFqn = MetadataUtil.getPropertyTypeName(entityClass, propertyName);
            if (typeFqn == null) {
                return null;
            }
            PsiClass referenceClass = findByQualifiedName(typeFqn);

            return referenceClass;
        });
    }
}
