/*
 * Reads and writes the application's relational data store settings, which are kept in the core
 * module's app property files. The main store is built from the persistence config files listed in
 * cuba.persistenceConfig plus the cuba.dataSource properties. Other stores are loaded by name
 * through DataStoreManager. Both results are cached inside a read action and are invalidated by
 * the property dependencies gathered while reading. parseDbProperties turns property lookups into
 * DbProperties, and getPropertyMap does the reverse, building the key/value list that the save and
 * delete methods apply to property files.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.metadata.context.ApplicationContext
import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties
import com.telsaria.studio.backend.model.dbtype.CustomDbType
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType
import com.telsaria.studio.backend.model.dbtype.MariaType
import com.telsaria.studio.backend.model.dbtype.RedshiftType
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.util.CachedValueProvider

class ApplicationDataStoreParser(override val project: Project) : AbstractDataStoreParser() {

    private val dataStoreManager = ServiceManager.getService(project, DataStoreManager::class.java)

    internal val appContextService = ServiceManager.getService(project, ApplicationContextService::class.java)

    private val cubaModuleManager = ServiceManager.getService(project, CubaModuleManager::class.java)

    internal val studioProject = ServiceManager.getService(project, StudioProject::class.java)

    /**
     * Cached per parser instance. The dependencies start with the StudioProject instance, so
     * changes to it also drop the cached main store. A fully loaded store is built only for a core
     * project whose cuba.persistenceConfig resolves.
     */
    override fun loadMainDataStore(): RdbmsStore = ApplicationManager.getApplication().runReadAction(Computable {

        cachedValuesManager.getCachedValue(this) {
            val dependencies = mutableSetOf<Any>(StudioProject.getInstance(project))

            val mainDataStore = MainDataStore(studioProject, DataStoreProviderId.Application)

            if (studioProject.isCore) {
                // Delegated properties cannot be smart-cast, which is why the null-checked value
                // is unwrapped with !! below.
                val coreProperty by lazy { getCoreProperty("cuba.persistenceConfig") }

                if (coreProperty != null) {
                    // The second component lists where the value came from; adding it to the
                    // dependencies makes edits to those sources invalidate the cache.
                    val (storesProp, propertyDependencies) = coreProperty!!
                    dependencies.addAll(propertyDependencies)
                    loadMainPersistenceConfig(mainDataStore, NamingUtil.splitListOfFiles(storesProp).toList())
                    // The main store passes an empty store name, and loadProperty records each
                    // property source it reads into the same dependency set.
                    mainDataStore.dbProperties = parseDbProperties(project, mainDataStore, "") {
                        loadProperty(it, dependencies)
                    }
                    return@getCachedValue CachedValueProvider.Result.create(mainDataStore, dependencies)
                }
            }

            // Reached when the project is not core or the property is missing. EVER_CHANGED means
            // this empty MainDataStore is never reused from the cache, so the next call recomputes
            // it.
            log.warn("cuba.persistenceConfig is empty")
            CachedValueProvider.Result.create(mainDataStore, ModificationTracker.EVER_CHANGED)
        }
    })

    /**
     * Accepts only the Application provider. The store name must already have a cache key in
     * dsKeys, because each named store is cached under its own key.
     */
    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore {
        require(provider == DataStoreProviderId.Application)

        val key = dsKeys[storeName]!!

        return ApplicationManager.getApplication().runReadAction(Computable {
            cachedValuesManager.getCachedValue(this, key, {
                val dependencies = mutableSetOf<Any>()
                CachedValueProvider.Result.create(getDataStore(storeName, dependencies), dependencies)
            }, false)
        })
    }

    /**
     * Builds a fresh store, loads or creates its persistence config, then reads the
     * cuba.dataSource_<name> properties while recording their sources in dependencies.
     */
    internal fun getDataStore(storeName: String, dependencies: MutableSet<Any>): RdbmsStore {
        val dataStore = RdbmsStore(storeName, studioProject, DataStoreProviderId.Application)

        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, false)
        dataStore.dbProperties = parseDbProperties(project, dataStore, storeName) {
            loadProperty(it, dependencies)
        }
        return dataStore
    }

    /**
     * This parser keeps no saved main properties, so the result is always null.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? = null

    /**
     * The anchor key cuba.dataSourceProvider, with a _name suffix for non-main stores, marks the
     * file to edit. When oldDataStore is null, the old keys equal the new ones, so entries are
     * looked up under their current names.
     */
    override fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String?>) {
        val commonPrefix = "cuba.dataSourceProvider"
        val dataStoreProviderPrefix = getDataStorePropertyPrefix(dataStore, commonPrefix)
        val propertySuggesters = getPropertyMap(dataStore)
        val oldPropertySuggesters = oldDataStore?.let { getPropertyMap(it) } ?: propertySuggesters

        // Because this is a lazy sequence, property chains are loaded only until one that holds
        // the anchor key is found.
        val appPropertyFileChains = getCoreContexts().asSequence()
                .map { appContextService.loadAppPropertyFiles(it) }
                .filter { it.files.isNotEmpty() }

        for (appPropertyFileChain in appPropertyFileChains) {
            val prop = appPropertyFileChain.files
                    .mapNotNull { it.findPropertyByKey(dataStoreProviderPrefix) }
                    .firstOrNull() ?: continue
            val propFile = prop.propertiesFile
            DocumentUtils.tryCommitDocument(propFile.containingFile)

            // existing properties are looked up by their old keys and renamed to the new ones
            for ((newPair, oldPair) in propertySuggesters.reversed().zip(oldPropertySuggesters.reversed())) {
                val (newProp, newValue) = newPair
                val oldProp = oldPair.first
                val property = propFile.findPropertyByKey(oldProp)
                // Four cases: an existing key with a value is updated and renamed, a missing key
                // with a value is inserted right after the anchor, an existing key with a null
                // value is deleted, and a missing key with a null value is left alone. Each insert
                // goes directly after the anchor, so walking the list in reverse leaves the new
                // keys in getPropertyMap order.
                when {
                    property != null && newValue != null -> {
                        property.setValue(newValue)
                        property.setName(newProp)
                    }
                    property == null && newValue != null -> propFile.addPropertyAfter(newProp, newValue, prop)

                    newValue == null && property != null -> property.psiElement.delete()
                }
            }
            // Only the first chain that contains the anchor is edited.
            return
        }

        // Reached only when no core property chain contains the anchor key.
        CubaNotificationsManager.showNotification("Failed save `${dataStore.name}` data store. Could not find property `$dataStoreProviderPrefix`")
    }

    /**
     * Unlike saving, deletion removes every mapped key from every file of every core context
     * chain. The keys come from the store's current name.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val coreContexts = getCoreContexts()
        val propertyMap = getPropertyMap(dataStore)

        for (context in coreContexts) {
            val chain = appContextService.loadAppPropertyFiles(context)
            for (appPropertyFile in chain.files) {
                for ((propKey) in propertyMap) {
                    appPropertyFile.findPropertyByKey(propKey)?.psiElement?.delete()
                }
            }
        }
    }

    /**
     * Returns an empty list when the core module root cannot be found.
     */
    private fun getCoreContexts(): List<ApplicationContext> {
        val coreModuleRoot = cubaModuleManager.getModuleRoot(CubaModule.CORE)
        if (coreModuleRoot != null) {
            return appContextService.allContexts.filter {
                appContextService.isContextInScope(coreModuleRoot, it)
            }
        }
        return emptyList()
    }

    companion object {

        private val log = Logger.getInstance(ApplicationDataStoreParser::class.java)

        @JvmStatic
        fun getInstance(project: Project): ApplicationDataStoreParser =
                ServiceManager.getService(project, ApplicationDataStoreParser::class.java)

        /**
         * Reads the keys under the store prefix. For example, store "reports" reads
         * cuba.dataSource_reports.jdbcUrl and so on.
         */
        fun parseDbProperties(project: Project,
                              dataStore: RdbmsStore,
                              storeName: String,
                              propertiesProvider: (String) -> String?): DbProperties {
            val commonPrefix = "cuba.dataSource"
            val dataStorePropertyPrefix = getDataStorePropertyPrefix(dataStore, commonPrefix)

            fun getProperty(propertyName: String) =
                    propertiesProvider("$dataStorePropertyPrefix.$propertyName")

            val studioProject = StudioProject.getInstance(project)

            val jdbcUrl = getProperty("jdbcUrl")
            val username = getProperty("username")
            val dbName = getProperty("dbName") ?: ""
            val port = getProperty("port")
            // Example: host "localhost" and port "5432" give "localhost:5432". A missing host
            // gives "" even when a port is set.
            val host = getProperty("host")?.let {
                it + (if (port.isNullOrEmpty()) "" else ":$port")
            } ?: ""
            val password = getProperty("password")
            val connectionParams = getProperty("connectionParams") ?: ""

            // When jdbcUrl is present, it drives the type. For types that are not special, the
            // host and dbName that were read then overwrite the values taken from the URL. Without
            // a URL, the store is assembled from host, dbName and connectionParams.
            val dbProperties = if (jdbcUrl != null) {
                DbProperties.createCurrentDbProperties(project, jdbcUrl, storeName).apply {
                    if (!this.type.isSpecialType) {
                        this.host = host
                        this.databaseName = dbName
                    }
                }
            } else {
                DbProperties.createCustomUrlDbProperties(project, storeName, host, dbName, connectionParams)
            }
            dbProperties
                    .setPassword(password)
                    .setUser(username)

            // Oracle system credentials come from project settings, not from the property files.
            if (dbProperties.type == DbType.ORACLE) {
                studioProject.oracleSystemUser?.let { dbProperties.systemUser = it }
                studioProject.oracleSystemPassword?.let { dbProperties.systemPassword = it }
            }

            return dbProperties
        }

        /**
         * The reverse of parseDbProperties. It returns an ordered list in which a null value means
         * the key should be removed when saving. jdbcUrl is written only for custom URLs or
         * special types, and driverClassName only for special types.
         */
        fun getPropertyMap(dataStore: RdbmsStore): List<Pair<String, String?>> {
            val commonPrefix = "cuba.dataSource"
            val dataStorePropertyPrefix = getDataStorePropertyPrefix(dataStore, commonPrefix)

            val dbProperties = dataStore.dbProperties

            val params = getParamsWithIntegratedSecurityIfNeeded(dbProperties)

            val jdbcUrl = when {
                dbProperties.isCustomUrl -> dbProperties.url
                dbProperties.type.isSpecialType -> dbProperties.url
                else -> null
            }
            val hostName = dbProperties.host
            // "db:3306" gives host "db" and port "3306". A host with no colon, or a null host,
            // gives port "", which is an empty string rather than null, so the key is kept.
            val port = hostName?.substringAfterLast(":", "") ?:""
            return listOf(
                    "jdbcUrl" to jdbcUrl,
                    "username" to dbProperties.user,
                    "password" to dbProperties.password,
                    "dbName" to dbProperties.databaseName,
                    "host" to hostName?.substringBefore(":"),
                    "port" to port,
                    "connectionParams" to params,
                    "connectionTestQuery" to dbProperties.validationQuery,
                    "driverClassName" to dbProperties.driver.takeIf { dbProperties.type.isSpecialType }
            ).map { (subKey, value) -> "$dataStorePropertyPrefix.$subKey" to value }
        }

        /**
         * Example: "encrypt=false" becomes "encrypt=false;integratedSecurity=true". Empty params
         * become ";integratedSecurity=true", because "" does not end with ";". An empty result is
         * returned as null.
         */
        private fun getParamsWithIntegratedSecurityIfNeeded(dbProperties: DbProperties): String? {
            var params = dbProperties.connectionParams ?: ""
            if (dbProperties is MssqlDbProperties && dbProperties.isIntegratedSecurity) {
                if (!params.endsWith(";")) params += ";"
                params += "integratedSecurity=true"
            }
            return params.takeIf { it.isNotEmpty() }
        }

        /**
         * A MainDataStore uses "cuba.dataSource" as is, while a store named "reports" uses
         * "cuba.dataSource_reports".
         */
        internal fun getDataStorePropertyPrefix(dataStore: RdbmsStore, commonPrefix: String) =
                if (dataStore is MainDataStore) commonPrefix
                else "${commonPrefix}_${dataStore.name}"

        /**
         * For these types, parseDbProperties keeps the host and dbName parsed from the URL, and
         * getPropertyMap writes jdbcUrl and driverClassName.
         */
        private val DbType.isSpecialType
            get() =  this is CustomDbType || this is RedshiftType || this is MariaType || this is HsqlInMemoryType
    }

}
