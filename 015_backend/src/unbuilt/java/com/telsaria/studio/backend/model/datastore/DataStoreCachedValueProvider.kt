/*
 * Computes the cached RdbmsStore for one named store through parser.getDataStore. The objects it
 * depends on, starting with the StudioProject, are returned as cache dependencies so the store is
 * recomputed when any of them change.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.intellij.psi.util.CachedValueProvider

internal class DataStoreCachedValueProvider(
    private val readAction: DataStoreReadAction
) : CachedValueProvider<RdbmsStore> {

    override fun compute(): CachedValueProvider.Result<RdbmsStore> {
        val dependencies = mutableSetOf<Any>(StudioProject.getInstance(readAction.parser.project))

        val dataStore = readAction.parser.getDataStore(readAction.storeName, dependencies)
        return CachedValueProvider.Result.create(dataStore, dependencies)
    }
}
