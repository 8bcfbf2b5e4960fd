/*
 * Gives a text field extension the dialog's shared spinner icon, whatever the hover state.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.fields.ExtendableTextComponent

internal object ExtensionIconProvider : ExtendableTextComponent.Extension {
    override fun getIcon(hovered: Boolean) = getAnimatedIcon(hovered)

    fun getAnimatedIcon(hovered: Boolean) = SubscriptionInfoDialog.spinnerIcon
}
