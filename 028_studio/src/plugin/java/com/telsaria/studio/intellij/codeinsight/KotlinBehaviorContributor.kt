/*
 * Supplies four behavior classes through the LanguageSpecificBehaviorContributor interface, none
 * of which appear in the Java or Groovy lists.
 */
package com.telsaria.studio.intellij.codeinsight

import com.telsaria.studio.intellij.action.KtGenerateInjectsAction
import com.telsaria.studio.intellij.action.entity.KtLifecycleCallbackGenerator
import com.telsaria.studio.intellij.action.insight.KtGenerateEventAction
import com.telsaria.studio.intellij.action.install.KtGenerateInstallDelegateAction
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehaviorContributor

class KotlinBehaviorContributor : LanguageSpecificBehaviorContributor {
    /**
     * Returns a new list on every call, and the declared element type keeps each entry a
     * LanguageSpecificBehavior subclass.
     */
    override fun getActions() = listOf<Class<out LanguageSpecificBehavior>>(
            KtGenerateEventAction::class.java,
            KtGenerateInjectsAction::class.java,
            KtGenerateInstallDelegateAction::class.java,
            KtLifecycleCallbackGenerator::class.java
    )
}
