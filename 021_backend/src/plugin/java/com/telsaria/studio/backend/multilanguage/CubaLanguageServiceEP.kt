/*
 * Holds one cubaLanguageService entry from plugin XML; LanguageServiceManager lists these through
 * NAME and loads both class names with Class.forName.
 */
package com.telsaria.studio.backend.multilanguage

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.xmlb.annotations.Attribute

class CubaLanguageServiceEP {

    @Attribute("serviceInterface")
    lateinit var serviceInterface: String

    @Attribute("serviceImplementation")
    lateinit var serviceImplementation: String

    /**
     * Compared against Language.id, so it must match that id exactly.
     */
    @Attribute("language")
    lateinit var language: String

    companion object {
        val NAME: ExtensionPointName<CubaLanguageServiceEP> = ExtensionPointName.create("CUBA.cubaLanguageService")
    }
}
