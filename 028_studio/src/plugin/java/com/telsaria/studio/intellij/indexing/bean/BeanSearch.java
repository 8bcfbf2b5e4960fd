package com.telsaria.studio.intellij.indexing.bean;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

/**
 * Indexing facility for beans from a project
 */
public abstract class BeanSearch {

    /**
     * Returns the project service
     */
    public static BeanSearch getInstance(Project project) {
        // Project-level service lookup, so each project gets its own instance, built with that
        // project's PSI facade and index. Callers should ask again per project rather than share
        // one.
        return ServiceManager.getService(project, BeanSearch.class);
    }

    /**
     * Iterate over bean classes contained in the given scope
     */
    public abstract void walkBeanDefinitionClasses(GlobalSearchScope scope, Processor<PsiClass> processor);

    /**
     * Iterate across the bean classes contained in the given scope and having the given name.
     */
    public abstract void walkBeanClassesWithName(GlobalSearchScope scope,
                                                 String beanName,
                                                 Processor<PsiClass> processor);
}
