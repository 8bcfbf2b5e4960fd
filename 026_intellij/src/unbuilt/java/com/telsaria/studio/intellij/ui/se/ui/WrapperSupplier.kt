/*
 * Returns the dialog's contentWrapper, reached through ContentPanelBuilder's owner, for the last
 * content row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.panels.Wrapper

internal class WrapperSupplier(private val owner: ContentPanelBuilder) : () -> Wrapper {
    override fun invoke(): Wrapper {
        return owner.owner.contentWrapper
    }
}
