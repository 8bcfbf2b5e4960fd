/*
 * Declares shared typed keys for wizard state in a TemplateWizardContext; each key's string names
 * the map entry it uses, and @JvmField exposes them to Java as static fields.
 */
package com.telsaria.studio.intellij.action.creation.template

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.View
import com.intellij.psi.PsiDirectory
import kotlin.jvm.JvmField

object CommonTemplateWizardKeys {

    @JvmField
    val DIRECTORY_KEY = WizardContextKey<PsiDirectory>("directory")

    @JvmField
    val ENTITY = WizardContextKey<Entity>("callEntity")

    @JvmField
    val ENTITY_MODELS = WizardContextKey<MutableMap<Entity, Entity>>("models")

    @JvmField
    val LAST_EDITED_VIEW = WizardContextKey<View?>("view")
}
