/*
 * Hands out IntelliJ user-data keys for cached values in two ways. getKeys caches a per-holder map
 * that creates one Key per name on first lookup, and the map is dropped whenever its dependencies,
 * the StudioProject instance and cacheReset, change. The project service keeps one Key per
 * arbitrary object in a weak map until it is disposed.
 */
package com.telsaria.studio.backend.util

import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.containers.ConcurrentFactoryMap
import com.intellij.util.containers.ContainerUtil

class CacheKeyStore : Disposable {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): CacheKeyStore = ServiceManager.getService(project, CacheKeyStore::class.java)

        @JvmStatic
        fun <T> getKeys(project: Project, dataHolder: UserDataHolder): MutableMap<String, Key<CachedValue<T>>> {
            return CachedValuesManager.getManager(project).getCachedValue(dataHolder) {
                val keys = ConcurrentFactoryMap.createMap<String, Key<CachedValue<T>>> { value: String -> Key.create(value) }
                CachedValueProvider.Result.create(keys, StudioProject.getInstance(project), cacheReset)
            }
        }

        @JvmField
        val cacheReset = SimpleModificationTracker()
    }

    private val singleKeyStore = ContainerUtil.createWeakMap<Any, Key<CachedValue<*>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getKey(value: Any): Key<CachedValue<T>> = synchronized(this) {
        val key = singleKeyStore.getOrPut(value) { Key.create(value.toString()) }
        key as Key<CachedValue<T>>
    }

    override fun dispose() {
        singleKeyStore.clear()
    }
}
