/*
 * Finds and walks view definitions kept in XML view files, using the file-based index ViewIndex to
 * narrow the candidate files by view name, class name or entity name keys. Each public entry point
 * does its work inside a read action, and logs and swallows IndexNotReadyException, so it yields
 * null or nothing while indexes are unavailable. The private do* methods share one pipeline: they
 * gather files from the index, skip files that are invalid, not XML or rejected by
 * CubaViews.isViewFile, and then pass the DOM root of each file to processViewFile.
 * processViewFile feeds each named ViewItem to a Processor and reports whether to go on. Name and
 * entity lookups use a cached scope that covers every module with its dependencies and libraries.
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
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewSearchImpl extends ViewSearch {

    private static final Logger LOGGER = Logger.getInstance(ViewSearchImpl.class);

    /**
     * The index service is application-wide, while the DOM manager, entity search and project are
     * specific to the project this instance was built for.
     */
    private final FileBasedIndex fileBasedIndex;
    private final DomManager domManager;
    private final EntitySearch entitySearch;
    private final Project project;

    public ViewSearchImpl(Project project) {
        this.fileBasedIndex = FileBasedIndex.getInstance();
        this.domManager = DomManager.getDomManager(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.project = project;
    }

    @Nullable
    @Override
    public ViewItem findView(PsiClass dataClass, String viewName, @Nullable BooleanFunction<ViewItem> viewPriority) {
        // A null class or a null or empty name returns null at once, without touching the index or
        // taking a read lock.
        if (dataClass == null || StringUtils.isEmpty(viewName))
            return null;

        // Index queries and PSI access must happen under a read lock; runReadAction returns the
        // lambda's value to the caller.
        return ApplicationManager.getApplication().runReadAction((Computable<ViewItem>) () -> {
            try {
                return doFindView(dataClass, viewName, viewPriority);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.findView", e);
                return null;
            }
        });
    }

    @Nullable
    private ViewItem doFindView(PsiClass dataClass, String viewName, @Nullable BooleanFunction<ViewItem> viewPriority) {
        // The classes that EntitySearch reports as replacing or replaced by dataClass are handed
        // to SearchingViewProcessor, so matching is not limited to dataClass itself.
        PsiClass replacingClass = entitySearch.findReplacingClass(dataClass);
        PsiClass replacedClass = entitySearch.findReplacedClass(dataClass);

        String viewNameKey = ViewIndex.getViewNameKey(viewName);
        GlobalSearchScope searchScope = getSearchScope();
        // The index yields only files containing the name key; deciding which ViewItem actually
        // matches is left to the processor.
        Collection<VirtualFile> files = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewNameKey, searchScope);
        PsiManager psiManager = PsiManager.getInstance(project);

        SearchingViewProcessor processor =
                new SearchingViewProcessor(viewName, dataClass, replacingClass, replacedClass, viewPriority);
        for (VirtualFile file : files) {
            // Files removed or changed since indexing can be invalid, and reading them would fail,
            // so they are skipped.
            if (!file.isValid())
                continue;

            PsiFile psiFile = psiManager.findFile(file);
            // findFile may return null; the instanceof check rejects null as well as non-XML
            // files.
            if (!(psiFile instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            // The boolean result is not checked here, so every candidate file is scanned before
            // the processor's choice is read.
            processViewFile(xmlFile, processor);
        }

        // The answer is whatever the processor settled on after seeing all candidate files;
        // viewPriority was given to it for that choice.
        return processor.getPrioritizedView();
    }

    @Override
    @NotNull
    public Collection<XmlTag> getAllViews(PsiClass dataClass) {
        // Walks every view in production scope, rather than the module-union scope, and keeps the
        // tags of items whose belongsTo accepts dataClass; returning true keeps the walk going. An
        // empty list comes back if nothing matches or the index is not ready.
        List<XmlTag> result = new ArrayList<>();
        processAllViews(viewItem -> {
            if (viewItem.belongsTo(dataClass)) {
                result.add(viewItem.getXmlTag());
            }
            return true;
        }, GlobalSearchScopesCore.projectProductionScope(project));
        return result;
    }

    @Override
    public void processViewsByName(String viewName, Processor<ViewItem> processor) {
        // An empty or null name makes this a no-op, and the processor is never called.
        if (StringUtils.isEmpty(viewName))
            return;

        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewsByName(viewName, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processViewsByName", e);
            }
        });
    }

    private void doProcessViewsByName(String viewName, Processor<ViewItem> processor) {
        String viewNameKey = ViewIndex.getViewNameKey(viewName);
        GlobalSearchScope searchScope = getSearchScope();
        Collection<VirtualFile> files = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewNameKey, searchScope);
        PsiManager psiManager = PsiManager.getInstance(project);

        // A file found by the key may hold views with other names, so each item is checked for an
        // exact name match before it reaches the caller's processor.
        FilteringProcessor<ViewItem> filteringProcessor = new FilteringProcessor<>(
                viewItem -> viewName.equals(viewItem.getName().getStringValue()), processor);
        for (VirtualFile file : files) {
            if (!file.isValid())
                continue;

            PsiFile psiFile = psiManager.findFile(file);
            if (!(psiFile instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            // A false from the caller's processor ends the whole search, not just this file.
            if (!processViewFile(xmlFile, filteringProcessor))
                return;
        }
    }

    @Override
    public void processViewFiles(GlobalSearchScope searchScope, Processor<XmlFile> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewFiles(searchScope, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processViewFiles", e);
            }
        });
    }

    @Override
    public Set<ViewConfig> getViewConfigs(Module module) {
        // LinkedHashSet keeps the order in which files were visited and drops ViewConfig values
        // that are equal to ones already collected.
        Set<ViewConfig> result = new LinkedHashSet<>();
        processViewFiles(module.getModuleScope(), xmlFile -> result.add(ViewConfig.getInstance(xmlFile)));
        return result;
    }

    @Override
    public Set<ViewConfig> getProjectViewConfigs() {
        Set<ViewConfig> result = new LinkedHashSet<>();
        processViewFiles(GlobalSearchScopesCore.projectProductionScope(project),
                xmlFile -> result.add(ViewConfig.getInstance(xmlFile)));
        return result;
    }

    private void doProcessViewFiles(GlobalSearchScope searchScope, Processor<XmlFile> processor) {
        Set<VirtualFile> processedFiles = new HashSet<>();
        // Keys are taken from the whole project, and searchScope is applied only when each key is
        // resolved to files. A file that holds several keys shows up under each of them.
        Collection<String> allKeys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);

        for (String key : allKeys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, key, searchScope);
            for (VirtualFile file : virtualFiles) {
                if (!file.isValid())
                    continue;

                // Set.add returns false for a file already handed to the processor through an
                // earlier key, so each file is processed at most once.
                if (!processedFiles.add(file))
                    continue;
                PsiFile psiFile = psiManager.findFile(file);
                if (!(psiFile instanceof XmlFile))
                    continue;

                XmlFile xmlFile = (XmlFile) psiFile;
                if (!CubaViews.isViewFile(xmlFile))
                    continue;

                if (!processor.process(xmlFile))
                    return;
            }
        }
    }

    @Override
    public void processEntityViews(PsiClass entity, Processor<ViewItem> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessEntityViews(entity, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processEntityViews", e);
            }
        });
    }

    private void doProcessEntityViews(PsiClass entity, Processor<ViewItem> processor) {
        // Candidates come from both the qualified class name key and the entity name key; the set
        // unions them, so a file indexed under both is visited once.
        Set<VirtualFile> files = findVirtualFiles(entity.getQualifiedName(), MetadataUtil.getEntityName(entity));
        // Only items that belong to entity reach the caller; other items return true so the walk
        // continues. A false from the caller propagates and stops the loop below.
        Processor<ViewItem> filteringProcessor = viewItem -> {
            if (viewItem.belongsTo(entity)) {
                return processor.process(viewItem);
            }
            return true;
        };
        PsiManager psiManager = PsiManager.getInstance(project);
        for (VirtualFile file : files) {
            if (!file.isValid())
                continue;

            PsiFile psiFile = psiManager.findFile(file);
            if (!(psiFile instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaViews.isViewFile(xmlFile))
                continue;

            if (!processViewFile(xmlFile, filteringProcessor))
                return;
        }
    }

    private Set<VirtualFile> findVirtualFiles(@Nullable String className, @Nullable String entityName) {
        GlobalSearchScope searchScope = getSearchScope();

        Set<VirtualFile> virtualFiles = new HashSet<>();
        // A null or empty name adds no key. If both names are empty, the set is empty and no file
        // is visited.
        if (StringUtils.isNotEmpty(className)) {
            String classNameKey = ViewIndex.getClassNameKey(className);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, classNameKey, searchScope));
        }
        if (StringUtils.isNotEmpty(entityName)) {
            String entityNameKey = ViewIndex.getEntityNameKey(entityName);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, entityNameKey, searchScope));
        }
        return virtualFiles;
    }

    @Override
    public void processAllViews(Processor<ViewItem> processor, GlobalSearchScope searchScope) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessAllViews(searchScope, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ViewSearchImpl.processAllViews", e);
            }
        });
    }

    /**
     * Same file traversal as doProcessViewFiles, but each file is expanded into its ViewItems
     * instead of being passed whole.
     */
    private void doProcessAllViews(GlobalSearchScope searchScope, Processor<ViewItem> processor) {
        Set<VirtualFile> processedFiles = new HashSet<>();
        Collection<String> allKeys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);

        for (String key : allKeys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, key, searchScope);
            for (VirtualFile file : virtualFiles) {
                if (!file.isValid())
                    continue;

                if (!processedFiles.add(file))
                    continue;
                PsiFile psiFile = psiManager.findFile(file);
                if (!(psiFile instanceof XmlFile))
                    continue;

                XmlFile xmlFile = (XmlFile) psiFile;
                if (!CubaViews.isViewFile(xmlFile))
                    continue;

                // processViewFile returns false only when the processor asked to stop, so the
                // remaining keys and files are abandoned.
                if (!processViewFile(xmlFile, processor)) {
                    return;
                }
            }
        }
    }

    private boolean processViewFile(XmlFile xmlFile, Processor<ViewItem> processor) {
        // getFileElement gives null when the XML file does not map to the Views DOM model; such a
        // file is treated as empty, and scanning continues.
        DomFileElement<Views> domFileElement = domManager.getFileElement(xmlFile, Views.class);
        if (domFileElement == null)
            return true;

        Views views = domFileElement.getRootElement();
        for (ViewItem viewItem : views.getViews()) {
            // Items without a name attribute are skipped, so processors can rely on a present
            // name, as the exact-name filter above does.
            if (!viewItem.getName().exists())
                continue;

            // Returning false here tells every caller loop to stop scanning further files.
            if (!processor.process(viewItem)) {
                return false;
            }
        }
        return true;
    }

    // Union of all module scopes (with dependencies and libraries), cached until the module set changes
    @NotNull
    private GlobalSearchScope getSearchScope() {
        // The cached value depends on ModuleManager, so it is rebuilt when the module set changes.
        // With modules A and B the result is scopeA ∪ scopeB; with no modules reduce yields
        // nothing, and the whole-project allScope is used instead.
        GlobalSearchScope searchScope = CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            ModuleManager moduleManager = ModuleManager.getInstance(project);
            return CachedValueProvider.Result.create(
                    StreamEx.of(moduleManager.getModules())
                            .map(module -> module.getModuleWithDependenciesAndLibrariesScope(false))
                            .reduce(GlobalSearchScope::union)
                            .orElse(GlobalSearchScope.allScope(project)),
                    moduleManager);
        });
        return searchScope;
    }
}
