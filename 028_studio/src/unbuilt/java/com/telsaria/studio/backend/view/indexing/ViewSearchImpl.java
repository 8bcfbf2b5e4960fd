/*
 * Answers view lookups for entities by combining the view file-based index with the XML DOM model
 * of view files. Each public search runs inside a read action. When the index is not ready, it
 * logs a warning and gives up, and findView then returns null. The searches share one pattern:
 * take candidate files from the index under a key for a view name, class name or entity name, or
 * under all keys; keep the valid XML files that are view files; and feed their named view items to
 * a Processor until it returns false.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.BooleanFunction;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewSearchImpl extends ViewSearch {

    private static final Logger LOGGER = Logger.getInstance(ViewSearchImpl.class);

    private final FileBasedIndex fileBasedIndex;
    private final DomManager domManager;
    private final EntitySearch entitySearch;
    private final Project project;

    public ViewSearchImpl(FileBasedIndex fileBasedIndex, DomManager domManager, EntitySearch entitySearch, Project project) {
        this.fileBasedIndex = fileBasedIndex;
        this.domManager = domManager;
        this.entitySearch = entitySearch;
        this.project = project;
    }

    @Nullable
    @Override
    public ViewItem findView(@Nullable PsiClass entityClass, @Nullable String viewName,
                             @Nullable BooleanFunction<ViewItem> filter) {
        // A null class or a null or empty view name yields null without touching the index.
        if (entityClass == null || StringUtils.isEmpty(viewName)) {
            return null;
        }
        // The cast selects the runReadAction overload that returns the computed value.
        return ApplicationManager.getApplication().runReadAction((Computable<ViewItem>) () -> {
            try {
                return doFindView(entityClass, viewName, filter);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.findView", e);
                return null;
            }
        });
    }

    @Nullable
    private ViewItem doFindView(PsiClass entityClass, String viewName,
                                @Nullable BooleanFunction<ViewItem> filter) {

        // Either class may be null, and the processor then never fills the matching slot.
        PsiClass replacer = entitySearch.findReplacingClass(entityClass);
        PsiClass replaced = entitySearch.findReplacedClass(entityClass);

        String indexName = ViewIndex.getViewNameKey(viewName);
        GlobalSearchScope scope = getSearchScope();
        // The index key only narrows the candidates to files mentioning the view name.
        // SearchingViewProcessor still compares each item's name itself.
        Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, indexName, scope);

        PsiManager psiManager = PsiManager.getInstance(project);

        SearchingViewProcessor processor = new SearchingViewProcessor(viewName, entityClass, replacer, replaced, filter);
        // Every candidate file is scanned in full because the processor always returns true, and
        // the choice between matches is made only at the end.
        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid())
                continue;

            PsiFile file = psiManager.findFile(virtualFile);
            if (!(file instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) file;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            processViewFile(xmlFile, processor);
        }
        // For example, if one file defines the view for the replaced class and another defines it
        // for the entity itself, the entity's own view is returned.
        return processor.getPrioritizedView();
    }

    @NotNull
    @Override
    public Collection<XmlTag> getAllViews(PsiClass entityClass) {
        ArrayList<XmlTag> result = new ArrayList<>();
        // This walks every view in the production scope and keeps the XML tag of each view
        // belonging to the entity. If the index is not ready, the list comes back empty.
        processAllViews(viewItem -> {
            if (viewItem.belongsTo(entityClass))
                result.add(viewItem.getXmlTag());
            return true;
        }, GlobalSearchScopesCore.projectProductionScope(project));
        return result;
    }

    @Override
    public void processViewsByName(@Nullable String viewName, Processor<ViewItem> processor) {
        if (StringUtils.isEmpty(viewName)) {
            return;
        }
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewsByName(viewName, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processViewsByName", e);
            }
        });
    }

    private void doProcessViewsByName(String viewName, Processor<ViewItem> processor) {
        String indexName = ViewIndex.getViewNameKey(viewName);
        GlobalSearchScope scope = getSearchScope();
        Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, indexName, scope);

        PsiManager psiManager = PsiManager.getInstance(project);

        FilteringProcessor<ViewItem> processorWrapper =
                new FilteringProcessor<>(item -> viewName.equals(item.getName().getStringValue()), processor);

        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid())
                continue;

            PsiFile file = psiManager.findFile(virtualFile);
            if (!(file instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) file;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            // A false from the caller's processor stops the walk over the remaining files.
            if (!processViewFile(xmlFile, processorWrapper))
                return;
        }
    }

    @Override
    public void processViewFiles(GlobalSearchScope scope, Processor<XmlFile> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewFiles(scope, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processViewFiles", e);
            }
        });
    }

    @Override
    public Set<ViewConfig> getViewConfigs(Module module) {
        Set<ViewConfig> results = new LinkedHashSet<>();
        GlobalSearchScope scope = module.getModuleScope();
        // This uses the module scope only, without dependencies. The linked set keeps first-seen
        // order and drops any config equal to one already added.
        processViewFiles(scope, xmlFile -> results.add(ViewConfig.getInstance(xmlFile)));
        return results;
    }

    @Override
    public Set<ViewConfig> getProjectViewConfigs() {
        Set<ViewConfig> results = new LinkedHashSet<>();
        processViewFiles(GlobalSearchScopesCore.projectProductionScope(project),
                xmlFile -> results.add(ViewConfig.getInstance(xmlFile)));
        return results;
    }

    private void doProcessViewFiles(GlobalSearchScope scope, Processor<XmlFile> processor) {
        // One file can hold entries under several keys, so this set lets each file reach the
        // processor only once.
        Set<VirtualFile> processedFiles = new HashSet<>();
        // Keys are taken from the whole project, and the scope is applied per key when files are
        // resolved.
        Collection<String> keys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);
        for (String key : keys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, key, scope);
            for (VirtualFile virtualFile : virtualFiles) {
                if (!virtualFile.isValid() || !processedFiles.add(virtualFile))
                    continue;

                PsiFile file = psiManager.findFile(virtualFile);
                if (!(file instanceof XmlFile))
                    continue;

                XmlFile xmlFile = (XmlFile) file;
                if (!CubaViews.isViewFile(xmlFile))
                    continue;

                if (!processor.process(xmlFile))
                    return;
            }

        }
    }

    @Override
    public void processEntityViews(PsiClass entityClass, Processor<ViewItem> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessEntityViews(entityClass, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processEntityViews", e);
            }
        });
    }

    private void doProcessEntityViews(PsiClass entityClass, Processor<ViewItem> processor) {

        String qname = entityClass.getQualifiedName();
        String entityName = MetadataUtil.getEntityName(entityClass);

        // Files come from both the class-name key and the entity-name key because a view may refer
        // to its entity either way.
        Set<VirtualFile> virtualFiles = findVirtualFiles(qname, entityName);

        // A file can also hold views of other entities, so only views belonging to this class are
        // passed on. A false returned for one of them still stops the walk.
        Processor<ViewItem> filteringProcessor = viewItem -> {
            if (viewItem.belongsTo(entityClass))
                return processor.process(viewItem);
            return true;
        };

        PsiManager psiManager = PsiManager.getInstance(project);

        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid())
                continue;

            PsiFile file = psiManager.findFile(virtualFile);
            if (!(file instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) file;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            if (!processViewFile(xmlFile, filteringProcessor))
                return;
        }
    }

    private Set<VirtualFile> findVirtualFiles(@Nullable String qname, @Nullable String entityName) {

        GlobalSearchScope scope = getSearchScope();

        Set<VirtualFile> virtualFiles = new HashSet<>();
        // Empty names are skipped, so a class with neither name yields an empty set and no views
        // are processed.
        if (StringUtils.isNotEmpty(qname)) {
            String indexName = ViewIndex.getClassNameKey(qname);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, indexName, scope));
        }

        if (StringUtils.isNotEmpty(entityName)) {
            String indexName = ViewIndex.getEntityNameKey(entityName);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, indexName, scope));
        }

        return virtualFiles;
    }

    @Override
    public void processAllViews(Processor<ViewItem> processor, GlobalSearchScope scope) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessAllViews(scope, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processAllViews", e);
            }
        });
    }

    private void doProcessAllViews(GlobalSearchScope scope, Processor<ViewItem> processor) {
        // This uses the same once-per-file rule as the view-file walk, so a file listed under many
        // keys is read once.
        Set<VirtualFile> processedFiles = new HashSet<>();
        Collection<String> keys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);
        for (String key : keys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, key, scope);
            for (VirtualFile virtualFile : virtualFiles) {
                if (!virtualFile.isValid() || !processedFiles.add(virtualFile))
                    continue;

                PsiFile file = psiManager.findFile(virtualFile);
                if (!(file instanceof XmlFile))
                    continue;

                XmlFile xmlFile = (XmlFile) file;
                if (!CubaViews.isViewFile(xmlFile))
                    continue;

                // Stopping inside one file also abandons all remaining keys, not only the current
                // key's files.
                if (!processViewFile(xmlFile, processor)) {
                    return;
                }
            }

        }
    }

    /**
     * This returns false only when the processor asked to stop. A file without a Views DOM root
     * counts as done, so callers move on to the next file.
     */
    private boolean processViewFile(XmlFile xmlFile, Processor<ViewItem> processor) {
        DomFileElement<Views> fileElement = domManager.getFileElement(xmlFile, Views.class);
        if (fileElement == null)
            return true;

        for (ViewItem domView : fileElement.getRootElement().getViews()) {
            // Views without a name attribute are never offered to any processor.
            if (!domView.getName().exists())
                continue;

            if (!processor.process(domView))
                return false;
        }
        return true;
    }

    // union of all module scopes with dependencies and libraries, cached per project
    @NotNull
    private GlobalSearchScope getSearchScope() {
        // The false argument leaves out test sources. The value is rebuilt once the module
        // manager, registered as its dependency, reports a change. A project with no modules falls
        // back to GlobalSearchScope.allScope.
        GlobalSearchScope searchScope = CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            ModuleManager moduleManager = ModuleManager.getInstance(project);
            GlobalSearchScope value = StreamEx.of(moduleManager.getModules())
                    .map(module -> module.getModuleWithDependenciesAndLibrariesScope(false))
                    .reduce(GlobalSearchScope::union)
                    .orElse(GlobalSearchScope.allScope(project));

            return CachedValueProvider.Result.create(value, moduleManager);
        });
        return searchScope;
    }

}
