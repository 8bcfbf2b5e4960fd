/*
 * Describes one extension registration of a language service: the interface it answers to, the
 * implementation class name and the language id it serves. LanguageServiceManager filters these
 * entries by language id and builds or reuses the implementation only when a language is first
 * looked up.
 */
package com.telsaria.studio.backend.multilanguage

import com.telsaria.studio.backend.Studio
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.serviceContainer.BaseKeyedLazyInstance
import com.intellij.util.xmlb.annotations.Attribute

class CubaLanguageServiceEP : BaseKeyedLazyInstance<CubaLanguageService>() {
    companion object {
        val NAME = ExtensionPointName.create<CubaLanguageServiceEP>(Studio.getEpName("cubaLanguageService"))
    }

    @Attribute("serviceInterface")
    lateinit var serviceInterface: String

    @Attribute("serviceImplementation")
    lateinit var serviceImplementation: String

    @Attribute("language")
    lateinit var language: String

    override fun getImplementationClassName(): String {
        return serviceImplementation
    }
}
