/*
 * Declares the project-level lookup of entity PSI classes: by name or qualified name, by scope,
 * data store or project, and through replaced and replacing classes. getInstance fetches the
 * registered implementation from the project's service manager. findEntityPsiClass is the only
 * method with a body, and it builds on findByQualifiedName.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EntitySearch {

    /**
     * Returns whatever implementation is registered as a project service under this abstract
     * class; the class holds no state of its own.
     */
    public static EntitySearch getInstance(Project project) {
        return ServiceManager.getService(project, EntitySearch.class);
    }

    @Nullable
    public abstract PsiClass findReplacedClass(PsiClass underlineEntityPsiClass);

    @Nullable
    public abstract PsiClass findReplacingClass(PsiClass basePsiClass);

    public abstract void walkEntityClasses(GlobalSearchScope searchScope,
                                           Processor<PsiClass> processor);

    public abstract Collection<PsiClass> getProjectEntitiesOf(DataStore dataStore);

    public abstract Collection<PsiClass> getEntitiesOf(@NotNull BaseProject studioProject,
                                                       @Nullable String storeName);

    public abstract Collection<PsiClass> getChildProjectEntities(String parentProjectName, boolean excludeOwn);

    public abstract Collection<PsiClass> getProjectEntities();

    public abstract Collection<PsiClass> getBaseEntities();

    public abstract Collection<PsiClass> getEntities(GlobalSearchScope searchScope);

    public abstract void walkProjectEntityClasses(Processor<PsiClass> processor);

    public abstract void walkEntityClasses(GlobalSearchScope searchScope,
                                           Processor<PsiClass> processor,
                                           @NotNull String storeName);

    @Nullable
    public abstract PsiClass find(@Nullable String packageName, @Nullable String name);

    @Nullable
    public abstract PsiClass findByQualifiedName(String fqn);

    @Nullable
    public abstract PsiClass findByQualifiedName(String fqn, GlobalSearchScope scope);

    @Nullable
    public abstract PsiClass find(String fqn);

    @Nullable
    public abstract PsiClass find(String fqn, GlobalSearchScope scope);

    @Nullable
    public abstract PsiClass getPropertyReferenceClass(PsiClass psiClass,
                                                       String propertyName);

    /**
     * An EntityPsi already wraps its PSI class and is returned without any search. Any other
     * entity is looked up by FQN, and a null, empty or whitespace-only FQN yields null without
     * calling findByQualifiedName.
     */
    @Nullable
    public PsiClass findEntityPsiClass(Entity entity) {
        if (entity instanceof EntityPsi) {
            return ((EntityPsi) entity).getPsiClass();
        }
        String fqn = entity.getFqn();
        return StringUtils.isBlank(fqn) ? null : findByQualifiedName(fqn);
    }
}
