// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.facet.KotlinFacet (not in
// kotlin-compiler): a module's Kotlin facet and its settings. A module carries its facet as user data
// (KEY); the host sets up none, so get answers null for its modules.
package org.jetbrains.kotlin.idea.facet

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import org.jetbrains.kotlin.config.KotlinFacetSettings

class KotlinFacetConfiguration {
    var settings: KotlinFacetSettings = KotlinFacetSettings()
}

class KotlinFacet(val module: Module, val configuration: KotlinFacetConfiguration) {
    companion object {
        @JvmField
        val KEY: Key<KotlinFacet> = Key.create("kotlin.facet")

        @JvmStatic
        fun get(module: Module): KotlinFacet? = module.getUserData(KEY)
    }
}
