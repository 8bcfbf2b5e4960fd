/*
 * Defines a language-specific step that adds entries to an entity's event-listener Properties.
 * Implementations are obtained through the CubaLanguageService provider in the companion.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import java.util.Properties

interface EntityEventListenerPropertiesPostprocessor : CubaLanguageService {

    companion object: CubaLanguageService.Provider<EntityEventListenerPropertiesPostprocessor>(EntityEventListenerPropertiesPostprocessor::class.java) {
        /**
         * The Java and Kotlin postprocessors write these keys, holding the id type's qualified
         * name and its short name.
         */
        const val KEY_FQN = "KEY_FQN"
        const val KEY_CLASS_NAME = "KEY_CLASS_NAME"
    }

    fun process(entity: EntityPsi, properties: Properties)
}
