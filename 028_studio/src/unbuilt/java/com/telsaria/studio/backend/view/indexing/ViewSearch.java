/*
 * Declares a project service for finding view definitions by entity class and name, by name alone,
 * by entity, or across files in a scope. It also returns ViewConfig sets for one module or the
 * whole project. Results are either returned directly or passed one at a time to a Processor
 * callback.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.ViewConfig;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.BooleanFunction;
import com.intellij.util.Processor;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ViewSearch {
    /**
     * Returns the implementation registered for the project with the platform's service manager.
     */
    public static ViewSearch getInstance(Project project) {
        return ServiceManager.getService(project, ViewSearch.class);
    }

    /**
     * The filter may be null, and so may the result.
     */
    @Nullable
    public abstract ViewItem findView(PsiClass entityClass, String viewName, @Nullable BooleanFunction<ViewItem> filter);

    @NotNull
    public abstract Collection<XmlTag> getAllViews(PsiClass entityClass);

    public abstract void processViewsByName(String viewName, Processor<ViewItem> processor);

    public abstract void processViewFiles(GlobalSearchScope searchScope, Processor<XmlFile> processor);

    public abstract void processEntityViews(PsiClass entityClass, Processor<ViewItem> processor);

    public abstract void processAllViews(Processor<ViewItem> processor, GlobalSearchScope searchScope);

    public abstract Set<ViewConfig> getViewConfigs(Module module);

    public abstract Set<ViewConfig> getProjectViewConfigs();
}
