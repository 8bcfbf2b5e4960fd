/*
 * Builds the main JNDI data store as an IntelliJ cached value together with the trackers that
 * invalidate it. For a core project whose core property has a value, it loads the listed
 * persistence config files and parses database properties from context.xml. The result then
 * depends on the property's dependencies, the context file and, for custom database types, the
 * custom database loader. Otherwise a bare store is returned that is recomputed on every access.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.ddl.CustomDbLoader
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId.JNDI
import com.telsaria.studio.backend.model.dbtype.CustomDbType
import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.util.CachedValueProvider

internal class LoadMainDataStoreCachedProvider(private val readAction: LoadMainDataStoreComputable) :
    CachedValueProvider<RdbmsStore> {

    override fun compute(): CachedValueProvider.Result<RdbmsStore> {
        // Lazy, so the core property is only loaded when the project is core, because && stops
        // before reading it otherwise.
        val coreProperty = lazy {
            loadCoreProperty(readAction.tomcatContextXml)
        }
        val dataStore = MainDataStore(readAction.parser.studioProject, JNDI("jdbc/CubaDS"))
        if (readAction.parser.studioProject.isCore && coreProperty.value?.property != null) {
            // Destructures the core property into the config string and its dependency list.
            val (persistenceConfig, deps) = coreProperty.value!!
            readAction.parser.loadMainPersistenceConfig(
                dataStore,
                NamingUtil.splitListOfFiles(persistenceConfig).toList()
            )
            readAction.parser.parseDbProperties(dataStore, readAction.tomcatContextXml)
            // Any change to a dependency or to context.xml invalidates the cached store.
            val modificationTrackers = (deps + readAction.tomcatContextXml).toMutableList()
            // Custom types also depend on the loaded custom database definitions, whose tracker is
            // added.
            if (dataStore.dbProperties.type is CustomDbType) {
                val modificationTracker = CustomDbLoader.getInstance(readAction.parser.project).modificationTracker
                modificationTrackers.add(modificationTracker)
            }
            return CachedValueProvider.Result.create(dataStore, modificationTrackers)
        } else {
            JndiDataStoreParser.log.warn("cuba.persistenceConfig is empty")
            // EVER_CHANGED keeps the bare store from being cached, so a persistence config added
            // later is found on the next access.
            return CachedValueProvider.Result.create(
                dataStore,
                ModificationTracker.EVER_CHANGED
            )
        }
    }

}
