/*
 * Base for the parsers that read and write RDBMS data store settings, with getParser choosing the
 * parser for a provider. Subclasses supply the project and the load, save and delete operations.
 * The shared helpers resolve properties for the core module, first from process environment
 * variables and then from application contexts in that module's scope. They add the files each
 * value came from to a caller's accumulator. Per-store cache keys live in a map cached on this
 * object and rebuilt when the StudioProject dependency changes.
 */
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
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.containers.FactoryMap

/**
 * Extends UserDataHolderBase so CachedValuesManager can keep cached values on the parser instance
 * itself, as dsKeys does.
 */
abstract class AbstractDataStoreParser : UserDataHolderBase() {
    companion object {
        val log = Logger.getInstance(AbstractDataStoreParser::class.java)

        @JvmStatic
        fun getParser(project: Project, provider: DataStoreProviderId): AbstractDataStoreParser {
            return when (provider) {
                is DataStoreProviderId.JNDI -> JndiDataStoreParser.getInstance(project)
                is DataStoreProviderId.Application -> ApplicationDataStoreParser.getInstance(project)
                is DataStoreProviderId.Unknown -> throw IllegalArgumentException("Unsupported provider: $provider")
            }
        }
    }


    abstract val project: Project
    /**
     * Lazy because project is abstract and set in subclasses, so it cannot be read while this base
     * class is being constructed.
     */
    private val cachedValuesManagerDelegate: Lazy<CachedValuesManager> = lazy { CachedValuesManager.getManager(project) }
    protected val cachedValuesManager get() = cachedValuesManagerDelegate.value
    /**
     * The FactoryMap creates one Key per store name on first lookup, so the same name gets the
     * same key until the cached map is dropped with the StudioProject dependency.
     */
    protected val dsKeys: Map<String, Key<CachedValue<RdbmsStore>>>
            get() = cachedValuesManager.getCachedValue(this) {
                val factory: Map<String, Key<CachedValue<RdbmsStore>>> = FactoryMap.create { name -> Key.create(name) }
                CachedValueProvider.Result.create(factory, StudioProject.getInstance(project))
            }

    abstract fun loadMainDataStore(): RdbmsStore


    abstract fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore?


    abstract fun deleteDataStoreProperties(dataStore: RdbmsStore)
    abstract fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>)
    abstract fun getSavedMainDbProperties(dbType: DbType): DbProperties?
    protected fun loadMainPersistenceConfig(mainDataStore: RdbmsStore, persistenceConfigs: Collection<String>) {
        val searchHelper = SearchHelper.getInstance(project)
        // Takes the first listed path that resolves to an XML file; when none does, it logs at
        // debug level and leaves persistenceConfig unchanged.
        val persistenceConfig =
                (persistenceConfigs.firstNotNullOfOrNull { searchHelper.findFile(it, XmlFile::class.java, false) }
                        ?: run {
                            log.debug("Resource not found: ", persistenceConfigs)
                            null
                        }) ?: return
        mainDataStore.persistenceConfig = PersistenceConfig(persistenceConfig)
    }


    /**
     * Returns null and adds nothing when getCoreProperty finds nothing; otherwise the value may
     * still be null while its files are added.
     */
    protected fun loadProperty(propertyName: String, dependenciesAccumulator: MutableSet<Any>): String? = getCoreProperty(propertyName)?.let {
        val value = it.property
        dependenciesAccumulator.addAll(it.dependencies)
        value
    }

    protected fun getCoreProperty(propertyName: String): PropertyWithDependencies? {
        // Environment variables win over application contexts and carry no file dependencies.
        findEnvironmentVariableProperty(propertyName)?.let {
            return PropertyWithDependencies(it, emptyList())
        }
        val moduleManager = CubaModuleManager.getInstance(project)
        val applicationContextService = ApplicationContextService.getInstance(project)
        // Without a core module root there is nothing to search, so the result is null.
        val core = moduleManager.getModuleRoot(CubaModule.CORE) ?: return null
        // Contexts are scanned in allContexts order inside a read action. The first context in the
        // core module's scope decides the result even if its resolved value is null, because the
        // lambda never returns null for it.
        return runReadAction {
            applicationContextService.allContexts.firstNotNullOfOrNull { context ->
                context.takeIf { applicationContextService.isContextInScope(core, context) }
                    ?.let {
                        val (propertyValue, addDep) = applicationContextService.resolveAppPropertyWithDependencies(it, propertyName, true)
                        PropertyWithDependencies(propertyValue.value, addDep)
                    }
            }
        }
    }

    protected fun findEnvironmentVariableProperty(propertyName: String): String? {
        val appPropertiesFacade = AppPropertiesFacade.getInstance(project)
        val environmentVariableProperty: String? =
                appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.disableUppercaseEnvironmentProperties", true, true)
        // The uppercase fallback stays on unless this core property parses as true; parseBoolean
        // treats anything but a case-insensitive "true" as false.
        val uppercaseDisabled = if (environmentVariableProperty != null) {
            java.lang.Boolean.parseBoolean(environmentVariableProperty)
        } else {
            false
        }
        //check property name as is
        var propertyValue = System.getenv(propertyName)
        if (propertyValue == null && !uppercaseDisabled) {
            //alternative property naming: replace '.' with '_' and convert to upper case
            val alternativePropertyName = propertyName.replace('.', '_').uppercase()
            propertyValue = System.getenv(alternativePropertyName)
        }
        return propertyValue
    }
}
