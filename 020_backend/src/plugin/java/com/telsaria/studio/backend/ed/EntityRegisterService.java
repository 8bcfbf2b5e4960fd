/*
 * Finds the XML register entry that declares an entity class and works out which data store it
 * belongs to, caching the answer per class. findRegister wraps doFindEntityRegister in a cached
 * value. The lookup first collects persistence records within the global module's dependency
 * scope. It matches their file paths against the configured persistence config names, first for
 * the main store and then for each additional store in turn. If nothing matches, it takes the
 * first metadata record found anywhere in the project. createRegisterInfo builds the result and
 * clears the store name when the tag sits in the shared persistence file.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.indexing.EntityRegisterSearch;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;

import java.util.Collection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityRegisterService {

    /**
     * A register found in a file with exactly this name is treated as global, and its store name
     * is dropped in createRegisterInfo.
     */
    private static final String COMMON_PERSISTENCE_CONFIG_NAME = "base-persistence.xml";

    private final Project project;
    private final AppPropertiesFacade appPropertiesFacade;
    private final EntityRegisterSearch entityRegisterSearch;
    private final CachedValuesManager cachedValuesManager;
    private final CacheKeyStore cacheKeyStore;

    public EntityRegisterService(Project project,
                                 AppPropertiesFacade appPropertiesFacade,
                                 EntityRegisterSearch entityRegisterSearch,
                                 CachedValuesManager cachedValuesManager,
                                 CacheKeyStore cacheKeyStore) {
        this.project = project;
        this.appPropertiesFacade = appPropertiesFacade;
        this.entityRegisterSearch = entityRegisterSearch;
        this.cachedValuesManager = cachedValuesManager;
        this.cacheKeyStore = cacheKeyStore;
    }

    public static EntityRegisterService getInstance(Project project) {
        return ServiceManager.getService(project, EntityRegisterService.class);
    }

    @Nullable
    public EntityRegisterInfo findRegister(PsiClass pc, @Nullable BaseProject project) {
        // Each class gets its own key, so classes cached on the same holder do not overwrite each
        // other's results.
        Key<CachedValue<EntityRegisterInfo>> key = cacheKeyStore.getKey(pc);
        // The value is stored on the given BaseProject when there is one, otherwise on the class
        // itself; false is passed as the track-value flag.
        return cachedValuesManager.getCachedValue(project != null ? project : (UserDataHolder) pc, key, () -> {
            EntityRegisterInfo registerInfo = doFindEntityRegister(pc, project);
            if (registerInfo == null) {
                // A null result depends on EVER_CHANGED, so a miss is recomputed on every call
                // rather than cached.
                return CachedValueProvider.Result.create(null,
                        ModificationTracker.EVER_CHANGED);
            }
            // A found result stays cached until either the class or the register tag changes.
            return CachedValueProvider.Result.create(registerInfo,
                    pc, registerInfo.getTag());
        }, false);
    }

    @Nullable
    private EntityRegisterInfo doFindEntityRegister(PsiClass pc, @Nullable BaseProject project) {
        // Without a global module the method returns null at once, skipping even the metadata
        // fallback below.
        Module globalModule = CubaModule.GLOBAL.getMain(this.project);
        if (globalModule == null) {
            return null;
        }

        Collection<XmlTag> results = new ArrayList<>();
        // All matches are collected, not just the first, because several files may declare the
        // class and the store is chosen by which file matches.
        CommonProcessors.CollectProcessor<XmlTag> persistenceProcessor = new CommonProcessors.CollectProcessor<>(results);
        entityRegisterSearch.findPersistenceRecords(pc, globalModule.getModuleWithDependenciesScope(), persistenceProcessor);
        if (!results.isEmpty()) {
            // The main store is tried first; in search order, the first tag whose file path ends
            // with any configured name wins.
            Collection<String> configNames = appPropertiesFacade.getPropertiesFromGlobal("cuba.persistenceConfig");

            // try to find in common store
            for (XmlTag tag : results) {
                if (!filterEntryByConfigName(tag, configNames)) {
                    continue;
                }
                // "_MAIN_" is passed as the store name, and storeNameAvailable is true.
                return createRegisterInfo(tag, "_MAIN_", true);
            }

            // try to find in additional stores

            String additionalStoresProperty = getProperty("cuba.additionalStores", project);
            // The property comes from the project's CORE scope when a project is given, otherwise
            // from the global properties; a blank value skips this step.
            if (StringUtils.isNotBlank(additionalStoresProperty)) {
                // For example "db1, db2" becomes ["db1", "db2"], so "cuba.persistenceConfig_db1"
                // is checked before "cuba.persistenceConfig_db2".
                List<String> additionalStores = Splitter.on(',').trimResults().splitToList(additionalStoresProperty);

                for (String store : additionalStores) {
                    String configPropertyName = "cuba.persistenceConfig_" + store;
                    configNames = appPropertiesFacade.getPropertiesFromGlobal(configPropertyName);
                    for (XmlTag tag : results) {
                        if (!filterEntryByConfigName(tag, configNames)) {
                            continue;
                        }
                        return createRegisterInfo(tag, store, true);
                    }
                }
            }
        }

        // Reached when no persistence record was found or none matched a config name; only the
        // first metadata record in the whole project is used.
        CommonProcessors.FindFirstProcessor<XmlTag> metadataProcessor = new CommonProcessors.FindFirstProcessor<>();
        entityRegisterSearch.findMetadataRecords(pc, GlobalSearchScope.allScope(this.project), metadataProcessor);
        if (metadataProcessor.isFound()) {
            XmlTag foundValue = metadataProcessor.getFoundValue();
            assert foundValue != null;
            // The store comes from the tag's "store" attribute and may be null; storeNameAvailable
            // is false for metadata records.
            return createRegisterInfo(foundValue, foundValue.getAttributeValue("store"), false);
        }

        return null;
    }

    /**
     * Uses a suffix match on the full file path rather than an exact name match; an empty name
     * collection yields false.
     */
    private boolean filterEntryByConfigName(XmlTag tag, Collection<String> configNames) {
        String path = tag.getContainingFile().getVirtualFile().getPath();
        for (String configName : configNames) {
            if (path.endsWith(configName)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private EntityRegisterInfo createRegisterInfo(XmlTag tag, String store, boolean storeNameAvailable) {
        PsiFile containingFile = tag.getContainingFile();
        // Only the file name is compared, not its path.
        boolean isGlobalRegister = COMMON_PERSISTENCE_CONFIG_NAME.equals(containingFile.getName());
        return new EntityRegisterInfo(containingFile.getVirtualFile(), tag, isGlobalRegister ? null : store, storeNameAvailable);
    }

    private String getProperty(String property, @Nullable BaseProject project) {
        return project != null
                ? project.getProperty(BaseProject.PropertyScope.CORE, property)
                : appPropertiesFacade.getPropertyFromGlobal(property);
    }
}
