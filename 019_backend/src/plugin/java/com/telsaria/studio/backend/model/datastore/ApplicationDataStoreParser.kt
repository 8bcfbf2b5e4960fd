/*
 * Loads and saves data store connection settings kept in the core module's application properties
 * files. Loading the main store and each named store goes through IntelliJ cached values, so
 * results are reused until their recorded dependencies change. Saving finds the first core
 * property file chain that already holds the store's provider key and rewrites the connection
 * properties in that file; deleting removes them from every file of every core context. In the
 * companion, getPropertyMap and parseDbProperties are the write and read sides of one key layout,
 * both prefixed by getDataStorePropertyPrefix.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.metadata.context.AppPropertyFileChain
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
import com.telsaria.studio.backend.model.dbtype.OracleType
import com.telsaria.studio.backend.model.dbtype.RedshiftType
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.lang.properties.IProperty
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.util.CachedValueProvider

class ApplicationDataStoreParser(override val project: Project) : AbstractDataStoreParser() {

    /**
     * Project-level services, resolved once when the parser is constructed.
     */
    private val dataStoreManager = project.service<DataStoreManager>()
    private val appContextService = project.service<ApplicationContextService>()
    private val cubaModuleManager = project.service<CubaModuleManager>()
    private val studioProject = project.service<StudioProject>()

    /**
     * Runs under a read action and caches per parser instance. The result depends on the project
     * plus whatever ends up in the dependencies set. When no persistence config is found, the
     * store is cached against EVER_CHANGED, so it is rebuilt on every call.
     */
    override fun loadMainDataStore(): RdbmsStore = runReadAction {
        cachedValuesManager.getCachedValue(this) {
            val dependencies = mutableSetOf<Any>(StudioProject.getInstance(project))
            // Lazy, so getCoreProperty runs only when the project is core, because of the
            // short-circuit in the next condition.
            val persistenceConfig by lazy { getCoreProperty("cuba.persistenceConfig") }
            val mainDataStore = MainDataStore(studioProject, DataStoreProviderId.Application)
            if (studioProject.isCore && persistenceConfig?.property != null) {
                // The `!!` cannot fail here, since the previous line checked persistenceConfig.
                // The second component is added to the cache dependencies.
                val (persistenceProp, properties) = persistenceConfig!!
                dependencies.addAll(properties)
                // The property may list several files. The resulting array is spread into a list.
                val persistenceConfigFiles = NamingUtil.splitListOfFiles(persistenceProp)
                loadMainPersistenceConfig(mainDataStore, listOf(*persistenceConfigFiles))
                // The main store is parsed with an empty store name. The dependencies set is
                // handed to loadProperty before the cache result is created from it.
                mainDataStore.dbProperties = parseDbProperties(
                        project, mainDataStore, storeName = "",
                        propertiesProvider = { loadProperty(it, dependencies) }
                )
                return@getCachedValue CachedValueProvider.Result.create(mainDataStore, dependencies)
            }

            log.warn("cuba.persistenceConfig is empty")
            return@getCachedValue CachedValueProvider.Result.create(mainDataStore, ModificationTracker.EVER_CHANGED)
        }
    }

    /**
     * Throws IllegalArgumentException for any other provider, and a NullPointerException if no
     * cache key is registered in dsKeys for storeName.
     */
    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore {
        require(provider == DataStoreProviderId.Application)
        val dsKey = dsKeys[storeName]!!
        return runReadAction {
            // Cached per store under its own key. The final false is the trackValue argument of
            // getCachedValue.
            cachedValuesManager.getCachedValue(this, dsKey, {
                val dependencies = mutableSetOf<Any>(StudioProject.getInstance(project))
                CachedValueProvider.Result.create(getDataStore(storeName, dependencies), dependencies)
            }, false)
        }
    }

    override fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>) {
        // For a store named "reports" this is "cuba.dataSourceProvider_reports"; for the main
        // store it is just "cuba.dataSourceProvider".
        val prefix = getDataStorePropertyPrefix(dataStore, "cuba.dataSourceProvider")
        val propertyMap = getPropertyMap(dataStore)
        // Without an old store, the new keys double as the old keys, so existing properties are
        // looked up under their current names.
        val oldPropertyMap = oldDataStore?.let { getPropertyMap(it) } ?: propertyMap

        for (chain: AppPropertyFileChain in getCoreContexts()
                .asSequence()
                .map { appContextService.loadAppPropertyFiles(it, false) }
                .filter { it.files.isNotEmpty() }) {
            // Chains whose files lack the provider key are skipped. In the first chain that has
            // it, the earliest file holding the key becomes the target.
            val firstAppPropertyFile = chain.files.mapNotNull { file -> file.findPropertyByKey(prefix) }.firstOrNull()
                    ?: continue

            val propertiesFile = firstAppPropertyFile.propertiesFile
            // Commits pending document edits so the PSI reflects the current text before
            // properties are changed.
            DocumentUtils.tryCommitDocument(propertiesFile.containingFile)
            // Both maps list the same keys in the same order, so zipping pairs each new key and
            // value with the old key at the same position. Reversing matters because every new
            // property is inserted directly after the same anchor, which leaves the additions in
            // map order.
            for ((savedKeyWithNewValue, savedNewKeyWithOldValue) in propertyMap.reversed() zip oldPropertyMap.reversed()) {
                val (key, value) = savedKeyWithNewValue
                val oldKey = savedNewKeyWithOldValue.first
                val iProperty: IProperty? = propertiesFile.findPropertyByKey(oldKey)
                val oldValue = iProperty?.value ?: ""
                // A value such as "${db.url}" that matches the placeholder pattern counts as
                // parameterized.
                val savedValueIsParameterized = ApplicationContextService.PLACEHOLDER_PATTERN.matcher(oldValue).find()
                val indirectSaving = findEnvironmentVariableProperty(oldKey) != null

                val dataBaseTypeChanged = oldDataStore != null && dataStore.dbProperties.type != oldDataStore.dbProperties.type
                // Placeholder or environment-backed values are left untouched unless the database
                // type changed between the old and new store.
                if ((!dataBaseTypeChanged) && (savedValueIsParameterized || indirectSaving)) {
                    continue
                }

                // Covers three cases. An existing property is updated and renamed from the old key
                // to the new one, a missing one is added after the provider property, and an
                // existing one is deleted when the new value is null or empty. A missing property
                // with no value is skipped.
                if (iProperty != null && !value.isNullOrEmpty()) {
                    iProperty.setValue(value)
                    iProperty.setName(key)
                } else if (iProperty == null && !value.isNullOrEmpty()) {
                    propertiesFile.addPropertyAfter(key, value, firstAppPropertyFile)
                } else if (value.isNullOrEmpty() && iProperty != null) {
                    iProperty.psiElement.delete()
                }
            }
            // Only the first matching chain is edited.
            return
        }
        // Reached only when no core chain contains the provider key.
        CubaNotificationsManager.showNotification("Failed save `${dataStore.name}` data store. Could not find property `$prefix`")
    }

    /**
     * Unlike saving, removes every mapped key from every file of every core context, using the key
     * names derived from the store as given.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val allDeletedFiles = getCoreContexts()
        val propertyMap = getPropertyMap(dataStore)
        for (deletedFile in allDeletedFiles) {
            appContextService.loadAppPropertyFiles(deletedFile, false).files
                    .forEach {
                        for (saveParameterKeyWithValue in propertyMap) {
                            val property = it.findPropertyByKey(saveParameterKeyWithValue.first)
                            property?.psiElement?.delete()
                        }
                    }
        }
    }

    /**
     * Always returns null for this provider.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? {
        return null
    }

    /**
     * Returns an empty list when the core module has no root.
     */
    private fun getCoreContexts() = cubaModuleManager.getModuleRoot(CubaModule.CORE)?.let { moduleRoot ->
        appContextService.allContexts
                .filter { context ->
                    appContextService.isContextInScope(moduleRoot, context)
                }
    } ?: listOf()

    /**
     * Loads or creates the store's persistence config, reads its connection settings under the
     * store's name, then takes the generate-DDL type from Gradle.
     */
    private fun getDataStore(dataStoreName: String, dependencies: MutableSet<Any>): RdbmsStore {
        val dataStore = RdbmsStore(dataStoreName, studioProject, DataStoreProviderId.Application)

        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, false)
        dataStore.dbProperties = parseDbProperties(
                project, dataStore, dataStoreName,
                propertiesProvider = { loadProperty(it, dependencies) }
        )
        dataStore.updateGenerateDdlTypeFromGradle(project)
        return dataStore
    }

    companion object {

        private val log = Logger.getInstance(ApplicationDataStoreParser::class.java)



        @JvmStatic
        fun getInstance(project: Project) = project.service<ApplicationDataStoreParser>()

        @JvmStatic
        fun getDataStorePropertyPrefix(dataStore: RdbmsStore, commonPrefix: String): String {
            // For example, store "reports" with "cuba.dataSource" gives "cuba.dataSource_reports".
            return if (dataStore is MainDataStore) commonPrefix else "${commonPrefix}_${dataStore.name}"
        }

        /**
         * Produces nine keys in fixed order; saveDataStoreProperties relies on this order to pair
         * old and new keys. A null value means the key is deleted on save.
         */
        fun getPropertyMap(dataStore: RdbmsStore): List<Pair<String, String?>> {
            val prefix = getDataStorePropertyPrefix(dataStore, "cuba.dataSource")
            val dbProperties = dataStore.dbProperties
            val connectionParams = getParamsWithIntegratedSecurityIfNeeded(dbProperties)
            // jdbcUrl and driverClassName are written only when needed, otherwise null so saving
            // removes them. Host "db:5432" splits into host "db" and port "5432". A host without a
            // colon gives port "", and a null host gives a null host entry and port "".
            val basePropertyMap = listOf(
                    "jdbcUrl" to if (!dbProperties.isCustomUrl && !isSpecialType(dbProperties.type)) null else dbProperties.url,
                    "username" to dbProperties.user,
                    "password" to dbProperties.password,
                    "dbName" to dbProperties.databaseName,
                    "host" to dbProperties.host?.substringBefore(":"),
                    "port" to (dbProperties.host?.substringAfterLast(":", "") ?: ""),
                    "connectionParams" to connectionParams,
                    "connectionTestQuery" to dbProperties.validationQuery,
                    "driverClassName" to if (isSpecialType(dbProperties.type)) dbProperties.driver else null
            )
            return basePropertyMap.map { pair ->
                "$prefix.${pair.first}" to pair.second
            }
        }

        /**
         * Params "encrypt=true" with integrated security become
         * "encrypt=true;integratedSecurity=true". Empty params become ";integratedSecurity=true".
         * Empty results turn into null, so the key is removed on save.
         */
        private fun getParamsWithIntegratedSecurityIfNeeded(dbProperties: DbProperties): String? {
            var connectionParams: String = dbProperties.connectionParams ?: ""
            if (dbProperties is MssqlDbProperties && dbProperties.isIntegratedSecurity) {
                if (!connectionParams.endsWith(";")) connectionParams += ";"
                connectionParams += "integratedSecurity=true"
            }
            if (connectionParams.isEmpty()) {
                return null
            }
            return connectionParams
        }

        /**
         * Reads the keys written by getPropertyMap through propertiesProvider, which receives full
         * keys such as "cuba.dataSource.username".
         */
        fun parseDbProperties(project: Project, dataStore: RdbmsStore,
                              storeName: String, propertiesProvider: (String) -> String?): DbProperties {

            val prefix = getDataStorePropertyPrefix(dataStore, "cuba.dataSource")
            val studioProject = StudioProject.getInstance(project)

            val jdbcUrl = loadPropertyFrom(propertiesProvider, prefix, "jdbcUrl")
            val username = loadPropertyFrom(propertiesProvider, prefix, "username")
            val databaseName = loadPropertyFrom(propertiesProvider, prefix, "dbName") ?: ""
            val port = loadPropertyFrom(propertiesProvider, prefix, "port")
            val host = loadPropertyFrom(propertiesProvider, prefix, "host")
            // Host "db" with port "5433" gives "db:5433". A null or empty port gives "db". A null
            // host gives "" even when a port is set.
            val fullHost = if (host != null) "$host${if (port.isNullOrEmpty()) "" else ":$port"}"
            else ""
            val password = loadPropertyFrom(propertiesProvider, prefix, "password")
            val connectionParams = loadPropertyFrom(propertiesProvider, prefix, "connectionParams") ?: ""
            // With a URL, the type and settings come from the URL, and host and database name
            // override them except for special types. Without one, custom-URL properties are built
            // from host, name and params; connectionParams is used only in that branch.
            val dbProperties = if (jdbcUrl != null) {
                val correctJdbcUrl = jdbcUrl
                val properties = DbProperties.createCurrentDbProperties(project, correctJdbcUrl, storeName)
                if (!isSpecialType(properties.type)) {
                    properties.setHost(fullHost)
                    properties.setDatabaseName(databaseName)
                }
                properties
            } else {
                DbProperties.createCustomUrlDbProperties(project, storeName, fullHost, databaseName, connectionParams)
            }

            dbProperties
                    .setPassword(password)
                    .setUser(username)

            // For Oracle, the project's stored system credentials for this store are applied, each
            // only when non-null.
            if (dbProperties.type is OracleType) {
                studioProject.getOracleSystemCredentials(storeName)
                        ?.let { credentials ->
                            credentials.systemUser?.let { dbProperties.setSystemUser(it) }
                            credentials.systemPassword?.let { dbProperties.setSystemPassword(it) }
                        }
            }

            return dbProperties
        }



        /**
         * Types whose URL and driver class are stored explicitly rather than being rebuilt from
         * host and database name.
         */
        private fun isSpecialType(dbType: DbType): Boolean {
            return dbType is CustomDbType || dbType is RedshiftType || dbType is MariaType || dbType is HsqlInMemoryType
        }

        private fun loadPropertyFrom(function: (String) -> String?, prefix: String, name: String): String? {
            return function("$prefix.$name")
        }
    }
}
