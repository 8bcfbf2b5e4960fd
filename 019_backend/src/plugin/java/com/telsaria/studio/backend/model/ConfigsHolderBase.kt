/*
 * Keeps a set of configs for each module, in insertion order. Values can be added one at a time,
 * replaced as a whole per module, or read as the first or full mapping.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.util.LinkedHashSet
import java.util.WeakHashMap

abstract class ConfigsHolderBase<T : CubaConfig>(protected val project: Project) {

    /**
     * Because the map is weak, a module's entry can vanish once nothing else references that
     * module.
     */
    protected val configsInternal = WeakHashMap<Module, MutableSet<T>>()

    /**
     * This is the live internal map, so callers see later additions and replacements.
     */
    fun getConfigs(): Map<Module, Set<T>> {
        return configsInternal
    }

    fun addConfig(module: Module, config: T) {
        configsInternal.getOrPut(module) { LinkedHashSet() }.add(config)
    }

    fun getFirstConfig(module: Module): T? {
        return configsInternal[module]?.firstOrNull()
    }

    fun setConfigs(module: Module, configs: Collection<T>) {
        // The existing set is emptied and then reused. An empty collection leaves the module with
        // an empty set, not without an entry.
        configsInternal[module]?.clear()
        val set = configsInternal.getOrPut(module) { LinkedHashSet() }
        set.addAll(configs)
    }
}
