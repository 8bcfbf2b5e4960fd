/*
 * Extension point bean that maps a language id to a contributor class name, read from XML
 * attributes; LanguageSpecificActionsProvider reads these beans when it builds its per-language
 * cache.
 */
package com.telsaria.studio.intellij.action.multilanguage

import com.intellij.lang.Language
import com.intellij.openapi.extensions.AbstractExtensionPointBean
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.xmlb.annotations.Attribute

class LanguageSpecificActionsContributorEP : AbstractExtensionPointBean() {

    companion object {
        val EP_NAME = ExtensionPointName.create<LanguageSpecificActionsContributorEP>("CUBA.languageSpecificActionsContributor")
    }

    @Attribute("language")
    var language: String = Language.ANY.id

    @Attribute("implementation")
    var implementationClass: String? = null

}
