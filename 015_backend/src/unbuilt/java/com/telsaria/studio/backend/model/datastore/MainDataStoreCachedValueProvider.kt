/*
 * Computes the cached main data store. The result is cached against the StudioProject and the
 * dependencies of the persistence config property only when the project is a core project and that
 * property is found. Then the listed persistence config files are loaded and the connection
 * properties are parsed from the main-store provider. Otherwise a bare MainDataStore without
 * connection properties is returned, marked as always changed.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.util.CachedValueProvider

// The persistence config property and its dependencies are resolved lazily,
// only when the project is a core project.
internal class MainDataStoreCachedValueProvider(
        private val readAction: MainDataStoreReadAction
) : CachedValueProvider<RdbmsStore> {

    override fun compute(): CachedValueProvider.Result<RdbmsStore> {
        val dependencies = mutableSetOf<Any>(StudioProject.getInstance(readAction.parser.project))

        val dependenciesLazy = lazy(MainStoreDependencies(this))
        val dataStore = MainDataStore(readAction.parser.studioProject, DataStoreProviderId.Application)

        return if (readAction.parser.studioProject.isCore && (dependenciesLazy.value?.property != null)) {
            // The destructured pair holds the raw property value, which may list several files,
            // and the objects it depends on. These are merged into the cache dependencies.
            val (persistenceConfigProperty, moreDependencies) = dependenciesLazy.value!!
            dependencies += moreDependencies

            readAction.parser.loadMainPersistenceConfig(dataStore, NamingUtil.splitListOfFiles(persistenceConfigProperty).toList())
            // An empty store name is passed, so Oracle system credentials are looked up under ""
            // for the main store.
            val dbProperties = ApplicationDataStoreParser.parseDbProperties(readAction.parser.project, dataStore, "", MainStorePropertiesProvider(this, dependencies))
            dataStore.dbProperties = dbProperties
            CachedValueProvider.Result.create(dataStore, dependencies)
        } else {
            ApplicationDataStoreParser.log.warn("cuba.persistenceConfig is empty")
            // EVER_CHANGED means this incomplete result is never reused, so the next request tries
            // again.
            CachedValueProvider.Result.create(dataStore, ModificationTracker.EVER_CHANGED)
        }
    }

}
