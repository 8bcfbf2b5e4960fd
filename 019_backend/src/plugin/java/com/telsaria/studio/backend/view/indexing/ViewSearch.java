/*
 * An abstract per-project service for finding view definitions. getInstance returns the
 * implementation registered for the project through ServiceManager. The abstract methods cover
 * lookups by entity class and view name, by name alone, and by entity. They also cover iterating
 * view XML files or all views in a search scope, and reading the view configs of a module or of
 * the whole project.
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

    public static ViewSearch getInstance(Project project) {
        return ServiceManager.getService(project, ViewSearch.class);
    }

    /**
     * Can return null when no view matches. The processor argument is optional and may be passed
     * as null.
     */
    @Nullable
    public abstract ViewItem findView(PsiClass viewClass, String viewName, @Nullable BooleanFunction<ViewItem> viewProcessor);

    @NotNull
    public abstract Collection<XmlTag> getAllViews(PsiClass viewClass);

    public abstract void processViewsByName(String viewName, Processor<ViewItem> processor);

    public abstract void processViewFiles(GlobalSearchScope scope, Processor<XmlFile> processor);

    public abstract void processEntityViews(PsiClass viewEntityClass, Processor<ViewItem> processor);

    public abstract void processAllViews(Processor<ViewItem> processor, GlobalSearchScope scope);

    public abstract Set<ViewConfig> getViewConfigs(Module module);

    public abstract Set<ViewConfig> getProjectViewConfigs();

}
