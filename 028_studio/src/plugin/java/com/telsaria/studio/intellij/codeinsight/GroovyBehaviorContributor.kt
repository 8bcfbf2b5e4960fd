/*
 * Supplies a fixed list of three behavior classes through the LanguageSpecificBehaviorContributor
 * interface. All three also appear in the Java contributor's list, but this list has no lifecycle
 * callback generator.
 */
package com.telsaria.studio.intellij.codeinsight

import com.telsaria.studio.intellij.action.events.JavaEventHandlerGenerator
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler
import com.telsaria.studio.intellij.action.install.JavaGenerateInstallDelegateHandler
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehaviorContributor

class GroovyBehaviorContributor : LanguageSpecificBehaviorContributor {
    /**
     * A new list is built on every call.
     */
    override fun getActions() = listOf<Class<out LanguageSpecificBehavior>>(
            JavaEventHandlerGenerator::class.java,
            GenerateInjectsHandler::class.java,
            JavaGenerateInstallDelegateHandler::class.java
    )
}
