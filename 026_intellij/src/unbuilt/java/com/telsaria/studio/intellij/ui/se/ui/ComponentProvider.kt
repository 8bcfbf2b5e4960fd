/*
 * Supplies the owner's aboutLicenseLink instead of building a new component.
 */
package com.telsaria.studio.intellij.ui.se.ui

import java.awt.Component

internal class ComponentProvider(private val owner: ActivationDialog) : () -> Component {

    override fun invoke() = create()

    private fun create(): Component {
        return owner.aboutLicenseLink
    }

}
