/*
 * Bean for entries of the cubaLanguageService extension point; each entry's XML attributes fill
 * the three string fields.
 */
package com.telsaria.studio.backend.multilanguage

import com.telsaria.studio.backend.Studio
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.xmlb.annotations.Attribute

class CubaLanguageServiceEP {
    /**
     * Reading a field before its attribute is set throws UninitializedPropertyAccessException.
     */
    @Attribute("serviceInterface")
    lateinit var serviceInterface: String

    @Attribute("serviceImplementation")
    lateinit var serviceImplementation: String

    @Attribute("language")
    lateinit var language: String

    companion object {
        /**
         * Studio.getEpName builds the full extension-point name.
         */
        internal val NAME = ExtensionPointName.create<CubaLanguageServiceEP>(Studio.getEpName("cubaLanguageService"))
    }
}
