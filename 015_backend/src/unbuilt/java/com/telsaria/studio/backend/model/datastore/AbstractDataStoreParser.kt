/*
 * Defines the base for reading and writing a project's RDBMS datastore settings, with subclasses
 * supplying the load, save and delete logic. Shared helpers find the first existing persistence
 * XML among classpath locations. They also resolve property values, checking environment variables
 * before the core module's application context. Property lookups add the PSI files the value came
 * from to a caller-supplied set. A per-instance map of cache keys is itself cached and reset when
 * project roots change.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.PersistenceConfig
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlFile

abstract class AbstractDataStoreParser : UserDataHolderBase() {
    /**
     * Lazy because project is an abstract property set by subclasses, and reading it while this
     * base class is being constructed would see it uninitialized.
     */
    protected val cachedValuesManager: CachedValuesManager by lazy { CachedValuesManager.getManager(project) }
    abstract val project: Project

    // Per-store cache keys, invalidated together with the project roots
    protected val dsKeys: Map<String, Key<CachedValue<RdbmsStore>>>
        get() = cachedValuesManager.getCachedValue(this) {
            // Cached on this parser instance; each recomputation after a root change yields a new
            // empty map, so previously registered keys are dropped.
            CachedValueProvider.Result.create(
                    mutableMapOf<String, Key<CachedValue<RdbmsStore>>>(),
                    ProjectRootManager.getInstance(project))
        }

    abstract fun loadMainDataStore(): RdbmsStore

    abstract fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore?

    abstract fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>)

    abstract fun deleteDataStoreProperties(dataStore: RdbmsStore)

    abstract fun getSavedMainDbProperties(dbType: DbType): DbProperties?

    protected fun loadMainPersistenceConfig(mainDataStore: RdbmsStore, persistenceConfigs: Collection<String>) {
        val searchService = SearchHelper.getInstance(project)
        // Locations are tried in the given order and the first that resolves to an XML file wins,
        // so earlier entries take priority.
        var psiFile: XmlFile? = null
        for (classpathLocation in persistenceConfigs) {
            psiFile = searchService.findFile(classpathLocation, XmlFile::class.java, false)
            if (psiFile != null) break
        }
        // When nothing matches, the store's existing persistenceConfig is left untouched and only
        // a debug message is logged.
        if (psiFile == null) {
            log.debug("Resource not found: ", persistenceConfigs)
            return
        }
        mainDataStore.persistenceConfig = PersistenceConfig(psiFile)
    }

    /**
     * An environment-variable hit adds no files to the accumulator, and a miss adds nothing and
     * returns null.
     */
    protected fun loadProperty(propertyName: String, dependenciesAccumulator: MutableSet<Any?>): String? {
        val propertyWithDependencies = getCoreProperty(propertyName)
        return if (propertyWithDependencies != null) {
            val value = propertyWithDependencies.property
            dependenciesAccumulator.addAll(propertyWithDependencies.dependencies)
            value
        } else {
            null
        }
    }

    protected fun getCoreProperty(propertyName: String): PropertyWithDependencies? {
        // Environment variables take precedence over application properties.
        val environmentVariable = findEnvironmentVariableProperty(propertyName)
        if (environmentVariable != null) {
            return PropertyWithDependencies(environmentVariable, emptyList())
        }

        val cubaModuleManager = CubaModuleManager.getInstance(project)
        val applicationContextService = ApplicationContextService.getInstance(project)
        val coreModuleRoot = cubaModuleManager.getModuleRoot(CubaModule.CORE)
        // Yields null when the core module has no root or no application context is in its scope;
        // a found entry may still carry a null value.
        return coreModuleRoot?.let { moduleRoot ->
            ApplicationManager.getApplication().runReadAction(Computable<PropertyWithDependencies> {
                applicationContextService.allContexts
                        .firstOrNull { applicationContext ->
                            applicationContextService.isContextInScope(moduleRoot, applicationContext)
                        }
                        ?.let { applicationContext ->
                            val (appProperty, dependencies) = applicationContextService.resolveAppPropertyWithDependencies(
                                    applicationContext, propertyName, true)
                            PropertyWithDependencies(appProperty.value, dependencies)
                        }
            })
        }
    }

    protected fun findEnvironmentVariableProperty(propertyName: String): String? {
        val appPropertiesFacade = AppPropertiesFacade.getInstance(project)
        // A missing setting counts as false, so the uppercase fallback is on by default; toBoolean
        // accepts "true" in any letter case.
        val isOldBehaviorEnabled = appPropertiesFacade.getProperty(
                CubaModule.CORE, "cuba.disableUppercaseEnvironmentProperties", true, true
        )?.toBoolean() ?: false

        // try to load property as it is
        var property = System.getenv(propertyName)
        if (property == null) {
            property = if (isOldBehaviorEnabled) {
                null
            } else {
                // Example: "cuba.dataSource.host" is retried as "CUBA_DATASOURCE_HOST".
                System.getenv(propertyName.replace('.', '_').toUpperCase())
            }
        }
        return property
    }

    companion object {
        private val log = Logger.getInstance(AbstractDataStoreParser::class.java)

        @JvmStatic
        fun getParser(project: Project, provider: DataStoreProviderId): AbstractDataStoreParser {
            // Parser selection is delegated entirely to the provider id.
            return provider.getParser(project)
        }
    }
}
