/*
 * Returns the owner's contentWrapper cast to JComponent; if the wrapper is any other type, the
 * cast throws ClassCastException.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.JComponent

internal class ContentProvider(private val owner: ActivationDialog) : () -> JComponent {

    override fun invoke(): JComponent = create()

    private fun create(): JComponent {
        return owner.contentWrapper as JComponent
    }

}
