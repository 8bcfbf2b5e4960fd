package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.PersistenceConfig
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.containers.FactoryMap

abstract class AbstractDataStoreParser : UserDataHolderBase() {

    abstract val project: Project

    protected val cachedValuesManager: CachedValuesManager by lazy {
        CachedValuesManager.getManager(project)
    }

    /**
     * The map is cached on this parser and rebuilt when StudioProject changes. FactoryMap creates
     * a Key on the first lookup of a store name, so repeated lookups of that name return the same
     * Key until the map is rebuilt.
     */
    protected val dsKeys: Map<String, Key<CachedValue<RdbmsStore>>>
        get() = cachedValuesManager.getCachedValue(this, object : CachedValueProvider<Map<String, Key<CachedValue<RdbmsStore>>>> {
            override fun compute(): CachedValueProvider.Result<Map<String, Key<CachedValue<RdbmsStore>>>> {
                return CachedValueProvider.Result.create(
                    FactoryMap.create { k -> Key.create<CachedValue<RdbmsStore>>(k) },
                    StudioProject.getInstance(project)
                )
            }
        })

    /**
     * Loads main datastore object
     *
     * @return main rdbms storage
     */
    abstract fun loadMainDataStore(): RdbmsStore

    /**
     * Loads desired dataStore by its name
     *
     * @param storeName name of dataStore to load
     * @param provider  id of dataSource provider
     * @return rdbmsStore object or null
     */
    abstract fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore?

    /**
     * Parse and set datastore props into project files.
     *
     * @param dataStore            datastore object with new props
     * @param oldDataStore         old datastore version
     * @param additionalProperties additional properties to set into project
     */
    abstract fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>)

    /**
     * Removes all specified dataStore properties.
     *
     * @param dataStore datastore object with props to remove
     */
    abstract fun deleteDataStoreProperties(dataStore: RdbmsStore)

    /**
     * Loads saved main db props
     *
     * @param dbType db type
     * @return main db props or null if not found
     */
    abstract fun getSavedMainDbProperties(dbType: DbType): DbProperties?

    protected fun loadMainPersistenceConfig(mainDataStore: RdbmsStore, persistenceConfigs: Collection<String>) {
        val searchHelper = SearchHelper.getInstance(project)
        var persistenceFile: XmlFile? = null
        // Configs are tried in iteration order. The first one that resolves to an XmlFile wins,
        // and the rest are not searched.
        for (config in persistenceConfigs) {
            persistenceFile = searchHelper.findFile(config, XmlFile::class.java, false)
            if (persistenceFile != null) {
                break
            }
        }
        // When no config is found, the store's existing persistenceConfig is left untouched and
        // the miss is only logged.
        if (persistenceFile == null) {
            log.debug("Resource {} not found", persistenceConfigs)
            return
        }
        mainDataStore.persistenceConfig = PersistenceConfig(persistenceFile)
    }


    /**
     * Loads core app property and collects its dependencies
     *
     * @param propertyName property
     * @return app prop from project
     */
    protected fun loadProperty(propertyName: String, dependenciesAccumulator: MutableSet<Any>): String? {
        // Dependencies are collected only when the property resolves. On a miss the accumulator is
        // unchanged and null is returned.
        getCoreProperty(propertyName)?.let { (value, dependencies) ->
            dependenciesAccumulator.addAll(dependencies)
            return value
        }
        return null
    }

    protected fun findEnvironmentVariableProperty(propertyName: String): String? {
        val appPropertiesFacade = AppPropertiesFacade.getInstance(project)
        // A missing property or any value other than "true" (case ignored) keeps the upper-case
        // fallback enabled.
        val isOldBehaviorEnabled = appPropertiesFacade.getProperty(
                CubaModule.CORE, "cuba.disableUppercaseEnvironmentProperties", true, true
        )?.toBoolean() ?: false

        // try to load property as it is
        var property = System.getenv(propertyName)
        // Exact name first; unless core property cuba.disableUppercaseEnvironmentProperties is
        // true, fall back to the upper-cased name with dots as underscores, e.g.
        // cuba.dataSource.host becomes CUBA_DATASOURCE_HOST.
        if (property == null) {
            property = if (isOldBehaviorEnabled) {
                null
            } else {
                System.getenv(propertyName.replace('.', '_').toUpperCase())
            }
        }
        return property
    }

    /**
     * Resolves core app property with its dependencies
     *
     * @param propertyName property
     * @return app prop with dependencies or null if not found
     */
    protected fun getCoreProperty(propertyName: String): PropertyWithDependencies? {
        val moduleManager = CubaModuleManager.getInstance(project)
        val applicationContextService = ApplicationContextService.getInstance(project)
        // Returns null when the project has no core module root.
        return moduleManager.getModuleRoot(CubaModule.CORE)?.let { coreModule ->
            // resolved inside a read action
            ApplicationManager.getApplication().runReadAction(Computable<PropertyWithDependencies?> {
                // Contexts are scanned in allContexts order, and the first in-scope context
                // yielding a non-null value wins.
                applicationContextService.allContexts
                    .forEach { context ->
                        if (applicationContextService.isContextInScope(coreModule, context)) {
                            val resolved = applicationContextService.resolveAppPropertyWithDependencies(context, propertyName, true)
                            val value = resolved.first.value
                            val dependencies = resolved.second
                            value?.let {
                                // This returns from the Computable, ending the whole scan rather
                                // than just this forEach step.
                                return@Computable PropertyWithDependencies(it, dependencies)
                            }
                        }
                    }
                // Reached when no in-scope context defines the property.
                null
            })
        }
    }

    companion object {
        val log = Logger.getInstance(AbstractDataStoreParser::class.java)

        /**
         * Factory method
         */
        @JvmStatic
        fun getParser(project: Project, provider: DataStoreProviderId): AbstractDataStoreParser = when(provider) {
            is DataStoreProviderId.JNDI -> JndiDataStoreParser.getInstance(project)
            DataStoreProviderId.Application -> ApplicationDataStoreParser.getInstance(project)
            // The when is exhaustive over the sealed class, so a new provider type fails to
            // compile here until it is handled.
            DataStoreProviderId.Unknown -> throw IllegalArgumentException("Unsupported provider: $provider")
        }
    }
}
