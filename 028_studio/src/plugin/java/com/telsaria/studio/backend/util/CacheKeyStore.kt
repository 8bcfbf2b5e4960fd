package com.telsaria.studio.backend.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.util.containers.ContainerUtil

class CacheKeyStore : Disposable {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): CacheKeyStore = ServiceManager.getService(project, CacheKeyStore::class.java)
    }

    /**
     * Weak keys let an entry drop once its value is otherwise unreachable.
     */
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
