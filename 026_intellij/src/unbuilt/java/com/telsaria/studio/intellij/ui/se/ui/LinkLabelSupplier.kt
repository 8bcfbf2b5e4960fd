/*
 * Returns the dialog's existing about link, reached through the same four owner hops that
 * ButtonRowSupplier uses.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.labels.LinkLabel

internal class LinkLabelSupplier(private val owner: BorderPanelBuilder) : () -> LinkLabel<Any> {
    override fun invoke(): LinkLabel<Any> {
        return owner.owner.owner.owner.aboutLink
    }
}
