/*
 * Abstract per-project service that finds enum classes as PSI classes, in project code, in
 * libraries, in a given search scope, or by qualified name. Callers get the registered
 * implementation through getInstance instead of constructing one.
 */
package com.telsaria.studio.backend.enumd.indexing;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public abstract class EnumSearch {

    public static EnumSearch getInstance(Project project) {
        return ServiceManager.getService(project, EnumSearch.class);
    }

    public abstract Collection<PsiClass> getProjectEnums();

    public abstract Collection<PsiClass> allEnums();

    public abstract Collection<PsiClass> getAppComponentEnums();

    public abstract Collection<PsiClass> getEnums(GlobalSearchScope scope);

    /**
     * Annotated nullable, so callers must handle a null result.
     */
    @Nullable
    public abstract PsiClass findByQualifiedName(String qName);
}
