/*
 * Contract for adding an entity's details to listener properties. The companion Provider looks up
 * implementations, and KEY_FQN and KEY_CLASS_NAME are the keys those implementations set.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import java.util.Properties

interface EntityEventListenerPropertiesPostprocessor: CubaLanguageService {
    fun process(entity: EntityPsi, properties: Properties)

    companion object : CubaLanguageService.Provider<EntityEventListenerPropertiesPostprocessor>(EntityEventListenerPropertiesPostprocessor::class.java) {
        const val KEY_FQN = "KEY_FQN"
        const val KEY_CLASS_NAME = "KEY_CLASS_NAME"
    }

}
