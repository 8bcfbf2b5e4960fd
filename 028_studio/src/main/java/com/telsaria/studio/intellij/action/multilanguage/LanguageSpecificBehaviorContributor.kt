/*
 * Lists the behavior classes that the provider instantiates for one language.
 */
package com.telsaria.studio.intellij.action.multilanguage

interface LanguageSpecificBehaviorContributor {
    fun getActions(): List<Class<out LanguageSpecificBehavior>>
}
