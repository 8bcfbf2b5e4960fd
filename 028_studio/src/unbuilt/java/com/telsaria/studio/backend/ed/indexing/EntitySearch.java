/*
 * Declares the abstract per-project service for finding entity classes and walking them. Lookups
 * can be by name, by qualified name, by data store or by search scope, and callers get the
 * registered implementation through getInstance. Many finders are marked nullable, so callers must
 * handle a null result when nothing matches. Walks push each class into a Processor, while the
 * collection getters return classes directly.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.model.DataStore;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for searching JPA entities from Java classes
 *
 */
public abstract class EntitySearch {

    public static EntitySearch getInstance(Project project) {
        return ServiceManager.getService(project, EntitySearch.class);
    }

    @Nullable
    public abstract PsiClass findReplacedClass(PsiClass psiClass);

    @Nullable
    public abstract PsiClass findReplacingClass(PsiClass psiClass);

    public abstract void walkEntityClasses(GlobalSearchScope searchScope, Processor<PsiClass> processor);

    public abstract Collection<PsiClass> getProjectEntitiesOf(DataStore dataStore);

    public abstract Collection<PsiClass> getBaseEntitiesOf(String dataStoreName);

    public abstract Collection<PsiClass> getEntitiesOf(GlobalSearchScope searchScope, String dataStoreName);

    public abstract Collection<PsiClass> getProjectEntities();

    public abstract Collection<PsiClass> getBaseEntities();

    public abstract Collection<PsiClass> getEntities(GlobalSearchScope searchScope);

    public abstract void walkProjectEntityClasses(Processor<PsiClass> processor);

    @Nullable
    public abstract PsiClass find(@Nullable String entityName, @Nullable String referenceName);

    @Nullable
    public abstract PsiClass findByQualifiedName(String qualifiedName);

    @Nullable
    public abstract PsiClass findByQualifiedName(String qualifiedName, GlobalSearchScope searchScope);

    @Nullable
    public abstract PsiClass find(String name);

    @Nullable
    public abstract PsiClass find(String name, GlobalSearchScope searchScope);

    @Nullable
    public abstract PsiClass getPropertyReferenceClass(PsiClass entityClass, String propertyName);
}
