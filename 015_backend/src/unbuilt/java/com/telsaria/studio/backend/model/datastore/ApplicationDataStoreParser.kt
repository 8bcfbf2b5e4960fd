/*
 * Reads and writes the connection settings of relational data stores as keyed application
 * properties. parseDbProperties turns values looked up under a store-specific prefix into
 * DbProperties, and getPropertyMap does the reverse, producing the ordered key/value pairs that
 * saving writes and deleting removes. Loading runs inside a platform read action and ends in
 * getDataStore, which loads the persistence config, parses the properties and applies Gradle DDL
 * settings. Saving edits only the first core-context property file chain that declares the store's
 * provider key, and otherwise shows a notification. Deleting strips the keys from every core
 * property file.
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
import com.telsaria.studio.backend.model.dbtype.OracleType
import com.telsaria.studio.backend.model.dbtype.RedshiftType
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

class ApplicationDataStoreParser(override val project: Project) : AbstractDataStoreParser() {

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ApplicationDataStoreParser =
            project.getService(ApplicationDataStoreParser::class.java)

        internal val log = Logger.getInstance(ApplicationDataStoreParser::class.java)

        fun parseDbProperties(
            project: Project,
            dataStore: RdbmsStore,
            storeName: String,
            propertiesProvider: (String) -> String?
        ): DbProperties {
            // The main store uses the bare prefix, and other stores get a name suffix. For a store
            // named "reports" the URL key becomes "cuba.dataSource_reports.jdbcUrl".
            val dsKey = getDataStorePropertyPrefix(dataStore, "cuba.dataSource")
            val studioProject = StudioProject.getInstance(project)

            fun local(key: String) = propertiesProvider("$dsKey.$key")

            val jdbcUrl = local("jdbcUrl")
            val username = local("username")
            val dbName = local("dbName") ?: ""
            val port = local("port")
            // Host and port are stored apart but kept as one string. For example, host "db" with
            // port "5433" gives "db:5433", and a null or empty port gives "db". A missing host
            // gives "" even when a port is set.
            val host = local("host")?.let { it + if (port.isNullOrEmpty()) "" else ":$port" }.orEmpty()
            val password = local("password")
            val connectionParams = local("connectionParams").orEmpty()

            // When a jdbcUrl key exists, the properties are derived from the URL. The separate
            // host and dbName keys then override it, except for the special types, whose URL is
            // kept verbatim. Without a URL, the properties are built from host, dbName and
            // connection params.
            val dbProperties = if (jdbcUrl != null) {
                val currentDbProperties = DbProperties.createCurrentDbProperties(
                    project,
                    jdbcUrl,
                    storeName
                )

                if (!isSpecialType(currentDbProperties.type)) {
                    currentDbProperties.host = host
                    currentDbProperties.databaseName = dbName
                }

                currentDbProperties
            } else {
                DbProperties.createCustomUrlDbProperties(
                    project,
                    storeName,
                    host,
                    dbName,
                    connectionParams
                )
            }
            // User and password are applied in both branches and may be null.
            dbProperties.setPassword(password)
                .setUser(username)

            // Oracle system credentials come from project settings rather than from properties.
            // Only the fields that are non-null overwrite the defaults.
            if (dbProperties.type is OracleType) {
                studioProject.getOracleSystemCredentials(storeName)?.let { cred ->
                    cred.systemUser?.let {
                        dbProperties.setSystemUser(it)
                    }

                    cred.systemPassword?.let {
                        dbProperties.setSystemPassword(it)
                    }
                }
            }

            return dbProperties
        }

        /**
         * A null value means the key should be absent. saveDataStoreProperties zips this list with
         * the old store's list, so the keys and their order must stay fixed from call to call.
         */
        fun getPropertyMap(
            dataStore: RdbmsStore
        ): List<Pair<String, String?>> {
            val dsKey = getDataStorePropertyPrefix(dataStore, "cuba.dataSource")
            val properties = dataStore.dbProperties

            val connectionParams = getParamsWithIntegratedSecurityIfNeeded(
                properties
            )

            // Host "db:5433" splits into host "db" and port "5433". Host "db" gives port "",
            // because substringAfterLast returns the given default when there is no colon. For
            // types that are neither custom-URL nor special, jdbcUrl maps to null, so saving
            // removes that key.
            val keyValues = listOf(
                "jdbcUrl" to when {
                    properties.isCustomUrl -> properties.url
                    isSpecialType(properties.type) -> properties.url
                    else -> null
                },
                "username" to properties.user,
                "password" to properties.password,
                "dbName" to properties.databaseName,
                "host" to properties.host?.substringBefore(":"),
                "port" to (properties.host?.substringAfterLast(":", "") ?: ""),
                "connectionParams" to connectionParams,
                "connectionTestQuery" to properties.validationQuery,
                "driverClassName" to if (isSpecialType(properties.type)) properties.driver else null
            )


            return keyValues.map { (key, value) ->
                "$dsKey.$key" to value
            }
        }

        /**
         * For example, "ssl=true" with integrated security becomes
         * "ssl=true;integratedSecurity=true", and "" becomes ";integratedSecurity=true". An empty
         * result turns into null, so the key is dropped.
         */
        private fun getParamsWithIntegratedSecurityIfNeeded(properties: DbProperties) =
            (properties.connectionParams ?: "").let {
                if (properties is MssqlDbProperties && properties.isIntegratedSecurity) {
                    val withSemicolon = if (it.endsWith(";")) it else "$it;"
                    withSemicolon + "integratedSecurity=true"
                } else it
            }.ifEmpty { null }

        @JvmStatic
        fun getDataStorePropertyPrefix(dataStore: RdbmsStore, commonPrefix: String) =
            if (dataStore is MainDataStore) commonPrefix else commonPrefix + "_" + dataStore.name

        /**
         * For these types the URL and driver class are written out explicitly instead of being
         * rebuilt from host and database name.
         */
        private fun isSpecialType(dbType: DbType) =
            dbType is CustomDbType
                    || dbType is RedshiftType
                    || dbType is MariaType
                    || dbType is HsqlInMemoryType
    }

    private val dataStoreManager = project.getService(DataStoreManager::class.java)

    internal val appContextService = project.getService(ApplicationContextService::class.java)

    private val cubaModuleManager = project.service<CubaModuleManager>()

    internal val studioProject = project.getService(StudioProject::class.java)

    /**
     * Parsing runs inside a read action because it reads PSI of the property files.
     */
    override fun loadMainDataStore(): RdbmsStore {
        val readAction = MainDataStoreReadAction(
            this
        )
        return ApplicationManager.getApplication().runReadAction(readAction) as RdbmsStore
    }

    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore {
        // Only application-provided stores are handled. The !! throws for a store name that
        // dsKeys does not know.
        require(provider == DataStoreProviderId.Application)

        val readAction = DataStoreReadAction(
            this,
            dsKeys[storeName]!!,
            storeName
        )
        return ApplicationManager.getApplication().runReadAction(readAction) as RdbmsStore
    }

    override fun saveDataStoreProperties(
        dataStore: RdbmsStore,
        oldDataStore: RdbmsStore?,
        additionalProperties: Map<String, String>
    ) {
        // This provider-key prefix is used only to find the file to edit. The written keys use the
        // "cuba.dataSource" prefix from getPropertyMap.
        val dataStorePropertyPrefix = getDataStorePropertyPrefix(dataStore, "cuba.dataSourceProvider")
        val properties = getPropertyMap(dataStore)
        // Without an old store, the old keys equal the new keys, so existing entries are looked up
        // under their current names.
        val oldProperties = oldDataStore?.let { getPropertyMap(it) } ?: properties

        // Properties are written to the first core property file that declares the data store provider
        getCoreContexts()
            .asSequence()
            .map { appContextService.loadAppPropertyFiles(it, false) }
            .filter(AppPropertyFileChainFilter)
            .forEach { propertyFiles ->
                val dataSourceProp = propertyFiles.files.mapNotNull { file ->
                    file.findPropertyByKey(dataStorePropertyPrefix)
                }.firstOrNull() ?: return@forEach

                val containingPropertiesFile = dataSourceProp.propertiesFile
                // Committing first makes the PSI match any unsaved document edits before
                // properties are searched and changed.
                DocumentUtils.tryCommitDocument(containingPropertiesFile.containingFile)

                // Every new key is inserted directly after the same anchor, dataSourceProp.
                // Walking the list in reverse therefore leaves the added keys in getPropertyMap
                // order in the file.
                for ((pair, oldPair) in properties.reversed().zip(oldProperties.reversed())) {
                    val (newKey, newValue) = pair
                    val (oldKey) = oldPair

                    // The lookup uses the old key. When a store rename changes the prefix, the
                    // existing entry is renamed through setName instead of being duplicated.
                    val property = containingPropertiesFile.findPropertyByKey(oldKey)
                    val hasPlaceholder = ApplicationContextService.PLACEHOLDER_PATTERN.matcher(
                        property?.value ?: ""
                    ).find()

                    val hasEnvironmentProperty = findEnvironmentVariableProperty(oldKey) != null

                    val databaseTypeChanged = oldDataStore?.let { dataStore.dbProperties.type != it.dbProperties.type }
                        ?: false

                    // Values that use a placeholder or are backed by an environment variable are
                    // left untouched unless the database type changed.
                    if (!databaseTypeChanged && (hasPlaceholder || hasEnvironmentProperty)) {
                        continue
                    }

                    when {
                        // If the value is empty and no property exists, none of these cases match
                        // and nothing is done.
                        property != null && !newValue.isNullOrEmpty() -> {
                            property.setValue(newValue)
                            property.setName(newKey)
                        }

                        property == null && !newValue.isNullOrEmpty() -> {
                            containingPropertiesFile.addPropertyAfter(newKey, newValue, dataSourceProp)
                        }

                        newValue.isNullOrEmpty() && property != null -> {
                            property.psiElement.delete()
                        }
                    }
                }
                // Stopping after the first matching file chain skips the failure notification
                // below.
                return
            }

        CubaNotificationsManager.showNotification("Failed save `${dataStore.name}` data store. " +
                "Could not find property `$dataStorePropertyPrefix`")
    }

    /**
     * Unlike saving, deletion visits every property file of every core context, using the keys
     * built from the store's current settings.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val coreContexts = getCoreContexts()
        val properties = getPropertyMap(dataStore)

        for (coreContext in coreContexts) {
            val propertyFiles = appContextService.loadAppPropertyFiles(coreContext, false)

            for (propertyFile in propertyFiles.files) {
                properties
                    .mapNotNull { propertyFile.findPropertyByKey(it.first) }
                    .forEach { it.psiElement?.delete() }
            }
        }
    }

    /**
     * This parser supplies no saved main-store properties for any type.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? {
        return null
    }

    /**
     * With no core module root, the list is empty: saving then shows the failure notification and
     * deleting does nothing.
     */
    private fun getCoreContexts(): List<ApplicationContext> {
        val coreModule = cubaModuleManager.getModuleRoot(CubaModule.CORE) ?: return emptyList()
        val contexts = appContextService.allContexts
        return contexts.filter {
            appContextService.isContextInScope(coreModule, it)
        }
    }

    /**
     * dependencies is filled while properties are read. The caller hands the set to the cache as
     * the things whose change invalidates the returned store.
     */
    internal fun getDataStore(
        storeName: String,
        dependencies: MutableSet<Any>
    ): RdbmsStore {
        val dataStore = RdbmsStore(storeName, studioProject, DataStoreProviderId.Application)
        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, strictMode = false)

        val propertiesProvider = DataStorePropertyReader(this, dependencies)

        val dbProperties = parseDbProperties(project, dataStore, storeName, propertiesProvider)
        dataStore.dbProperties = dbProperties
        dataStore.updateGenerateDdlTypeFromGradle(project)
        return dataStore
    }
}
