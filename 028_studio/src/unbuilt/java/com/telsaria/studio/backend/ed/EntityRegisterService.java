/*
 * Finds the XML record that registers an entity class and the data store it belongs to.
 * findRegister caches the answer and delegates to doFindEntityRegister, which first searches
 * persistence records visible from the main global module and keeps the first whose file path ends
 * with a configured persistence config of the main store, then of each additional store; failing
 * that, it takes the first metadata record anywhere in the project. createRegisterInfo builds the
 * result, dropping the store for records in base-persistence.xml.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.indexing.EntityRegisterSearch;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityRegisterService {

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

        // The cache key comes from cacheKeyStore for this class; the value is stored on the
        // BaseProject when one is given, otherwise on the PsiClass itself.
        Key cacheKey = cacheKeyStore.getKey(pc);

        return cachedValuesManager.getCachedValue(
                project != null ? project : (UserDataHolder) pc,
                cacheKey, () -> ReadAction.compute(() -> {
                    EntityRegisterInfo entityRegisterInfo = doFindEntityRegister(pc, project);
                    // A null result is marked as always changed, so it is recomputed on the next
                    // call instead of being kept.
                    if (entityRegisterInfo == null) {
                        return CachedValueProvider.Result.create(null, ModificationTracker.EVER_CHANGED);
                    }
                    // A found register stays cached until the class or the matched tag changes.
                    return CachedValueProvider.Result.create(entityRegisterInfo, pc, entityRegisterInfo.getTag());
                }), false);
    }

    /**
     * Look for persistence records in the main module's dependencies
     * and match their file paths against cuba.persistenceConfig (and cuba.persistenceConfig_[store]
     * for additional stores) from global app.properties;
     * if nothing matches, look at metadata records
     */

    @Nullable
    private EntityRegisterInfo doFindEntityRegister(PsiClass pc, @Nullable BaseProject project) {

        // Without a main global module there is no dependency scope to search, so neither
        // persistence nor metadata records are looked up.
        Module m = CubaModule.GLOBAL.getMain(this.project);
        if (m == null) {
            return null;
        }

        CommonProcessors.CollectProcessor<XmlTag> collectProcessor = new CommonProcessors.CollectProcessor<>();
        entityRegisterSearch.findPersistenceRecords(pc, m.getModuleWithDependenciesScope(), collectProcessor);

        Collection<XmlTag> entryCandidates = collectProcessor.getResults();

        if (!entryCandidates.isEmpty()) {
            // Candidates are tried in search order, and the first one matching any main-store
            // config wins, with store "_MAIN_".
            Collection<String> persistenceConfig = appPropertiesFacade.getPropertiesFromGlobal("cuba.persistenceConfig");

            for (XmlTag entityCandidate : entryCandidates) {
                if (!this.filterEntryByConfigName(entityCandidate, persistenceConfig)) {
                    continue;
                }
                return createRegisterInfo(entityCandidate, "_MAIN_", true);
            }

            // Additional stores are tried only when no candidate fits the main store; the store
            // list may come from the given project's core properties, while each store's config
            // list always comes from global app.properties.
            String additionalStores = getProperty("cuba.additionalStores", project);
            if (StringUtils.isNotBlank(additionalStores)) {
                // For "db2, logs" this yields ["db2", "logs"], checked in that order against
                // cuba.persistenceConfig_db2 and then cuba.persistenceConfig_logs.
                List<String> stores = Splitter.on(',').trimResults().splitToList(additionalStores);
                for (String store : stores) {
                    String propertyName = "cuba.persistenceConfig_" + store;
                    Collection<String> addPersistenceConfig = appPropertiesFacade.getPropertiesFromGlobal(propertyName);

                    for (XmlTag entityCandidate : entryCandidates) {
                        if (!this.filterEntryByConfigName(entityCandidate, addPersistenceConfig)) {
                            continue;
                        }
                        return createRegisterInfo(entityCandidate, store, true);
                    }
                }
            }
        }

        // Reached when there are no persistence candidates or none matches a configured file;
        // metadata hits are flagged as not persistent and take their store from the tag's store
        // attribute, which may be absent.
        CommonProcessors.FindFirstProcessor<XmlTag> searchProc = new CommonProcessors.FindFirstProcessor<>();
        entityRegisterSearch.findMetadataRecords(pc, GlobalSearchScope.allScope(this.project), searchProc);
        if (searchProc.isFound()) {
            XmlTag foundValue = searchProc.getFoundValue();
            assert foundValue != null;
            return createRegisterInfo(foundValue, foundValue.getAttributeValue("store"), false);
        }
        return null;
    }

    private boolean filterEntryByConfigName(XmlTag entityTag, Collection<String> properties) {
        final String entityFilePath = entityTag.getContainingFile().getVirtualFile().getPath();
        for (String configName : properties) {
            // Suffix match on the full file path: "/app/src/com/foo/persistence.xml" matches a
            // config value "com/foo/persistence.xml"; an empty property collection matches
            // nothing.
            if (entityFilePath.endsWith(configName)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private EntityRegisterInfo createRegisterInfo(XmlTag entityTag, String store, boolean persistence) {
        final PsiFile containingFile = entityTag.getContainingFile();
        // Compared by file name only, so any file with that name counts.
        final boolean isBasePersistence = COMMON_PERSISTENCE_CONFIG_NAME.equals(containingFile.getName());
        return new EntityRegisterInfo(containingFile.getVirtualFile(), entityTag, isBasePersistence ? null : store, persistence);
    }

    private String getProperty(String propName, @Nullable BaseProject sourceProject) {
        // Without a project, the lookup falls back to global app.properties.
        return sourceProject != null ? sourceProject.getProperty(PropertyScope.CORE, propName) :
                appPropertiesFacade.getPropertyFromGlobal(propName);
    }

}
