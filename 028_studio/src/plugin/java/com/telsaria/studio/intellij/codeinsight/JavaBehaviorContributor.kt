/*
 * Supplies four behavior classes through the LanguageSpecificBehaviorContributor interface: the
 * three in the Groovy list plus JavaLifecycleCallbackGenerator.
 */
package com.telsaria.studio.intellij.codeinsight

import com.telsaria.studio.intellij.action.entity.JavaLifecycleCallbackGenerator
import com.telsaria.studio.intellij.action.events.JavaEventHandlerGenerator
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler
import com.telsaria.studio.intellij.action.install.JavaGenerateInstallDelegateHandler
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehaviorContributor

class JavaBehaviorContributor : LanguageSpecificBehaviorContributor {
    /**
     * The explicit type argument lets classes of different LanguageSpecificBehavior subtypes share
     * one list, and a new list is built on every call.
     */
    override fun getActions() = listOf<Class<out LanguageSpecificBehavior>>(
            JavaEventHandlerGenerator::class.java,
            GenerateInjectsHandler::class.java,
            JavaGenerateInstallDelegateHandler::class.java,
            JavaLifecycleCallbackGenerator::class.java
    )
}
