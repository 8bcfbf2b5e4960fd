/*
 * Groups configs per module in insertion-ordered sets without duplicates; modules are weak keys,
 * so their entries disappear after collection, and configs returns the live map under a read-only
 * type.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.util.LinkedHashSet
import java.util.WeakHashMap

abstract class ConfigsHolderBase<T : CubaConfig>(
        protected val project: Project
) {
    protected val configsInternal: WeakHashMap<Module, MutableSet<T>> = WeakHashMap()

    val configs: Map<Module, Set<T>>
        get() = configsInternal

    fun addConfig(module: Module, config: T) {
        configsInternal.getOrPut(module) { LinkedHashSet() }
                .add(config)
    }

    /**
     * Replaces the module's configs; an empty collection leaves an empty set, not no entry.
     */
    fun setConfigs(module: Module, configs: Collection<T>) {
        configsInternal[module]?.clear()
        configsInternal.getOrPut(module) { LinkedHashSet() }
                .addAll(configs)
    }

    fun getFirstConfig(module: Module): T? =
            configsInternal[module]
                    ?.firstOrNull()
}
