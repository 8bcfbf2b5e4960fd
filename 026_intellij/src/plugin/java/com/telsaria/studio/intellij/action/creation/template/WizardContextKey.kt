/*
 * Typed key that stores and reads values in a TemplateWizardContext under its name; reads cast
 * unchecked, so a wrongly typed value only fails where it is used.
 */
package com.telsaria.studio.intellij.action.creation.template

import com.intellij.openapi.util.ValueKey

open class WizardContextKey<T>(private val name: String) : ValueKey<T> {
    override fun getName(): String {
        return name
    }

    open fun getData(dataContext: TemplateWizardContext): T? {
        @Suppress("UNCHECKED_CAST")
        return dataContext.getData(this.getName()) as T?
    }

    open fun putData(dataContext: TemplateWizardContext, value: T) {
        dataContext.putData(this.getName(), value)
    }
}
