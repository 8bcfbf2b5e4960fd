/*
 * Locates where an entity class is registered, and caches the answer per artifact group and class
 * name. The search first checks persistence XML records, matching them against the configured
 * persistence config names for the main store and then for each additional store. If nothing
 * matches, it falls back to the first metadata record found. createRegisterInfo builds the result
 * and drops the store name for records in base-persistence.xml. The project-level services fetched
 * in the constructor are shared by every lookup.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.indexing.EntityRegisterSearch;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors.CollectProcessor;
import com.intellij.util.CommonProcessors.FindFirstProcessor;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityRegisterServiceImpl implements EntityRegisterService {

    /**
     * Records in a file with this name get a null store name in createRegisterInfo.
     */
    private static final String COMMON_PERSISTENCE_CONFIG_NAME = "base-persistence.xml";
    private final Project project;
    private final AppPropertiesFacade appPropertiesFacade;
    private final EntityRegisterSearch entityRegisterSearch;
    private final CachedValuesManager cachedValuesManager;
    private final CacheKeyStore cacheKeyStore;

    public EntityRegisterServiceImpl(Project project) {
        this.project = project;
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.entityRegisterSearch = EntityRegisterSearch.getInstance(project);
        this.cachedValuesManager = CachedValuesManager.getManager(project);
        this.cacheKeyStore = CacheKeyStore.getInstance(project);
    }

    @Nullable
    @Override
    public EntityRegisterInfo findRegister(@Nullable PsiClass pc,
                                           @Nullable BaseProject project) {
        // A null class, or one without a qualified name (as with anonymous classes), returns null
        // without touching the cache.
        if (pc == null || pc.getQualifiedName() == null) {
            return null;
        }

        String qualifiedName = pc.getQualifiedName();
        // The cache lives on the BaseProject when one is given, otherwise on the class. The key
        // joins artifact group and qualified name, e.g. "grp:com.example.Customer", or
        // ":com.example.Customer" when there is no project.
        return cachedValuesManager.getCachedValue(
                project == null ? pc : project,
                cacheKeyStore.getKey(((project == null ? "" : project.getArtifactGroup()) + ":" + qualifiedName)),
                () -> ReadAction.compute(() -> {
                    // The class is looked up again by qualified name, so the search runs on
                    // whatever EntitySearch resolves rather than on pc itself.
                    PsiClass foundClass = EntitySearch.getInstance(this.project)
                            .findByQualifiedName(qualifiedName);

                    if (foundClass != null) {
                        EntityRegisterInfo info = doFindEntityRegister(foundClass, project);
                        if (info != null) {
                            // The cached info depends on the found class and the registering tag,
                            // so editing either invalidates it.
                            return CachedValueProvider.Result.create(info, foundClass, info.getTag());
                        }
                    }
                    // A null result paired with EVER_CHANGED is never reused, so a missing
                    // registration is searched again on every call.
                    return CachedValueProvider.Result.create(null, ModificationTracker.EVER_CHANGED);
                }),
                false
        );
    }

    @Nullable
    private EntityRegisterInfo doFindEntityRegister(PsiClass pc,
                                                    @Nullable BaseProject project) {
        // Without a main global module there is nowhere to search, so the result is null.
        Module main = CubaModule.GLOBAL.getMain(this.project);
        if (main == null) {
            return null;
        }

        Collection<XmlTag> collected = new ArrayList<>();
        CollectProcessor<XmlTag> collectProcessor = new CollectProcessor<>(collected);
        // Writable classes belong to project sources and are searched in the main module with its
        // dependencies.
        GlobalSearchScope scope = pc.isWritable() ?
                main.getModuleWithDependenciesScope() :
                // class from a library: include libraries in the search scope
                main.getModuleWithDependenciesAndLibrariesScope(false);

        entityRegisterSearch.findPersistenceRecords(pc, scope, collectProcessor);

        Collection<XmlTag> results = collected;
        // Main-store config names are checked first, and the first matching tag wins with store
        // "_MAIN_".
        if (!results.isEmpty()) {
            Collection<String> propertiesFromGlobal = appPropertiesFacade
                    .getPropertiesFromGlobal("cuba.persistenceConfig");
            for (XmlTag tag : results) {
                if (filterEntryByConfigName(tag, propertiesFromGlobal)) {
                    return createRegisterInfo(tag, "_MAIN_", true);
                }
            }

            // Additional stores come from the project's CORE scope when a BaseProject is given,
            // otherwise from global properties. "a, b" splits into "a" and "b", and each store's
            // cuba.persistenceConfig_<store> names are tried in that order.
            String property = getProperty("cuba.additionalStores", project);
            if (StringUtils.isNotBlank(property)) {
                Iterable<String> stores = Splitter.on(',')
                        .trimResults()
                        .splitToList(property);
                for (String store : stores) {
                    String persistenceConfigProperty = "cuba.persistenceConfig_" + store;

                    Collection<String> additionalProperties = appPropertiesFacade
                            .getPropertiesFromGlobal(persistenceConfigProperty);
                    for (XmlTag tag : results) {
                        if (filterEntryByConfigName(tag, additionalProperties)) {
                            return createRegisterInfo(tag, store, true);
                        }
                    }
                }
            }
        }
        // Fallback used when no persistence record matched any config name. It searches the whole
        // project scope, takes the first metadata tag, reads its store attribute and marks the
        // result as non-persistence.
        FindFirstProcessor<XmlTag> firstProcessor = new FindFirstProcessor<>();
        entityRegisterSearch.findMetadataRecords(pc, GlobalSearchScope.allScope(this.project),
                firstProcessor);

        if (firstProcessor.isFound()) {
            XmlTag foundValue = firstProcessor.getFoundValue();
            // isFound guarantees a found value here.
            assert foundValue != null;
            return createRegisterInfo(foundValue, foundValue.getAttributeValue("store"), false);
        }

        return null;
    }

    /**
     * The tag's file path only has to end with one of the names, so a path ending in
     * /src/app-persistence.xml matches "app-persistence.xml". An empty collection never matches.
     */
    private boolean filterEntryByConfigName(XmlTag tag, Collection<String> collection) {
        String path = tag.getContainingFile().getVirtualFile().getPath();
        for (String string : collection) {
            if (path.endsWith(string)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private EntityRegisterInfo createRegisterInfo(XmlTag tag, String storeName, boolean isPersistence) {
        PsiFile containingFile = tag.getContainingFile();

        // Only the file name is compared, so any base-persistence.xml in any directory counts as
        // the common config.
        boolean isCommonConfig = COMMON_PERSISTENCE_CONFIG_NAME.equals(containingFile.getName());
        return new EntityRegisterInfo(
                containingFile.getVirtualFile(), tag,
                isCommonConfig ? null : storeName,
                isPersistence
        );
    }

    /**
     * With a BaseProject the value is read from its CORE scope, otherwise from global application
     * properties.
     */
    private String getProperty(String key, @Nullable BaseProject project) {
        return project != null ?
                project.getProperty(PropertyScope.CORE, key) :
                appPropertiesFacade.getPropertyFromGlobal(key);
    }
}
