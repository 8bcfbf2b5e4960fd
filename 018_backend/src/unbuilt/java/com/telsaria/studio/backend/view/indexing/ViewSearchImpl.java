/*
 * Finds view definitions in XML view files by using a file-based index whose keys are derived from
 * view names, entity class names and entity names. Each public method runs its do-method inside a
 * read action and treats IndexNotReadyException as an empty result: null, or a walk that does
 * nothing. Every walk keeps only valid virtual files that resolve to XmlFiles which CubaViews
 * accepts as view files. processViewFile then feeds each named ViewItem of the DOM root to a
 * Processor. A Processor returning false stops the whole walk, not just the current file.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewSearchImpl extends ViewSearch {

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

    /**
     * Returns null without touching the index for a null entity or an empty view name, and also
     * while indexing is in progress.
     */
    @Override
    @Nullable
    public ViewItem findView(PsiClass entity, String viewName, @Nullable BooleanFunction<ViewItem> filter) {
        if (entity == null || StringUtils.isEmpty(viewName)) {
            return null;
        }

        return ApplicationManager.getApplication().runReadAction((Computable<ViewItem>) () -> {
            try {
                return doFindView(entity, viewName, filter);
            } catch (IndexNotReadyException e) {
                return null;
            }
        });
    }

    @Nullable
    private ViewItem doFindView(PsiClass entity, String viewName, @Nullable BooleanFunction<ViewItem> filter) {
        // The replacing and replaced classes are passed on so the processor can also accept views
        // declared for an extended or overridden form of the entity.
        PsiClass actualEntity = entitySearch.findReplacingClass(entity);
        PsiClass replacedEntity = entitySearch.findReplacedClass(entity);
        // The index lookup only narrows the search to files holding the name. Every named view in
        // those files goes to the processor, and it then returns its prioritized match, or null
        // when none fits.
        String viewKey = ViewIndex.getViewNameKey(viewName);
        GlobalSearchScope searchScope = getSearchScope();
        Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewKey, searchScope);
        PsiManager psiManager = PsiManager.getInstance(project);
        SearchingViewProcessor processor = new SearchingViewProcessor(viewName, entity, actualEntity, replacedEntity, filter);

        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid()) {
                continue;
            }

            PsiFile psiFile = psiManager.findFile(virtualFile);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }

            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaViews.isViewFile(xmlFile)) {
                continue;
            }

            processViewFile(xmlFile, processor);
        }
        return processor.getPrioritizedView();
    }

    /**
     * Uses project production scope rather than getSearchScope. The processor always returns true,
     * so every file is visited, and the matching tags are collected in walk order.
     */
    @Override
    @NotNull
    public Collection<XmlTag> getAllViews(PsiClass entity) {
        ArrayList<XmlTag> views = new ArrayList<>();
        processAllViews(viewFingerprint -> {
            if (viewFingerprint.belongsTo(entity)) {
                views.add(viewFingerprint.getXmlTag());
            }
            return true;
        }, GlobalSearchScopesCore.projectProductionScope(project));
        return views;
    }

    @Override
    public void processViewsByName(String name, Processor<ViewItem> processor) {
        if (StringUtils.isEmpty(name)) {
            return;
        }

        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewsByName(name, processor);
            } catch (IndexNotReadyException e) {
                //do nothing
            }
        });
    }

    private void doProcessViewsByName(String name, Processor<ViewItem> processor) {
        String viewKey = ViewIndex.getViewNameKey(name);
        GlobalSearchScope searchScope = getSearchScope();
        Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewKey, searchScope);
        PsiManager psiManager = PsiManager.getInstance(project);
        // A file found by the name key also holds other views, so each item's name is checked
        // again for an exact match before it reaches the caller's processor.
        FilteringProcessor<ViewItem> filteringProcessor = new FilteringProcessor<>(item -> name.equals(item.getName().getStringValue()), processor);

        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid()) {
                continue;
            }

            PsiFile psiFile = psiManager.findFile(virtualFile);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }

            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaViews.isViewFile(xmlFile)) {
                continue;
            }
            // A false result stops the walk across all remaining files.
            if (!processViewFile(xmlFile, filteringProcessor)) {
                return;
            }
        }
    }

    @Override
    public void processViewFiles(GlobalSearchScope scope, Processor<XmlFile> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessViewFiles(scope, processor);
            } catch (IndexNotReadyException e) {
                // do nothing
            }
        });
    }

    /**
     * Set.add returns false when an equal config is already present, and the walk treats that as a
     * signal to stop. LinkedHashSet keeps the configs in walk order.
     */
    @Override
    public Set<ViewConfig> getViewConfigs(Module module) {
        LinkedHashSet<ViewConfig> viewConfigs = new LinkedHashSet<>();
        processViewFiles(module.getModuleScope(), xmlFile -> viewConfigs.add(ViewConfig.getInstance(xmlFile)));
        return viewConfigs;
    }

    @Override
    public Set<ViewConfig> getProjectViewConfigs() {
        LinkedHashSet<ViewConfig> viewConfigs = new LinkedHashSet<>();
        processViewFiles(GlobalSearchScopesCore.projectProductionScope(project),
                xmlFile -> viewConfigs.add(ViewConfig.getInstance(xmlFile)));
        return viewConfigs;
    }

    /**
     * No single key lists every file, so the walk goes through every index key in the project and
     * then the files for that key within the scope. A file usually appears under several keys.
     * Example: a file with two views, each indexed by name and by class, shows up under four keys
     * but is passed on once, because processedFiles.add returns false on repeats.
     */
    private void doProcessViewFiles(GlobalSearchScope scope, Processor<XmlFile> processor) {
        Set<VirtualFile> processedFiles = new HashSet<>();
        Collection<String> viewKeys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);

        for (String viewKey : viewKeys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewKey, scope);

            for (VirtualFile virtualFile : virtualFiles) {
                if (!virtualFile.isValid() || !processedFiles.add(virtualFile)) {
                    continue;
                }

                PsiFile psiFile = psiManager.findFile(virtualFile);
                if (!(psiFile instanceof XmlFile)) {
                    continue;
                }

                XmlFile xmlFile = (XmlFile) psiFile;

                if (!CubaViews.isViewFile(xmlFile)) {
                    continue;
                }

                if (!processor.process(xmlFile)) {
                    return;
                }

            }
        }
    }

    @Override
    public void processEntityViews(PsiClass entity, Processor<ViewItem> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessEntityViews(entity, processor);
            } catch (IndexNotReadyException e) {
                // do nothing
            }
        });
    }

    /**
     * Candidate files come from both the class-name key and the entity-name key. The wrapper skips
     * items that do not belong to the entity by returning true, so only the caller's processor can
     * stop the walk.
     */
    private void doProcessEntityViews(PsiClass entity, Processor<ViewItem> processor) {
        Set<VirtualFile> virtualFiles = findVirtualFiles(entity.getQualifiedName(), MetadataUtil.getEntityName(entity));
        Processor<ViewItem> filter = item -> {
            if (item.belongsTo(entity)) {
                return processor.process(item);
            }
            return true;
        };

        PsiManager psiManager = PsiManager.getInstance(project);

        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid()) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(virtualFile);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }

            XmlFile xmlFile = (XmlFile) psiFile;

            if (!CubaViews.isViewFile(xmlFile)) {
                continue;
            }

            if (!processViewFile(xmlFile, filter)) {
                return;
            }
        }
    }

    /**
     * A null or empty name skips its lookup. The HashSet merges files found under both keys into
     * one entry, and if both names are empty the result is an empty set.
     */
    private Set<VirtualFile> findVirtualFiles(@Nullable String className, @Nullable String entityName) {
        GlobalSearchScope searchScope = getSearchScope();

        Set<VirtualFile> virtualFiles = new HashSet<>();

        if (StringUtils.isNotEmpty(className)) {
            String classKey = ViewIndex.getClassNameKey(className);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, classKey, searchScope));
        }

        if (StringUtils.isNotEmpty(entityName)) {
            String entityKey = ViewIndex.getEntityNameKey(entityName);
            virtualFiles.addAll(fileBasedIndex.getContainingFiles(ViewIndex.NAME, entityKey, searchScope));
        }

        return virtualFiles;
    }

    @Override
    public void processAllViews(Processor<ViewItem> processor, GlobalSearchScope scope) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                doProcessAllViews(scope, processor);
            } catch (IndexNotReadyException e) {
                // do nothing
            }
        });

    }

    /**
     * Follows the same key-by-key walk and file de-duplication as doProcessViewFiles, but hands
     * each view item, not each file, to the processor.
     */
    private void doProcessAllViews(GlobalSearchScope scope, Processor<ViewItem> processor) {
        Set<VirtualFile> processedFiles = new HashSet<>();
        Collection<String> viewKeys = fileBasedIndex.getAllKeys(ViewIndex.NAME, project);
        PsiManager psiManager = PsiManager.getInstance(project);

        for (String viewKey : viewKeys) {
            Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(ViewIndex.NAME, viewKey, scope);

            for (VirtualFile virtualFile : virtualFiles) {
                if (!virtualFile.isValid() || !processedFiles.add(virtualFile)) {
                    continue;
                }

                PsiFile psiFile = psiManager.findFile(virtualFile);
                if (!(psiFile instanceof XmlFile)) {
                    continue;
                }

                XmlFile xmlFile = (XmlFile) psiFile;

                if (!CubaViews.isViewFile(xmlFile)) {
                    continue;
                }

                if (!processViewFile(xmlFile, processor)) {
                    return;
                }

            }
        }
    }

    /**
     * A file without a Views DOM root counts as processed and lets the walk continue. Items
     * lacking a name attribute are never passed on.
     */
    private boolean processViewFile(XmlFile xmlFile, Processor<ViewItem> processor) {
        DomFileElement<Views> fileElement = domManager.getFileElement(xmlFile, Views.class);
        if (fileElement == null) {
            return true;
        }
        Views views = fileElement.getRootElement();
        for (ViewItem viewFingerprint : views.getViews()) {
            if (viewFingerprint.getName().exists()) {
                if (!processor.process(viewFingerprint)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Prefers the GLOBAL module's scope with its dependencies and libraries, passing false so test
     * sources are excluded. It falls back to the whole project when that module is absent.
     */
    @NotNull
    private GlobalSearchScope getSearchScope() {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);

        Module global = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        return global != null
                ? global.getModuleWithDependenciesAndLibrariesScope(false)
                : GlobalSearchScope.allScope(project);
    }
}
